/*
 * Immutable pair of a source object and an event ID. LAF_POWER_CHANGED, with value 0, is the only
 * ID defined, and the event carries no value beyond the source.
 */
package com.api.applications.boxer.events;

public class LclLAFEvent
{
    public final static int LAF_POWER_CHANGED = 0;
    
    private final Object m_Source;
    private final int m_EventID;
    
    
    public LclLAFEvent(Object source, int eventID)
    {

        m_Source  = source;
        m_EventID = eventID;
    }
        
        
    public int getEventID()
    {
        return m_EventID;
    }
        
        
    public Object getSourceObject()
    {
        return m_Source;
    }  
}
