/*
 * Reports that a region of interest moved. It carries the source, the ID (EID_ROI_POSITION_CHANGED
 * is the only one defined) and the ROI rectangle.
 */
package com.api.applications.boxer.events;

import java.awt.Rectangle;

public class LclROIEvent
{
    public final static int EID_ROI_POSITION_CHANGED   = 0;
    
    
    private Object    m_Source;
    private int       m_EventID;
    private Rectangle m_Roi;
    
    
    public LclROIEvent(Object source, int eventID, Rectangle roi)
    {
        m_Source  = source;
        m_EventID = eventID;
        // The Rectangle is stored by reference. Any later change the sender makes to it is
        // therefore visible to listeners through getROI.
        m_Roi     = roi;
    }
    
    
    public Object getSource()
    {
        return m_Source;
    }
    
    
    public int getEventID()
    {
        return m_EventID;
    }
    
    
    public Rectangle getROI()
    {
        return m_Roi;
    }
}
