/*
 * Flush step named "Flush". cloneEvent returns a fresh instance because there is no state to copy.
 */
package com.api.applications.boxer.data;

/**
 * A flush step; it has no settings of its own.
 */
public class LiquidHandlingFlushEvent extends LiquidHandlingEvent
{
    public LiquidHandlingFlushEvent()
    {
        super("Flush");
    }

    @Override
    public LiquidHandlingEvent cloneEvent()
    {
        return new LiquidHandlingFlushEvent();
    }
}
