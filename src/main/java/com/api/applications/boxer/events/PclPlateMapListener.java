/*
 * Listener whose one callback, evtPclPlateMap, receives PclPlateMapEvent objects tagged with a
 * Reason.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclPlateMapListener extends EventListener
{
    void evtPclPlateMap(PclPlateMapEvent evt);
}
