/*
 * Snapshot of a laser-power slider holding the event ID, the source, the minimum, the maximum and
 * the current value. The constructor sets all of them and there are no setters.
 */
package com.api.applications.boxer.events;

public class LclLaserPowerEvent
{
    public final static int EID_NONE           = 0;
    public final static int EID_VALUE_CHANGED  = 1;
    public final static int EID_SLIDER_SELECTED  = 2;
    
    
    /**
     * The EID_NONE and -1 initializers are always replaced, because the only constructor assigns
     * every field. The constructor does not require min <= value <= max.
     */
    private int m_EventID = EID_NONE;
    private Object m_Source = null;
    private int m_Min = -1;
    private int m_Max = -1;
    private int m_Value = -1;
    
    
    public LclLaserPowerEvent(int eventID, Object source, int min, int max, int value)
    {
        m_EventID = eventID;
        m_Source  = source;
        m_Min     = min;
        m_Max     = max;
        m_Value   = value;
    }
    
    
    /**
     * This getter is spelled getEventId, whereas the sibling event classes use getEventID.
     */
    public int getEventId()
    {
        return m_EventID;
    }
    
    
    public Object getSourceObject()
    {
        return m_Source;
    }
    
    
    public int getValue()
    {
        return m_Value;
    }
    
    
    public int getMinimum()
    {
        return m_Min;
    }
    
    
    public int getMaximum()
    {
        return m_Max;
    }
}
