/*
 * Computes a heat map scale's size and position from the view's current size and sets both
 * directly on the scale. A null view counts as 0x0.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.scripting.impl.IJyHeatMapScale;
import com.api.scripting.impl.JyHeatMapScale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

/**
 * Where a heat map scale sits on the view it is drawn on: a horizontal scale centred 60 pixels
 * above the bottom edge, half as wide as the view (at least 100 pixels); a vertical one 80 pixels
 * in from the right edge, half as high as the view.
 */
final class ScalePlacement {

	static final int THICKNESS = 15;

	private ScalePlacement() {
	}

	static void place(JyHeatMapScale scale, Component view, IJyHeatMapScale.Orientation orientation) {
		int width = (view != null) ? view.getWidth() : 0;
		int height = (view != null) ? view.getHeight() : 0;
		if (orientation == IJyHeatMapScale.Orientation.VERTICAL) {
			// Vertical example: a view 600 wide and 400 high gives length 200, x 520 and y 100. A
			// short view still gets length 100, and y is clamped at 0.
			int length = Math.max(100, height / 2);
			scale.setSize(new Dimension(THICKNESS, length));
			scale.setLocation(new Point(Math.max(0, width - 80), Math.max(0, (height - length) / 2)));
		} else {
			int length = Math.max(100, width / 2);
			scale.setSize(new Dimension(length, THICKNESS));
			// Horizontal example: an 800x600 view gives length 400 at x 200 and y 540. A view
			// narrower than 100 gives x 0.
			scale.setLocation(new Point(Math.max(0, (width - length) / 2), Math.max(0, height - 60)));
		}
	}
}
