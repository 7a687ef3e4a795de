/*
 * Gives the overlay base its property name, AnnotationTool.enabled, for listeners.
 */
package com.api.tools;

/**
 * Draws the user's text annotations over an image when enabled.
 */
public class AnnotationTool extends OverlayTool
{
	public AnnotationTool()
	{
		super("AnnotationTool.enabled");
	}
}
