/*
 * Callback that receives each LclPlateIndexEvent.
 */
package com.api.applications.boxer.events;

public interface LclPlateIndexListener
{
    public void evtLclPlateIndex(LclPlateIndexEvent evt);
}
