/*
 * Prime step named "Prime". cloneEvent returns a fresh instance because there is no state to copy.
 */
package com.api.applications.boxer.data;

/**
 * A prime step; it has no settings of its own.
 */
public class LiquidHandlingPrimeEvent extends LiquidHandlingEvent
{
    public LiquidHandlingPrimeEvent()
    {
        super("Prime");
    }

    @Override
    public LiquidHandlingEvent cloneEvent()
    {
        return new LiquidHandlingPrimeEvent();
    }
}
