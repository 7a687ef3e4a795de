/*
 * Listener whose one callback, evtPclLink3D, receives PclLink3DEvent objects with Z-dimension
 * parameters.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclLink3DListener extends EventListener
{
    void evtPclLink3D(PclLink3DEvent evt);
}
