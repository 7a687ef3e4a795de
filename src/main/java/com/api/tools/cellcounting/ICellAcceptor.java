package com.api.tools.cellcounting;

import java.awt.Rectangle;

/**
 * Decides whether a bright region found by cell counting is a cell.
 */
public interface ICellAcceptor
{
	/**
	 * @param bounds the region's bounding box in image pixels (top row 0).
	 * @param area_pixels the number of pixels of the region.
	 * @param meanIntensity the mean intensity of its pixels.
	 */
	public boolean acceptCell(Rectangle bounds, int area_pixels, double meanIntensity);
}
