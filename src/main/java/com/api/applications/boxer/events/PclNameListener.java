/*
 * Listener whose one callback, evtPclName, receives PclNameEvent objects holding the protocol
 * name.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclNameListener extends EventListener
{
    void evtPclName(PclNameEvent evt);
}
