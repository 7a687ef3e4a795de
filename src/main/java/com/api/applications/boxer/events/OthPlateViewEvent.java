/*
 * Carries a plate view update to listeners: the sender, a Reason saying what changed, and an
 * untyped info payload.
 */
package com.api.applications.boxer.events;

/**
 * Recalculate info about wells to show in Colony Picking
 */
public class OthPlateViewEvent {
    /**
     * Held as a plain field and not through EventObject, so a null source is accepted.
     */
    private Object m_Source = null;
    private Object m_Info = null;
    private Reason m_Reason;
    public enum Reason {
        PLATE_CONFIG_INFO_UPDATE_NEEDED, CURRENT_SELECTED_WELLS_UPDATE_NEEDED, HISTOGRAM_ENABLED, UPDATE_FINE_TUNING, UPDATE_FINE_TUNING_PROTOCOL, DISPLAY_MODE
    }
    public OthPlateViewEvent(final Object source, final Reason reason, final Object info) {
        m_Source = source;
        m_Reason = reason;
        m_Info = info;
    }
    public Object getSourceObject() {
        return m_Source;
    }
    public Object getInfo() {
        return m_Info;
    }
    public Reason getReason() {
        return m_Reason;
    }
}
