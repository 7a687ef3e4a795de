package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;

/**
 * Object represents a PCL TimeSchedule event.
 * Derived from PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclTimeScheduleEvent extends PclBaseEvent
{

    private TimeSchedule m_TimeSeries = null;

    /**
     * Constructs a PclTimeScheduleEvent object with a TimeSchedule class reference
     */
    public PclTimeScheduleEvent(Object _source, AcquisitionProtocol _protocol, TimeSchedule _time_series)
    {
        super(_source, _protocol);
        // The schedule reference is stored unchecked, so getTimeSeries may return null.
        m_TimeSeries = _time_series;
    }

    public TimeSchedule getTimeSeries()
    {
        return m_TimeSeries;
    }

}
