/*
 * The time series of a protocol: whether it is on, its mode by name, and its time points, either
 * all of them or only the active ones.
 */
package com.api.scripting;

import java.util.List;

/**
 * The time series settings of a protocol.
 */
public interface IJyTimeSchedule
{
	/**
	 * The time series modes as written in protocols: single well, multiple wells, as fast as
	 * possible, burst. Mode names are compared without regard to case.
	 */
	public static final String[] TIME_SERIES_SCAN_MODES = { "SingleWell", "MultiWell", "AFAP", "Burst" };

	/**
	 * Matched against TIME_SERIES_SCAN_MODES without regard to case, so "afap" matches "AFAP".
	 */
	public String getModeName();

	public boolean isEnabled();

	/**
	 * Every time point, in time order.
	 */
	public List<IJyTimePoint> getTimePoints();

	/**
	 * The time points that are selected for acquisition, in time order.
	 */
	public List<IJyTimePoint> getActiveTimePoints();
}
