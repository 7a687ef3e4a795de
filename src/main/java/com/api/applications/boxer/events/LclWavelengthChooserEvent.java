/*
 * Reports a change in a wavelength chooser using an EID_ code. Depending on which of the four
 * constructors built it, it also holds a wavelength name with its source, a list of
 * WavelengthVisualItem entries, or that list plus a render mode. A LUT table and the render mode
 * can be attached later through setters. Fields the chosen constructor does not fill keep their
 * defaults: null for references and -1 for the render mode.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.WavelengthVisualItem;

import java.util.Vector;

public class LclWavelengthChooserEvent
{
    /**
     * IDs run 0 to 7. FUSED_RGB_SELECTION_CHANGED and FUSED_BLENDED_SELECTION_CHANGED belong to
     * the same sequence even though they lack the EID_ prefix.
     */
    public final static int EID_WAVELENGTH_SELECTION_CHANGED = 0;
    public final static int EID_LUT_SELECTION_CHANGED        = 1; 
    public final static int EID_RGB_SELECTION_CHANGED        = 2;
    public final static int EID_BLENDED_SELECTION_CHANGED             = 3;
    public final static int EID_LOOKUP_SELECTION_CHANGED             = 4;
    public final static int FUSED_RGB_SELECTION_CHANGED             = 5;
    public final static int FUSED_BLENDED_SELECTION_CHANGED             = 6;
    public final static int EID_DISPLAY_MODE_CHANGED                 = 7;
    
    private Object m_Source   = null;
    private int    m_EventID  = -1;
    private String m_WavelengthName = null;
    /**
     * A two-dimensional byte table set only by setLut; no constructor fills it.
     */
    private byte[][] m_Lut = null;
    private Vector<WavelengthVisualItem> m_WavelengthVisualItems;
    /**
     * A value of -1 means no render mode was given. Only the three-argument constructor and
     * setRenderMode change it.
     */
    private int m_RenderMode = -1;

    
    /**
     * Only the ID is set, so the source, name, items and LUT all read as null and the render mode
     * reads as -1.
     */
    public LclWavelengthChooserEvent(int eventID)
    {
        m_EventID = eventID;
    }
    
    
    public LclWavelengthChooserEvent(int eventID, Vector<WavelengthVisualItem> items)
    {
        m_EventID                = eventID;
        m_WavelengthVisualItems = items;
    }

    public LclWavelengthChooserEvent(int eventID, Vector<WavelengthVisualItem> items, int renderMode)
    {
        m_EventID                = eventID;
        m_WavelengthVisualItems = items;
        m_RenderMode = renderMode;
    }


    /**
     * This is the only constructor that sets the source and wavelength name. The others leave
     * getSourceObject and getWavelengthName returning null.
     */
    public LclWavelengthChooserEvent(Object source, int eventID, String wavelengthName)
    {
        m_Source   = source;
        m_EventID  = eventID;
        m_WavelengthName = wavelengthName;
    }

    
    public int getEventID()
    {
        return m_EventID;
    }
    
    
    public Object getSourceObject()
    {
        return m_Source;
    }    
    
    
    public String getWavelengthName()
    {
        return m_WavelengthName;
    }
    
    
    public byte[][] getLut()
    {
        return m_Lut;
    }


    public void setLut(byte[][] Lut)
    {
        m_Lut = Lut;
    }
    
    
    /**
     * Prints only the ID, the wavelength name and whether a LUT is present. The source, item list
     * and render mode are not printed.
     */
    public void showInfo()
    {
        System.out.println("m_EventID        = " + m_EventID);
        System.out.println("m_WavelengthName = " + m_WavelengthName);
        
        if (m_Lut != null)
        {
            System.out.println("m_Lut is not null");
        }
        else
        {
            System.out.println("m_Lut is null");
        }        
    }


    /**
     * Returns the stored Vector itself, so callers that change it also change what other listeners
     * see.
     */
    public Vector<WavelengthVisualItem> getWavelengthVisualItems()
    {
        return m_WavelengthVisualItems;
    }

    public int getRenderMode()
    {
        return m_RenderMode;
    }


    public void setRenderMode(int m_RenderMode)
    {
        this.m_RenderMode = m_RenderMode;
    }

}
