/*
 * Holds the metadata that comes with a panel image: its time stamp and its acquisition time in
 * seconds, both fixed at construction, plus a map of further named values.
 */
package com.api.icsconnector.data;

import java.util.HashMap;

/**
 * What the instrument reports with a panel image besides its pixels: when it was taken, how long
 * the acquisition took, and further named values.
 */
public class PanelScanResponseMetaInfo
{
	private final double m_TimeStamp_sec;
	private final double m_AcquisitionTime_sec;
	private final HashMap<String, String> m_MetaInfoMap = new HashMap<String, String>();

	public PanelScanResponseMetaInfo(double timeStamp_sec, double acquisitionTime_sec)
	{
		m_TimeStamp_sec = timeStamp_sec;
		m_AcquisitionTime_sec = acquisitionTime_sec;
	}

	public double getTimeStamp_sec()
	{
		return m_TimeStamp_sec;
	}

	public double getAcquisitionTime_sec()
	{
		return m_AcquisitionTime_sec;
	}

	public HashMap<String, String> getMetaInfoMap()
	{
		// Returns the map itself, so callers fill it and read it in place.
		return m_MetaInfoMap;
	}
}
