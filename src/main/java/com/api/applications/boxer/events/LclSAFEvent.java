/*
 * Immutable notice that the software auto-focus method changed. It carries the source, the ID
 * (SAF_METHOD_CHANGED is the only one) and the chosen SoftwareAutoFocusModel.AutoFocusRange.
 */
package com.api.applications.boxer.events;

import com.api.icsconnector.data.SoftwareAutoFocusModel;

public class LclSAFEvent
{
    public final static int SAF_METHOD_CHANGED    = 0;
    
    
    /**
     * All three fields are final, so the event's references cannot be reassigned after listeners
     * receive it.
     */
    private final Object  m_SourceObject;
    private final int     m_EventID;
    private final SoftwareAutoFocusModel.AutoFocusRange     m_RangeMode;
    
    
    public LclSAFEvent(int eventID, Object sourceObject, SoftwareAutoFocusModel.AutoFocusRange rangeMode)
    {
        m_EventID      = eventID;
        m_SourceObject = sourceObject;
        m_RangeMode    = rangeMode;
    }
    
    
    public Object getSourceObject()
    {
        return m_SourceObject;
    }
    
    
    public int getEventID()
    {
        return m_EventID;
    }


    public SoftwareAutoFocusModel.AutoFocusRange getRangeMode()
    {
        return m_RangeMode;
    }
}
