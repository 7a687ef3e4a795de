/*
 * Callback that receives each LclROIEvent.
 */
package com.api.applications.boxer.events;

public interface LclROIListener
{
    public void evtLclROI(LclROIEvent evt);
}
