/*
 * Holds the address of one pixel row: channel, z section, time point and row number. The values
 * are set once in the constructor and read back through getters. Every field is final, so an
 * instance never changes.
 */
package com.api.framework.geometry;

/**
 * One row of pixels of a five-dimensional image: the row number in the frame of a channel, z
 * section and time point.
 */
public class Line5D
{
	private final int m_Channel;
	private final int m_ZSection;
	private final int m_TimePoint;
	private final int m_LineNumber;

	public Line5D(int channel, int zSection, int timePoint, int lineNumber)
	{
		m_Channel = channel;
		m_ZSection = zSection;
		m_TimePoint = timePoint;
		m_LineNumber = lineNumber;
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

	public int getLineNumber()
	{
		return m_LineNumber;
	}
}
