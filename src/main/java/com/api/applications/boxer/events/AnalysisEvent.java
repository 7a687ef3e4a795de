/*
 * Wraps the analysis model whose analyses changed as the event source for AnalysisListener, and
 * carries no other data.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

/**
 * Event passed to AnalysisListener. Its source is the analysis model whose analyses changed.
 */
public class AnalysisEvent extends EventObject
{
	public AnalysisEvent(Object source)
	{
		super(source);
	}
}
