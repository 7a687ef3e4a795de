package com.api.ui.renderers;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws over the image of an image canvas, after the image, in the order the overlays were
 * added.
 */
public interface ImageOverlayRenderer
{
	/**
	 * The canvas tells its scale, screen pixels per image pixel, before it draws.
	 */
	public void setCanvasScale(float scale);

	/**
	 * @param g2 the canvas graphics
	 * @param canvasBounds the whole canvas
	 * @param clipBounds the part of the canvas being drawn
	 * @param visiblePixelRegion the part of the canvas that the image covers
	 * @param scale screen pixels per image pixel
	 * @param xOffset the canvas x of image column 0
	 * @param yOffset the canvas y of image row 0
	 */
	public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion,
		double scale, int xOffset, int yOffset);
}
