/*
 * Gives the overlay base its property name, CrosshairTool.enabled, for listeners.
 */
package com.api.tools;

/**
 * Draws a crosshair through the image centre when enabled.
 */
public class CrosshairTool extends OverlayTool
{
	public CrosshairTool()
	{
		super("CrosshairTool.enabled");
	}
}
