/*
 * Carries the Font picked in a font chooser; only the constructor sets it.
 */
package com.api.applications.boxer.events;

import java.awt.Font;

public class LclFontChooserEvent
{
    private Font m_Font;
    
    
    public LclFontChooserEvent(Font font)
    {
        m_Font = font;
    }
    
    
    public Font getFont()
    {
        return m_Font;
    }
}
