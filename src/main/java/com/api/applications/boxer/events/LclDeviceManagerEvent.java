/*
 * Immutable notice that a plate or a slide was added, removed or edited. It holds the source
 * object and one of the DME_ IDs.
 */
package com.api.applications.boxer.events;

public class LclDeviceManagerEvent
{
    
    /**
     * Plate IDs are 0 to 2 and slide IDs are 3 to 5, so the two groups never overlap.
     */
    public final static int DME_PLATE_ADDED      = 0;
    public final static int DME_PLATE_REMOVED    = 1;
    public final static int DME_PLATE_EDITED     = 2;
        
    public final static int DME_SLIDE_ADDED      = 3;
    public final static int DME_SLIDE_REMOVED    = 4;
    public final static int DME_SLIDE_EDITED     = 5;
        
    private final Object m_Source;
    private final int m_EventID;
    
    
    public LclDeviceManagerEvent(Object source, int eventID)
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
