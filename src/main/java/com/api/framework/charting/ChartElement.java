/*
 * Remembers the screen shape and series number of a drawn point so that a click can be mapped back
 * to the data. The constructor keeps only those two of its arguments.
 */
package com.api.framework.charting;

import java.awt.Color;
import java.awt.Shape;

/**
 * One drawn data point of a chart, kept for hit testing: the shape it covers on screen and the
 * series it belongs to. The renderers also hand in its colour, data index, z index, domain
 * number, value and anchor pixel, which hit testing does not need.
 */
public class ChartElement
{
	private final Shape m_Shape;
	private final int m_SeriesIndex;

	public ChartElement(Shape shape, Color color, int dataIndex, int seriesIndex, int zIndex, int domainNumber, float value, int x, int y)
	{
		m_Shape = shape;
		m_SeriesIndex = seriesIndex;
	}

	/**
	 * True when the point lies in the element's shape.
	 */
	public boolean contains(int x, int y)
	{
		// A null shape is never hit. The int coordinates widen to the doubles that Shape.contains
		// takes.
		return m_Shape != null && m_Shape.contains(x, y);
	}

	public int getSeriesIndex()
	{
		return m_SeriesIndex;
	}
}
