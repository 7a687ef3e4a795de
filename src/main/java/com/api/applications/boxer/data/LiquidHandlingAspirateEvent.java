/*
 * Aspirate step named "Aspirate". Its settings are plain fields that start at the listed defaults
 * and change only through the setters.
 */
package com.api.applications.boxer.data;

/**
 * Holds the settings for an aspirate step: volume, flow rate and delay, and where the liquid is
 * taken from (the compound plate, by name, or the compound bottle). Defaults are 10 ul, flow rate
 * 50 and no delay, from the compound plate.
 */
public class LiquidHandlingAspirateEvent extends LiquidHandlingEvent
{
    /**
     * Default values that a newly made event, and so the start of every clone, begins with.
     */
    private int m_Volume_ul = 10;
    private int m_FlowRate = 50;
    private int m_Delay_sec = 0;
    private boolean m_IsCompoundBottleSelected = false;
    private String m_CompoundPlateName = null;

    public LiquidHandlingAspirateEvent()
    {
        super("Aspirate");
    }

    @Override
    public LiquidHandlingEvent cloneEvent()
    {
        // Copies field by field from a fresh instance. A field added to this class must also be
        // copied here, or clones fall back to its default. The plate name String is shared between
        // the two events.
        LiquidHandlingAspirateEvent copy = new LiquidHandlingAspirateEvent();
        copy.m_Volume_ul = m_Volume_ul;
        copy.m_FlowRate = m_FlowRate;
        copy.m_Delay_sec = m_Delay_sec;
        copy.m_IsCompoundBottleSelected = m_IsCompoundBottleSelected;
        copy.m_CompoundPlateName = m_CompoundPlateName;
        return copy;
    }

    public int getVolume_ul()
    {
        return m_Volume_ul;
    }

    public void setVolume_ul(int volume_ul)
    {
        m_Volume_ul = volume_ul;
    }

    public int getFlowRate()
    {
        return m_FlowRate;
    }

    public void setFlowRate(int flowRate)
    {
        m_FlowRate = flowRate;
    }

    public int getDelay_sec()
    {
        return m_Delay_sec;
    }

    public void setDelay_sec(int delay_sec)
    {
        m_Delay_sec = delay_sec;
    }

    /**
     * The bottle flag and the plate name are independent. Selecting the bottle does not clear the
     * plate name.
     */
    public void setCompoundBottlSelected(boolean selected)
    {
        m_IsCompoundBottleSelected = selected;
    }

    public void setCompoundPlateName(String name)
    {
        m_CompoundPlateName = name;
    }
}
