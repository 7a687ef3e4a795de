/*
 * isActive tells whether this point is one of those selected for acquisition.
 */
package com.api.scripting;

/**
 * One time point of a time schedule.
 */
public interface IJyTimePoint
{

	/**
	 * The planned acquisition time in milliseconds from the start of the series.
	 */
	public long getTime_msec();

	public boolean isActive();
}
