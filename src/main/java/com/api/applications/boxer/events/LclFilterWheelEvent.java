/*
 * Reports a filter-wheel change: either a new filter selection, or a user-defined wavelength being
 * created, deleted or modified. The ID, the source and the value are fixed at construction. The
 * wavelength name and the Ex and Em filter names are attached afterward through setters and start
 * as null.
 */
package com.api.applications.boxer.events;

public class LclFilterWheelEvent
{
    public final static int EID_NEW_FILTER_SELECTED   = 0;
    
    /**
     * IDs 1 to 3 form the user-defined wavelength group, which is separate from the selection ID
     * 0.
     */
    public final static int EID_USER_DEFINED_WAVELENGTH_CREATED = 1;
    public final static int EID_USER_DEFINED_WAVELENGTH_DELETED = 2;
    public final static int EID_USER_DEFINED_WAVELENGTH_MOIDFIED = 3;
    
    
    private Object m_SourceObject;
    private int    m_EventID;
    private Object m_Value;
    private String m_UserDefinedWavelengthName = null;
    private String m_ExFilterName = null;
    private String m_EmFilterName = null;
    
    
    /**
     * Sets only the ID and leaves the source and value null, so getSourceObject and getValue
     * return null for such events.
     */
    public LclFilterWheelEvent(int eventID)
    {
        m_EventID = eventID;
    }
    
    
    public LclFilterWheelEvent(int eventID, Object sourceObject, Object value)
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
    
    
    public String getUserDefinedWavelengthName()
    {
        return m_UserDefinedWavelengthName;
    }
    
    
    public void setUserDefinedWavelengthName(String name)
    {
        m_UserDefinedWavelengthName = name;
    }
    
    
    public String getExFilterName()
    {
        return m_ExFilterName;
    }
    
    
    public void setExFilterName(String name)
    {
        m_ExFilterName = name;
    }
    
    
    public String getEmFilterName()
    {
        return m_EmFilterName;
    }
    
    
    public void setEmFilterName(String name)
    {
        m_EmFilterName = name;
    }
    
    
    /**
     * Prints every field to standard output, one per line. String concatenation turns a null field
     * into the text null, so this method never throws on unset fields.
     */
    public void showInfo()
    {
        System.out.println(" m_SourceObject              = " + m_SourceObject);
        System.out.println(" m_EventID                   = " + m_EventID);
        System.out.println(" m_Value                     = " + m_Value);
        System.out.println(" m_UserDefinedWavelengthName = " + m_UserDefinedWavelengthName);
        System.out.println(" m_ExFilterName              = " + m_ExFilterName);
        System.out.println(" m_EmFilterName              = " + m_EmFilterName);
    }
}
