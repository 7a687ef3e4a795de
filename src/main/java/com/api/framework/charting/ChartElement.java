package com.api.framework.charting;

import java.awt.Color;
import java.awt.Shape;

/**
 * One drawn data point of a chart, kept for hit testing: the shape it covers on screen, its
 * colour, its place in the data (data index, series, z index and the one-based domain number),
 * its value and the pixel it is anchored at.
 */
public class ChartElement
{
	private final Shape m_Shape;
	private final Color m_Color;
	private final int m_DataIndex;
	private final int m_SeriesIndex;
	private final int m_ZIndex;
	private final int m_DomainNumber;
	private final float m_Value;
	private final int m_X;
	private final int m_Y;

	public ChartElement(Shape shape, Color color, int dataIndex, int seriesIndex, int zIndex, int domainNumber, float value, int x, int y)
	{
		m_Shape = shape;
		m_Color = color;
		m_DataIndex = dataIndex;
		m_SeriesIndex = seriesIndex;
		m_ZIndex = zIndex;
		m_DomainNumber = domainNumber;
		m_Value = value;
		m_X = x;
		m_Y = y;
	}

	/**
	 * True when the point lies in the element's shape.
	 */
	public boolean contains(int x, int y)
	{
		return m_Shape != null && m_Shape.contains(x, y);
	}

	public int getSeriesIndex()
	{
		return m_SeriesIndex;
	}

	public int getDomainNumber()
	{
		return m_DomainNumber;
	}

	public float getValue()
	{
		return m_Value;
	}

	public int getX()
	{
		return m_X;
	}

	public int getY()
	{
		return m_Y;
	}
}
