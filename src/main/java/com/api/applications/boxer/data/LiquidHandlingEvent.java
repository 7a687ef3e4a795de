/*
 * Base of the step types. Each subclass passes a fixed event name to this constructor and
 * implements cloneEvent.
 */
package com.api.applications.boxer.data;

/**
 * One step of a liquid handling operation as the protocol editor edits it (Aspirate, Dispense,
 * Flush, Prime or Wash), known by its event name.
 */
public abstract class LiquidHandlingEvent
{
    /**
     * Fixed for the event's life. toString returns it, so lists and combo boxes show the step by
     * this name.
     */
    private final String m_EventName;

    protected LiquidHandlingEvent(String eventName)
    {
        m_EventName = eventName;
    }

    public String getEventName()
    {
        return m_EventName;
    }

    /**
     * A copy of this event with the same settings.
     */
    public abstract LiquidHandlingEvent cloneEvent();

    @Override
    public String toString()
    {
        return m_EventName;
    }
}
