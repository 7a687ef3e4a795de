/*
 * Overlay for a distance tool: while point labels are drawn, it writes each line's spatial
 * distance and the model's unit abbreviation next to the line's midpoint.
 */
package com.api.ui.renderers;

import com.api.tools.measure.MeasureLine;
import com.api.tools.measure.MeasureModel;
import com.api.ui.panels.ImagePanel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.text.DecimalFormat;

/**
 * The overlay of the distance tool: the measured lines, each with its length in the model's
 * spatial unit at its middle.
 */
public class ToolOverlayRendererMeasureDistance extends ToolOverlayRendererBase
{
	/**
	 * Shows up to two decimals with trailing zeros dropped, so 3.5 prints as 3.5 and 2.0 as 2.
	 */
	private final DecimalFormat m_DistanceFormat = new DecimalFormat("0.##");

	public ToolOverlayRendererMeasureDistance(ImagePanel panel, MeasureModel model)
	{
		super(panel, model);
	}

	@Override
	protected void drawLineExtras(Graphics2D g2, MeasureLine line, Point p1, Point p2)
	{
		if (isDrawPointLabels())
		{
			String text = m_DistanceFormat.format(line.getSpatialDistance()) + " " + m_Model.getSpatialUnitAbbreviation();
			g2.setColor(getLabelColor());
			g2.drawString(text, (p1.x + p2.x) / 2 + 4, (p1.y + p2.y) / 2 - 4);
			// Puts back the line colour that the base class's loop relies on for the next line.
			g2.setColor(getLineColor());
		}
	}
}
