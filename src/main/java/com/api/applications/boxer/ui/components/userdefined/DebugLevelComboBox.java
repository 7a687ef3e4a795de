/*
 * A combo box for the log level, offering four named levels mapped to the Debug modes 4 (Verbose)
 * down to 1 (Fatal). It starts on the current Debug mode. Unless built with noListener, each
 * action event sets that mode. Performance-setting events for "debug_level" change the selection.
 * Selection by number works by building a DebugLevel with an empty name and relying on its equals,
 * which compares only the level.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class DebugLevelComboBox extends JComboBox<Object> implements OthPerformanceSettingListener {
    public static final String toolTip = "<HTML>Select the level of messages to be written to the log file";
    
    public DebugLevelComboBox() {
        this(false);
    }
    
    public DebugLevelComboBox(boolean noListener) { 
        addItem(new DebugLevel("Verbose", 4));
        addItem(new DebugLevel("Info", 3));
        addItem(new DebugLevel("Warn", 2));
        addItem(new DebugLevel("Fatal", 1));
        // DebugLevel("", 3) equals the stored "Info" item, so the combo selects and displays that
        // item. A mode outside 1 to 4 matches nothing and the selection stays on "Verbose", the
        // first item added.
        setSelectedItem(new DebugLevel("", Debug.getDebugMode()));
        setToolTipText(toolTip);
        if (!noListener) {
            // JComboBox also fires action events when the selection is set in code, so
            // event-driven and setDebugLevel changes reach Debug.setDebugMode too.
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DebugLevel value = (DebugLevel) getSelectedItem();
                    Debug.setDebugMode(value.m_Level);
                }
            });
        }
        EventNotifier.addOthPerformanceSettingEventListener(this);
    }
    public int getDebugLevel() {
        // Returns the level of the stored item the selection resolved to.
        return ((DebugLevel) getSelectedItem()).m_Level;
    }
    
    public void setDebugLevel(int state) {
        setSelectedItem(new DebugLevel("", state));
    }

    /**
     * Pairs a display name with a Debug mode value; the name serves only as the displayed text.
     */
    private class DebugLevel {
        public String m_Name;
        public int    m_Level;

        public DebugLevel(String name, int level) {
            m_Name = name;
            m_Level = level;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The exact-class check keeps non-DebugLevel items from being treated as equal.
            if (getClass() != obj.getClass())
                return false;
            DebugLevel other = (DebugLevel) obj;
            // The name is deliberately not compared, so lookups by level alone with an empty name
            // still match.
            if (m_Level != other.m_Level)
                return false;
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // The combo renders items by this text; the empty-named lookup instances are never
            // shown because selection resolves to a stored item.
            return m_Name;
        }
    }
    /* 
     * (non-Javadoc)
     * @see com.api.applications.boxer.events.OthPerformanceSettingListener#evtOthPerformanceSetting(com.api.applications.boxer.events.OthPerformanceSettingEvent)
     */
    @Override
    public void evtOthPerformanceSetting(OthPerformanceSettingEvent event) {
        // Since this will be called regardless of what setting has been changed, make sure this is for us
        if (!event.getProperty().equals("debug_level"))
            return;
        // Only Integer values are used; the value is wrapped as an empty-named DebugLevel so it
        // matches the stored item with the same level.
        if (event.getValue() instanceof Integer) {
            DebugLevel dl = new DebugLevel("", (Integer) event.getValue());
            setSelectedItem(dl);
        }
    }

}
