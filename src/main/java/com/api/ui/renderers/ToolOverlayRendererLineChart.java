/*
 * Overlay for a line profile tool. It labels the first point Start and every other point End, and
 * draws dashed lines parallel to each profile line, half the model's line width away on either
 * side.
 */
package com.api.ui.renderers;

import com.api.tools.measure.MeasureLine;
import com.api.tools.measure.MeasureModel;
import com.api.ui.panels.ImagePanel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

/**
 * The overlay of the line profile tool: the profile line, with the band of the profile's width
 * (the model's line width, in image pixels) drawn dashed on either side when wider than a pixel.
 * The points are labelled "Start" and "End".
 */
public class ToolOverlayRendererLineChart extends ToolOverlayRendererBase
{
	public ToolOverlayRendererLineChart(ImagePanel panel, MeasureModel model)
	{
		super(panel, model);
	}

	@Override
	protected String getPointLabel(int index)
	{
		return (index == 0) ? "Start" : "End";
	}

	@Override
	protected void drawLineExtras(Graphics2D g2, MeasureLine line, Point p1, Point p2)
	{
		int width = m_Model.getLineWidth_pix();
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double length = Math.hypot(dx, dy);
		// A width of one pixel or less has no band, and a zero-length line has no direction to
		// offset along.
		if (width <= 1 || length == 0.0)
		{
			return;
		}
		double half = width * getCanvasScale() / 2.0;
		// (-dy, dx) divided by the length is the unit normal. Example: a horizontal line with
		// width 4 at canvas scale 2 gives half = 4 and an offset of (0, 4).
		int ox = (int) Math.round(-dy / length * half);
		int oy = (int) Math.round(dx / length * half);
		Stroke stroke = g2.getStroke();
		g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 4.0f, 4.0f }, 0.0f));
		g2.drawLine(p1.x + ox, p1.y + oy, p2.x + ox, p2.y + oy);
		g2.drawLine(p1.x - ox, p1.y - oy, p2.x - ox, p2.y - oy);
		g2.setStroke(stroke);
	}
}
