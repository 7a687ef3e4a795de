/*
 * Holds a band of rows in one frame: channel, z section, time point, and the first and last row
 * numbers. Every field is final and set once in the constructor, and the values are not checked
 * against each other.
 */
package com.api.framework.geometry;

/**
 * The rows lineY1 to lineY2 (both included) of the frame of a channel, z section and time point
 * of a five-dimensional image.
 */
public class Region5D
{
	private final int m_Channel;
	private final int m_ZSection;
	private final int m_TimePoint;
	private final int m_LineY1;
	private final int m_LineY2;

	public Region5D(int channel, int zSection, int timePoint, int lineY1, int lineY2)
	{
		m_Channel = channel;
		m_ZSection = zSection;
		m_TimePoint = timePoint;
		m_LineY1 = lineY1;
		m_LineY2 = lineY2;
	}

	public int getChannel()
	{
		return m_Channel;
	}

	public int getZSection()
	{
		return m_ZSection;
	}

	public int getTimePoint()
	{
		return m_TimePoint;
	}

	public int getLineY1()
	{
		return m_LineY1;
	}

	public int getLineY2()
	{
		return m_LineY2;
	}
}
