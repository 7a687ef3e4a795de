/*
 * Callback that receives each LclLaserPowerEvent.
 */
package com.api.applications.boxer.events;

public interface LclLaserPowerListener
{
    public void evtLclLaserPower(LclLaserPowerEvent evt);
}
