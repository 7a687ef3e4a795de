/*
 * Listener whose one callback, evtPclHwaf, receives PclHwafEvent objects with laser autofocus
 * state.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclHwafListener extends EventListener
{
    void evtPclHwaf(PclHwafEvent evt);
}
