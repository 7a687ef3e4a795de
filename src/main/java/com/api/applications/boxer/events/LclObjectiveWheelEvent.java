/*
 * Reports a new objective selection, carrying the ID, the source and the selection as an untyped
 * value.
 */
package com.api.applications.boxer.events;

public class LclObjectiveWheelEvent
{
    public final static int EID_NEW_OBJECTIVE_SELECTED   = 0;
    
    
    private Object m_SourceObject;
    private int    m_EventID;
    private Object m_Value;
    
    
    /**
     * Sets only the ID and leaves the source and value null, so their getters return null.
     */
    public LclObjectiveWheelEvent(int eventID)
    {
        m_EventID = eventID;
    }
    
    
    public LclObjectiveWheelEvent(int eventID, Object sourceObject, Object value)
    {
        m_EventID      = eventID;
        m_SourceObject = sourceObject;
        m_Value        = value;
    }
    
    
    public Object getSourceObject()
    {
        return m_SourceObject;
    }
    
    
    public int getEventID()
    {
        return m_EventID;
    }
    
    
    public Object getValue()
    {
        return m_Value;
    }
}
