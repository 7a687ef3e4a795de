/*
 * An operation owns an ordered Vector of events and three sequencing flags. cloneOperation
 * deep-copies it by calling cloneEvent on each event. The contains methods scan the events by
 * type. isSequencingOperationSelected and disableSequencingOperation read or clear all three flags
 * together.
 */
package com.api.applications.boxer.data;

import java.util.Vector;

/**
 * A named liquid handling operation as the protocol editor edits it: its events in order and the
 * sequencing options that say when it runs (before the experiment, after it, or at the end of
 * each row or column).
 */
public class LiquidHandlingOperation
{
    private String m_OperationName;
    /**
     * Never null. setEventList swaps in an empty Vector for null, and refreshEventList replaces
     * the list.
     */
    private Vector<LiquidHandlingEvent> m_EventList = new Vector<LiquidHandlingEvent>();
    private boolean m_PreExperimentSelected = false;
    private boolean m_PostExperimentSelected = false;
    private boolean m_EndOfRowColSelected = false;

    public LiquidHandlingOperation(String operationName)
    {
        m_OperationName = operationName;
    }

    public String getOperationName()
    {
        return m_OperationName;
    }

    /**
     * A copy with copies of the events.
     */
    public LiquidHandlingOperation cloneOperation()
    {
        LiquidHandlingOperation copy = new LiquidHandlingOperation(m_OperationName);
        // Each event is cloned, so editing the copy's events never changes this operation's
        // events.
        for (LiquidHandlingEvent event : m_EventList)
            copy.m_EventList.add(event.cloneEvent());
        copy.m_PreExperimentSelected = m_PreExperimentSelected;
        copy.m_PostExperimentSelected = m_PostExperimentSelected;
        copy.m_EndOfRowColSelected = m_EndOfRowColSelected;
        return copy;
    }

    public Vector<LiquidHandlingEvent> getEventList()
    {
        // Returns the live list, not a copy, so changes made by the caller change the operation.
        return m_EventList;
    }

    /**
     * Takes the events of the list; a null list empties the operation.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setEventList(Vector eventList)
    {
        // Keeps the caller's Vector itself, with an unchecked cast. Later changes to that Vector
        // show in the operation, and element types are not checked here.
        m_EventList = (eventList != null) ? (Vector<LiquidHandlingEvent>) eventList : new Vector<LiquidHandlingEvent>();
    }

    /**
     * Empties the event list, to be filled again with addEvent.
     */
    public void refreshEventList()
    {
        // Replaces the Vector instead of clearing it. A list obtained earlier from getEventList
        // keeps the old events.
        m_EventList = new Vector<LiquidHandlingEvent>();
    }

    public void addEvent(LiquidHandlingEvent event)
    {
        m_EventList.add(event);
    }

    public boolean containsAspirateEvent()
    {
        for (LiquidHandlingEvent event : m_EventList)
        {
            // instanceof also matches subclasses of the aspirate type. The scan stops at the first
            // match, and an empty list gives false.
            if (event instanceof LiquidHandlingAspirateEvent)
                return true;
        }
        return false;
    }

    public boolean containsAspirateOrDispenseEvent()
    {
        for (LiquidHandlingEvent event : m_EventList)
        {
            if (event instanceof LiquidHandlingAspirateEvent || event instanceof LiquidHandlingDispenseEvent)
                return true;
        }
        return false;
    }

    public boolean isPreExperimentSelected()
    {
        return m_PreExperimentSelected;
    }

    public void setPreExperimentSelected(boolean selected)
    {
        m_PreExperimentSelected = selected;
    }

    public boolean isPostExperimentSelected()
    {
        return m_PostExperimentSelected;
    }

    public void setPostExperimentSelected(boolean selected)
    {
        m_PostExperimentSelected = selected;
    }

    public boolean isEndOfRowColSelected()
    {
        return m_EndOfRowColSelected;
    }

    public void setEndOfRowColSelected(boolean selected)
    {
        m_EndOfRowColSelected = selected;
    }

    /**
     * True when any sequencing option is on.
     */
    public boolean isSequencingOperationSelected()
    {
        // For example, only post-experiment selected gives true. After disableSequencingOperation
        // it gives false.
        return m_PreExperimentSelected || m_PostExperimentSelected || m_EndOfRowColSelected;
    }

    /**
     * Turns every sequencing option off.
     */
    public void disableSequencingOperation()
    {
        m_PreExperimentSelected = false;
        m_PostExperimentSelected = false;
        m_EndOfRowColSelected = false;
    }

    @Override
    public String toString()
    {
        return m_OperationName;
    }
}
