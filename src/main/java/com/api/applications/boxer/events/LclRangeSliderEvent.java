/*
 * Describes a range-slider change as a minimum, a maximum and a Reason that says which end moved.
 * The reason and both bounds can be replaced after construction, but the source has no setter.
 */
package com.api.applications.boxer.events;

public class LclRangeSliderEvent
{
    private Object m_Source     = null;
    /**
     * The -1 and UNKNOWN defaults are always overwritten, because the only constructor assigns all
     * four fields.
     */
    private int m_RangeMinValue = -1;
    private int m_RangeMaxValue = -1;
    private Reason m_Reason     = Reason.UNKNOWN;
    
    
    /**
     * UNKNOWN is only the field default. The constructor stores whatever Reason it is given, null
     * included.
     */
    public enum Reason {UNKNOWN, MIN_CHANGED, MAX_CHANGED, MIN_AND_MAX_CHANGED};
    
    
    /**
     * The argument order is reason first, then min and max. This differs from the order in which
     * the fields are declared.
     */
    public LclRangeSliderEvent(Object source, Reason reason, int min, int max)
    {
        m_Source       = source;
        m_RangeMinValue = min;
        m_RangeMaxValue = max;
        m_Reason = reason;
    }


    public Reason getReason()
    {
        return m_Reason;
    }

    
    public void setReason(Reason reason)
    {
        m_Reason = reason;
    }

    
    public Object getSourceObject()
    {
        return m_Source;
    }


    public int getRangeMinValue()
    {
        return m_RangeMinValue;
    }


    public void setRangeMinValue(int rangeMinValue)
    {
        m_RangeMinValue = rangeMinValue;
    }


    public int getRangeMaxValue()
    {
        return m_RangeMaxValue;
    }


    public void setRangeMaxValue(int rangeMaxValue)
    {
        m_RangeMaxValue = rangeMaxValue;
    }
}
