/*
 * Carries a change of a trend line setting to TrendLineListener objects. The trend line is the
 * event source and an integer names the setting.
 */
package com.api.framework.charting.trendline;

import java.util.EventObject;

/**
 * A change of a trend line's settings: event ID 0 for showing, 1 for the type, 2 for the period
 * and 3 for the formula.
 */
public class TrendLineEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int m_EventID;

	public TrendLineEvent(ITrendLine trendLine, int eventID)
	{
		super(trendLine);
		m_EventID = eventID;
	}

	/**
	 * Compare with the IDs listed above to see which setting changed.
	 */
	public int getEventID()
	{
		return m_EventID;
	}
}
