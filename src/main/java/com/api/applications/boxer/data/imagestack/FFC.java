/*
 * Mutable holder for an image's flat field correction. The XDCE reader sets applied from the FFC
 * element, the offset file from Additive, and the gain file with its date and time from Shading.
 * Additive and Shading are read only after an FFC element has created this object.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * The flat field correction an image was taken with: whether it was applied, and the gain and
 * offset calibration files with the date and time they were made.
 */
public class FFC
{
	/**
	 * This is false until set. The reader parses the applied attribute with Boolean.parseBoolean,
	 * so a missing attribute also gives false.
	 */
	private boolean m_Applied = false;
	private String m_GainFileName;
	private String m_OffsetFileName;
	private String m_Date;
	private String m_Time;

	public boolean isApplied()
	{
		return m_Applied;
	}

	public void setApplied(boolean applied)
	{
		m_Applied = applied;
	}

	public String getGainFileName()
	{
		return m_GainFileName;
	}

	public void setGainFileName(String gainFileName)
	{
		m_GainFileName = gainFileName;
	}

	public String getOffsetFileName()
	{
		return m_OffsetFileName;
	}

	public void setOffsetFileName(String offsetFileName)
	{
		m_OffsetFileName = offsetFileName;
	}

	public String getDate()
	{
		return m_Date;
	}

	public void setDate(String date)
	{
		m_Date = date;
	}

	public String getTime()
	{
		return m_Time;
	}

	public void setTime(String time)
	{
		m_Time = time;
	}
}
