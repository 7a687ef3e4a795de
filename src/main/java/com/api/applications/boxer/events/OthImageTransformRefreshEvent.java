/*
 * Tells listeners which image transform was refreshed, identified by one of two event ids, with an
 * optional value and description set after construction.
 */
package com.api.applications.boxer.events;

public class OthImageTransformRefreshEvent {
    public final static int EID_FFC_REFRESHED = 0;
    public final static int EID_CR_REFRESHED = 1;

    private final int m_EventID;
    /**
     * Null until setValue is called; the constructor takes only the id.
     */
    private Object m_Value;
    private String m_Description = null;

    public OthImageTransformRefreshEvent(int eventID) {
        m_EventID = eventID;
    }
    public int getEventID() {
        return m_EventID;
    }
    public Object getValue() {
        return m_Value;
    }
    public void setValue(Object value) {
        m_Value = value;
    }
    public String getDescription() {
        return m_Description;
    }
    public void setDescription(String desc) {
        m_Description = desc;
    }
    /**
     * Prints the three fields to standard output, one per line.
     */
    public void showInfo() {
        System.out.println(" m_EventID                  = " + m_EventID);
        System.out.println(" m_Value                    = " + m_Value);
        System.out.println(" m_Description              = " + m_Description);
    }
}
