/*
 * Carries a source and the Rectangle of its view bounds. There is no event ID, so listeners tell
 * events apart only by source and rectangle.
 */
package com.api.applications.boxer.events;

import java.awt.Rectangle;

public class LclViewBoundsEvent
{
    private Object    m_Source;
    private Rectangle m_ViewBound;
    
    
    public LclViewBoundsEvent(Object source, Rectangle viewBound)
    {
        m_Source    = source;
        m_ViewBound = viewBound;
    }
    
    
    public Object getSource()
    {
        return m_Source;
    }


    public Rectangle getViewBound()
    {
        return m_ViewBound;
    }
}
