/*
 * Record of one time series log entry, set in full by the constructor and only read afterwards.
 * Its final fields are visible to any thread that receives the object once the constructor has
 * returned.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * One event of a time series scan recorded in the XDCE file's time series log: its name, the
 * times elapsed in milliseconds, and where it happened (well, field, Z, time point, wavelength,
 * liquid handling operation and event).
 */
public class TimeSeriesStats
{
	private final String m_EventName;
	private final long m_TimeElapsedSinceScanStarted;
	/**
	 * This is a second elapsed time, kept apart from the time since the scan started; the code
	 * here does not relate the two.
	 */
	private final long m_TimeElapsed;
	private final String m_ImageFileName;
	private final String m_Well;
	private final int m_FieldIndex;
	private final int m_ZIndex;
	private final int m_TIndex;
	private final String m_ChannelPairName;
	private final int m_WavelengthIndex;
	private final double m_TimePointValue;
	private final String m_LhOperation;
	private final String m_LhEvent;

	/**
	 * Arguments are taken by position in field order. fieldIndex, zIndex and tIndex are adjacent
	 * ints, so swapping two of them still compiles. No argument is checked, so every string field
	 * may be null.
	 */
	public TimeSeriesStats(String eventName, long timeElapsedSinceScanStarted, long timeElapsed, String imageFileName, String well,
			int fieldIndex, int zIndex, int tIndex, String channelPairName, int wavelengthIndex, double timePointValue,
			String lhOperation, String lhEvent)
	{
		m_EventName = eventName;
		m_TimeElapsedSinceScanStarted = timeElapsedSinceScanStarted;
		m_TimeElapsed = timeElapsed;
		m_ImageFileName = imageFileName;
		m_Well = well;
		m_FieldIndex = fieldIndex;
		m_ZIndex = zIndex;
		m_TIndex = tIndex;
		m_ChannelPairName = channelPairName;
		m_WavelengthIndex = wavelengthIndex;
		m_TimePointValue = timePointValue;
		m_LhOperation = lhOperation;
		m_LhEvent = lhEvent;
	}

	/**
	 * The getters return the stored values unchanged and there are no setters, so an entry cannot
	 * change after it is built.
	 */
	public String getEvent_name()
	{
		return m_EventName;
	}

	public long getTime_elapsed_since_scan_started()
	{
		return m_TimeElapsedSinceScanStarted;
	}

	public long getTime_elapsed()
	{
		return m_TimeElapsed;
	}

	public String getImage_file_name()
	{
		return m_ImageFileName;
	}

	public String getWell()
	{
		return m_Well;
	}

	public int getField_index()
	{
		return m_FieldIndex;
	}

	public int getZ_index()
	{
		return m_ZIndex;
	}

	public int getT_index()
	{
		return m_TIndex;
	}

	public String getChannel_pair_name()
	{
		return m_ChannelPairName;
	}

	public int getWavelength_index()
	{
		return m_WavelengthIndex;
	}

	public double getTime_point_value()
	{
		return m_TimePointValue;
	}

	public String getLh_operation()
	{
		return m_LhOperation;
	}

	public String getLh_event()
	{
		return m_LhEvent;
	}
}
