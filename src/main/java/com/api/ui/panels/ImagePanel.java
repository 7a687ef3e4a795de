/*
 * Maps image pixels to view points for a panel that draws its image scaled about a centre pixel.
 * Subclasses supply the scale, view size and centre, and getPixelPointFromDataPoint combines them.
 */
package com.api.ui.panels;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * A panel that shows an image at a scale around a centre pixel: the image pixel getImageCenterPoint
 * lies at the middle of a view of getViewWidth by getViewHeight screen pixels, and one image pixel
 * covers getScaling screen pixels.
 */
public abstract class ImagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Screen pixels per image pixel.
	 */
	public abstract double getScaling();

	public abstract int getViewWidth();

	public abstract int getViewHeight();

	/**
	 * The image pixel shown at the middle of the view.
	 */
	public abstract Point getImageCenterPoint();

	/**
	 * The view point where the image pixel (x, y) is drawn.
	 */
	public Point getPixelPointFromDataPoint(int x, int y)
	{
		Point center = getImageCenterPoint();
		double s = getScaling();
		// Example: with a view 200 wide, centre x 50 and scaling 2, pixel x 60 lands at 100 + (60
		// - 50) * 2 = 120.
		return new Point((int) Math.round(getViewWidth() / 2.0 + (x - center.x) * s),
			(int) Math.round(getViewHeight() / 2.0 + (y - center.y) * s));
	}
}
