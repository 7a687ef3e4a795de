/*
 * Mutable holder for an image stack's creation data. ImageStackConfig writes the instant as epoch
 * milliseconds (created_ms) and reads it back. The instant stays null when created_ms is missing
 * or empty.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.Date;

/**
 * When an image stack was created: the instant, and its date (yyyy-MM-dd) and time (HH:mm:ss) as
 * the XDCE file records them.
 */
public class Creation
{
	private Date m_CreationDate;
	private String m_Date;
	private String m_Time;

	public Date getCreationDate()
	{
		return m_CreationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		m_CreationDate = creationDate;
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
