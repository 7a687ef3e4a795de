/*
 * Wash step named "Wash" whose only setting is the wash volume in microlitres.
 */
package com.api.applications.boxer.data;

/**
 * Holds the settings for a wash step: the volume washed with, 10 ul by default.
 */
public class LiquidHandlingWashEvent extends LiquidHandlingEvent
{
    private int m_Volume_ul = 10;

    public LiquidHandlingWashEvent()
    {
        super("Wash");
    }

    @Override
    public LiquidHandlingEvent cloneEvent()
    {
        // The clone starts at the 10 ul default and then takes this event's volume.
        LiquidHandlingWashEvent copy = new LiquidHandlingWashEvent();
        copy.m_Volume_ul = m_Volume_ul;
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
}
