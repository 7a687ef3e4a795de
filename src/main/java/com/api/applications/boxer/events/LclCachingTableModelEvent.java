/*
 * Describes a change to a caching table model as a mutable record: an event ID from the EID_
 * constants plus a row index, a column index and a value. Every one of these can be reset after
 * construction.
 */
package com.api.applications.boxer.events;

public class LclCachingTableModelEvent
{
    public final static int EID_VALUE_CHANGED = 0;
    public final static int EID_LINES_ADDED   = 1;
    public final static int EID_LINES_REMOVED = 2;
    public final static int EID_LINES_MOVED   = 3;
    public final static int EID_ONE_LINE_REMOVED = 4;
    
    
    /**
     * Neither constructor assigns this field, so it stays 0 unless setEventID is called. That
     * default is the same as EID_VALUE_CHANGED.
     */
    private int    m_EventID;
    private int    rowIndex;
    private int    columnIndex;
    private Object m_Value;
    
    
    /**
     * Every field keeps its Java default here: ID 0, row 0, column 0 and value null.
     */
    public LclCachingTableModelEvent()
    {
    }
    
    
    /**
     * Fills the cell position and value but not the event ID, so setEventID must follow for any
     * event other than EID_VALUE_CHANGED.
     */
    public LclCachingTableModelEvent(int rowIndex, int columnIndex, Object value)
    {
        this.rowIndex    = rowIndex;
        this.columnIndex = columnIndex;
        m_Value          = value;
    }


    public int getEventID()
    {
        return m_EventID;
    }

    
    public void setEventID(int eventID)
    {
        m_EventID = eventID;
    }

    
    public int getRowIndex()
    {
        return rowIndex;
    }
    
    
    public void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }


    public int getColumnIndex()
    {
        return columnIndex;
    }
    
    
    public void setColumnIndex(int columnIndex)
    {
        this.columnIndex = columnIndex;
    }


    public Object getValue()
    {
        return m_Value;
    }
    
    
    public void setValue(Object value)
    {
        m_Value = value;
    }
}
