/*
 * Describes a single flat field calibration acquisition: one channel and the stage rectangle it
 * covers, given by a start and an end corner. Every value is fixed at construction, and the
 * constructor does not check the order of the corners.
 */
package com.api.icsconnector.data;

/**
 * One flat field calibration acquisition: the channel and the stage range (um) it covers.
 */
public class FFCJob
{
	private final ChannelSetupInfo m_ChannelSetupInfo;
	private final double m_StartX;
	private final double m_StartY;
	private final double m_EndX;
	private final double m_EndY;

	public FFCJob(ChannelSetupInfo channelSetupInfo, double startX, double startY, double endX, double endY)
	{
		m_ChannelSetupInfo = channelSetupInfo;
		m_StartX = startX;
		m_StartY = startY;
		m_EndX = endX;
		m_EndY = endY;
	}

	public ChannelSetupInfo getChannelSetupInfo()
	{
		return m_ChannelSetupInfo;
	}

	public double getStartX()
	{
		return m_StartX;
	}

	public double getStartY()
	{
		return m_StartY;
	}

	public double getEndX()
	{
		return m_EndX;
	}

	public double getEndY()
	{
		return m_EndY;
	}
}
