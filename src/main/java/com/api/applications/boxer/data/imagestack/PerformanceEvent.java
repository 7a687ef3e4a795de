/*
 * Record of one timed scan event; its fields are final, but the data map is kept by reference, so
 * it stays shared with the caller.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.Map;

/**
 * A timed event of a scan recorded in its XDCE file: its type, the time in milliseconds and
 * optional key and value data.
 */
public class PerformanceEvent
{
	public final String m_Type;
	public final long m_Time;
	public final Map<String, String> m_Data;

	public PerformanceEvent(String type, long time, Map<String, String> data)
	{
		m_Type = type;
		m_Time = time;
		m_Data = data;
	}
}
