/*
 * Overlay drawing hook of the image display panel.
 */
package com.api.iwl.interfacedef;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws over an image shown in an image display panel. Renderers of higher Z priority are drawn
 * later, on top.
 */
public interface IImageOverlayRenderer
{
	/**
	 * The panel sorts renderers by this value, lowest first, on each paint, keeping the adding
	 * order for equal values, and gives each renderer its own Graphics, which is disposed
	 * afterwards.
	 */
	public int getZPriority();

	/**
	 * @param graphics the graphics of the panel's canvas
	 * @param visibleBounds the part of the canvas that is on screen
	 * @param imageBounds where the image is drawn on the canvas, at the current scale
	 * @param panelBounds the whole canvas
	 * @param scale canvas pixels per image pixel
	 */
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds, double scale);
}
