/*
 * Carries one step of an image acquisition from the scanning code to the acquisition listeners. A
 * numbered ID constant names the step, and the producer fills only the payload fields that step
 * needs before sending the event. Fields left unset keep their defaults, so a listener can tell a
 * missing value from a real one: -1 for the reason and the indexes, 0 for the group and the wait
 * time, false for saving, and null for objects. Nothing is synchronized, so the setters belong
 * before the event is handed to another thread.
 */
package com.api.applications.boxer.events;

import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.PanelScanResponseMetaInfo;
import com.api.icsconnector.data.TimeSeriesPoint;
import com.api.icsconnector.data.WellInfo;

/**
 * Mutable event passed to ImgAcquisitionListener. The ID, the scan type and the time the event
 * was made are set at construction; the other payload fields stay unset until their setters are
 * called, so listeners must check them per event ID.
 */
public class ImgAcquisitionEvent
{
	/**
	 * Event IDs are plain ints from 0 with no gaps.
	 */
	public static final int EID_PLATE_SCAN_STARTED                                          = 0;
	/**
	 * IDs 0 to 5 cover a whole plate scan, and IDs 6 to 11 cover its wells, fields and images.
	 * Listeners compare getEventID() against these constants.
	 */
	public static final int EID_PLATE_SCAN_FINISHED                                         = 1;
	public static final int EID_PLATE_SCAN_FAILED                                           = 2;
	public static final int EID_PLATE_SCAN_CANCELLED                                        = 3;
	public static final int EID_PLATE_SCAN_FAILED_TO_START                                  = 4;
	public static final int EID_PLATE_SCAN_FINISHED_PERFORMANCE_EVENT                       = 5;
	public static final int EID_START_SCAN_NEW_WELL                                         = 6;
	public static final int EID_FINISH_SCAN_NEW_WELL                                        = 7;
	public static final int EID_START_SCAN_NEW_FIELD                                        = 8;
	public static final int EID_FINISH_SCAN_NEW_FIELD                                       = 9;
	public static final int EID_PANEL_IMAGE_RECEIVED                                        = 10;
	public static final int EID_FAILED_TO_RECEIVE_FIELD_IMAGE                               = 11;
	public static final int EID_FINISH_3D_SCAN_FOR_SAVING_DV_IMAGE                          = 12;
	public static final int EID_FINISH_LASER_AUTO_FOCUS                                     = 13;
	/**
	 * IDs 14 to 21 are the time series steps, including the liquid handling operations and events
	 * between scans.
	 */
	public static final int EID_PLATE_SCAN_TIME_SERIES_T0                                   = 14;
	public static final int EID_PLATE_SCAN_TIME_SERIES_SCAN_START                           = 15;
	public static final int EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING                         = 16;
	public static final int EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_START      = 17;
	public static final int EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_END        = 18;
	public static final int EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_START          = 19;
	public static final int EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_END            = 20;
	public static final int EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_DISPENSE_EVENT_START = 21;
	/**
	 * IDs 22 to 29 cover preview scans, snapshots and review scans. IDs 30 to 36 cover analysis,
	 * cell counting, deconvolution and image processing setup.
	 */
	public static final int EID_PREVIEW_SCAN_STARTED                                        = 22;
	public static final int EID_PREVIEW_SCAN_FINISHED                                       = 23;
	public static final int EID_PREVIEW_SCAN_FAILED                                         = 24;
	public static final int EID_PREVIEW_SCAN_CANCELLED                                      = 25;
	public static final int EID_SNAP_SHOT_STARTED                                           = 26;
	public static final int EID_SNAP_SHOT_FINISHED                                          = 27;
	public static final int EID_SNAP_SHOT_FAILED                                            = 28;
	public static final int EID_REVIEW_SCAN_START_FAILED                                    = 29;
	public static final int EID_ANALYSIS_STARTED                                            = 30;
	public static final int EID_ANALYSIS_FINISHED                                           = 31;
	public static final int EID_CELL_COUNTING_REQUEST                                       = 32;
	public static final int EID_DECONVOLUTION_STARTED                                       = 33;
	public static final int EID_DECONVOLUTION_FINISHED                                      = 34;
	public static final int EID_DECONVOLUTION_FAILED                                        = 35;
	public static final int EID_IMAGE_PROCESSING_SETUP_TERMINATED                           = 36;

	/**
	 * One of the EID_ constants above; the constructor does not check that it is in range.
	 */
	private int m_EventID;
	/**
	 * The scan type the event belongs to; 3 is a plate scan whose images are saved.
	 */
	private int m_ScanType;
	private long m_EventGenerationTime_ms;
	private Object m_Value;
	private String m_Description;
	private Exception m_LastException;
	/**
	 * -1 means no reason was given, and it stays -1 unless setReason is called.
	 */
	private int m_Reason = -1;
	private boolean m_ImageFileSaved = false;
	private WellInfo m_CurrentWellInfo;
	/**
	 * -1 marks that no field was set, so it cannot be mistaken for index 0.
	 */
	private int m_CurrentFieldIndex = -1;
	private ChannelSetupInfo m_CurrentChannelSetupInfo;
	private PanelScanResponseMetaInfo m_PanelScanMetaInfo;
	private TimeSeriesPoint m_TimePoint;
	/**
	 * Like the field index, -1 marks that no time point was set.
	 */
	private int m_TimePointIndex = -1;
	private int m_TimeSeriesWellGroupNum = 0;
	private long m_TimeSeriesWaitTime_ms = 0;
	private String m_LiquidHandlingOperationName;
	private String m_LiquidHandlingEventName;

