/*
 * Wraps one protocol time point for scripts, reporting its planned acquisition time in
 * milliseconds and its selection flag as the active state.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.scripting.IJyTimePoint;

/**
 * Script-facing view of one time point; a time point is active when it is selected.
 */
public class JyTimePoint implements IJyTimePoint
{
	private final TimePoint m_TimePoint;

	public JyTimePoint(TimePoint timePoint)
	{
		m_TimePoint = timePoint;
	}

	@Override
	public long getTime_msec()
	{
		return m_TimePoint.getPlannedAcqTime_ms();
	}

	@Override
	public boolean isActive()
	{
		return m_TimePoint.isSelected();
	}
}
