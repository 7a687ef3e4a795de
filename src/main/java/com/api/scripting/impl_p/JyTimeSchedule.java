/*
 * Wraps a protocol time schedule for scripts: the mode name and enabled flag pass straight
 * through, and time points are wrapped one by one in schedule order.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.scripting.IJyTimePoint;
import com.api.scripting.IJyTimeSchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Script-facing view of the time schedule of a protocol.
 */
public class JyTimeSchedule implements IJyTimeSchedule
{
	private final TimeSchedule m_TimeSchedule;

	public JyTimeSchedule(TimeSchedule timeSchedule)
	{
		m_TimeSchedule = timeSchedule;
	}

	@Override
	public String getModeName()
	{
		return m_TimeSchedule.getModeName();
	}

	@Override
	public boolean isEnabled()
	{
		return m_TimeSchedule.isEnabled();
	}

	@Override
	public List<IJyTimePoint> getTimePoints()
	{
		List<IJyTimePoint> timePoints = new ArrayList<IJyTimePoint>();
		// A schedule without a times list yields an empty list rather than null.
		if (m_TimeSchedule.getTimes() != null)
		{
			for (TimePoint timePoint : m_TimeSchedule.getTimes().getTimePoints())
			{
				timePoints.add(new JyTimePoint(timePoint));
			}
		}
		return timePoints;
	}

	@Override
	public List<IJyTimePoint> getActiveTimePoints()
	{
		List<IJyTimePoint> timePoints = new ArrayList<IJyTimePoint>();
		// Filters a freshly wrapped list, so active points keep schedule order and every call
		// rereads the selection flags.
		for (IJyTimePoint timePoint : getTimePoints())
		{
			if (timePoint.isActive())
			{
				timePoints.add(timePoint);
			}
		}
		return timePoints;
	}
}