	/**
	 * The generation time is taken from the clock here, so it tells when the event was made, not
	 * when a listener sees it.
	 */
	public ImgAcquisitionEvent(int eventID, int scanType)
	{
		m_EventID = eventID;
		m_ScanType = scanType;
		// Wall clock time in milliseconds since the epoch. Subtracting two events' values gives
		// the time between their creations; for example, 1500 for events made 1.5 s apart.
		m_EventGenerationTime_ms = System.currentTimeMillis();
	}

	public int getEventID()
	{
		return m_EventID;
	}

	public int getScanType()
	{
		return m_ScanType;
	}

	public long getEventGenerationTime_ms()
	{
		return m_EventGenerationTime_ms;
	}

	/**
	 * The value's type depends on the event ID (for example the WellInfo of a new well).
	 */
	public Object getValue()
	{
		return m_Value;
	}

	public void setValue(Object value)
	{
		// No type check is done here. A listener casts the value according to the event ID, so a
		// wrong type only shows up there, as a ClassCastException.
		m_Value = value;
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	public Exception getLastException()
	{
		return m_LastException;
	}

	public void setLastException(Exception lastException)
	{
		// Kept so a listener of a failure event can read its cause; null when none was set.
		m_LastException = lastException;
	}

	public int getReason()
	{
		return m_Reason;
	}

	public void setReason(int reason)
	{
		// Any int is accepted; the class itself gives meaning only to -1, meaning not set.
		m_Reason = reason;
	}

	/**
	 * Whether the image of this event is to be written to the image stack.
	 */
	public boolean shouldImageFileBeSaved()
	{
		return m_ImageFileSaved;
	}

	public void setShouldImageFileBeSaved(boolean save)
	{
		// Defaults to false, so an image event is not saved unless the producer sets this.
		m_ImageFileSaved = save;
	}

	public WellInfo getCurrentWellInfo()
	{
		return m_CurrentWellInfo;
	}

	public void setCurrentWellInfo(WellInfo wellInfo)
	{
		m_CurrentWellInfo = wellInfo;
	}

	public int getCurrentFieldIndex()
	{
		// -1 until setCurrentFieldIndex is called.
		return m_CurrentFieldIndex;
	}

	public void setCurrentFieldIndex(int fieldIndex)
	{
		m_CurrentFieldIndex = fieldIndex;
	}

	public ChannelSetupInfo getCurrentChannelSetupInfo()
	{
		return m_CurrentChannelSetupInfo;
	}

	public void setCurrentChannelSetupInfo(ChannelSetupInfo channelSetupInfo)
	{
		m_CurrentChannelSetupInfo = channelSetupInfo;
	}

	public PanelScanResponseMetaInfo getPanelScanMetaInfo()
	{
		return m_PanelScanMetaInfo;
	}

	public void setPanelScanMetaInfo(PanelScanResponseMetaInfo metaInfo)
	{
		m_PanelScanMetaInfo = metaInfo;
	}

	public TimeSeriesPoint getTimePoint()
	{
		return m_TimePoint;
	}

	public void setTimePoint(TimeSeriesPoint timePoint)
	{
		m_TimePoint = timePoint;
	}

	public int getTimePointIndex()
	{
		// -1 until setTimePointIndex is called.
		return m_TimePointIndex;
	}

	public void setTimePointIndex(int timePointIndex)
	{
		m_TimePointIndex = timePointIndex;
	}

	/**
	 * The scan group of the well in a time series; 0 when the wells are not scanned in groups.
	 */
	public int getTimeSeriesWellGroupNum()
	{
		return m_TimeSeriesWellGroupNum;
	}

	public void setTimeSeriesWellGroupNum(int groupNum)
	{
		m_TimeSeriesWellGroupNum = groupNum;
	}

	public long getTimeSeriesWaitTime_ms()
	{
		return m_TimeSeriesWaitTime_ms;
	}

	public void setTimeSeriesWaitTime_ms(long waitTime_ms)
	{
		// Stored as given, with no range check.
		m_TimeSeriesWaitTime_ms = waitTime_ms;
	}

	public String getLiquidHandlingOperationName()
	{
		return m_LiquidHandlingOperationName;
	}

	public void setLiquidHandlingOperationName(String name)
	{
		m_LiquidHandlingOperationName = name;
	}

	public String getLiquidHandlingEventName()
	{
		return m_LiquidHandlingEventName;
	}

	public void setLiquidHandlingEventName(String name)
	{
		m_LiquidHandlingEventName = name;
	}
}
