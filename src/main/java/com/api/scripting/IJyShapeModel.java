/*
 * Shapes drawn over the preview image all use the one color that getColor returns.
 */
package com.api.scripting;

import java.awt.Color;
import java.awt.Shape;
import java.util.List;

/**
 * Shapes an analysis draws over the preview image, in image pixel coordinates.
 */
public interface IJyShapeModel
{
	public List<Shape> getShapes();

	public Color getColor();
}
