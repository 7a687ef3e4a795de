/*
 * Callback that receives each LclDeviceManagerEvent.
 */
package com.api.applications.boxer.events;

public interface LclDeviceManagerListener
{
    public void evtLclDeviceManager(LclDeviceManagerEvent evt);
}
