/*
 * Registers the flag under ScaleMarkerTool.enabled, the name listeners must use.
 */
package com.api.tools;

/**
 * Draws a scale bar of calibrated length over an image when enabled.
 */
public class ScaleBarTool extends OverlayTool
{
	public ScaleBarTool()
	{
		super("ScaleMarkerTool.enabled");
	}
}
