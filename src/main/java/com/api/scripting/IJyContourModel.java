/*
 * Passes the outlines an analysis found on to the display as a list of AWT polygons.
 */
package com.api.scripting;

import java.awt.Polygon;
import java.util.List;

/**
 * Contours found in an image, for example cell outlines, in image pixel coordinates.
 */
public interface IJyContourModel
{
	public List<Polygon> getContours();
}
