/*
 * Adds no behaviour to DefaultJyAnalysis. Subclasses differ only by type, which callers can test,
 * and they pass the class name and display name straight through.
 */
package com.api.scripting.impl;

/**
 * The base class of analyses that find points in the wells, with results.addPoint, rather than
 * selecting whole wells. A review scan after such an analysis images the points, so its protocol
 * must place its fields by point list.
 */
public abstract class DefaultJyAnalysisWellsToPoints extends DefaultJyAnalysis
{
	public DefaultJyAnalysisWellsToPoints(String className, String name)
	{
		super(className, name);
	}
}
