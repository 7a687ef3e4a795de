/*
 * Holds one placement in a composite image as an immutable value: the constructor fixes the
 * channel color and the channel, Z section and time point indices, and the getters return them
 * unchanged.
 */
package com.api.image.formats.attributes;

import java.awt.Color;

/**
 * Where an image added to a composite image goes: the composite channel, Z section and time
 * point it stands for, and the color of that channel (null keeps the color of the image).
 */
public class FiveDImageCompositeAttributes
{
	/**
	 * Stored as given, null included, so a null reaches whoever reads getChannelColor.
	 */
	private final Color m_ChannelColor;
	private final int m_Channel;
	private final int m_ZSection;
	private final int m_TimePoint;

	public FiveDImageCompositeAttributes(Color channelColor, int channel, int zSection, int timePoint)
	{
		m_ChannelColor = channelColor;
		m_Channel = channel;
		m_ZSection = zSection;
		m_TimePoint = timePoint;
	}

	public Color getChannelColor()
	{
		return m_ChannelColor;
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
}
