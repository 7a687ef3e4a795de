/*
 * Listener whose one callback, evtPclDevice, receives PclDeviceEvent objects.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclDeviceListener extends EventListener
{
    void evtPclDevice(PclDeviceEvent evt);
}
