/*
 * Converts plate micrometres to panel pixels by the ratio of the image bounds to the slide size;
 * positions are offset by the bounds' origin, lengths are not.
 */
package com.api.applications.boxer.ui.overlays;

import java.awt.Rectangle;

/**
 * Maps plate (slide) positions in micrometres to panel pixels, for overlays drawn over the plate
 * image: the slide spans the image bounds. Slide Y grows upward and panel Y downward, so Y is
 * flipped unless the window shows the Y axis inverted.
 */
final class SlideImageMapping
{
	private SlideImageMapping()
	{
	}

	static double toPanelX(double x_um, Rectangle imageBounds, double slideWidth_um)
	{
		// For example, with bounds x 10, width 500 and a 100000 µm slide, x 20000 µm maps to 10 +
		// 100 = 110.
		return imageBounds.x + x_um * imageBounds.width / slideWidth_um;
	}

	static double toPanelY(double y_um, Rectangle imageBounds, double slideHeight_um, boolean yAxisInverted)
	{
		// When not inverted, y is measured down from the slide's top edge, so y 0 µm lands on the
		// bottom edge of the bounds.
		double y = yAxisInverted ? y_um : slideHeight_um - y_um;
		return imageBounds.y + y * imageBounds.height / slideHeight_um;
	}

	/** A length along X in micrometres, in panel pixels. */
	static double toPanelWidth(double width_um, Rectangle imageBounds, double slideWidth_um)
	{
		return width_um * imageBounds.width / slideWidth_um;
	}

	/** A length along Y in micrometres, in panel pixels. */
	static double toPanelHeight(double height_um, Rectangle imageBounds, double slideHeight_um)
	{
		return height_um * imageBounds.height / slideHeight_um;
	}
}
