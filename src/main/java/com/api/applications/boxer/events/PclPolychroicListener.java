/*
 * Listener whose one callback, evtPclPolychroic, receives PclPolychroicEvent objects carrying a
 * Polychroic.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclPolychroicListener extends EventListener
{
    void evtPclPolychroic(PclPolychroicEvent evt);
}
