/*
 * Listener whose one callback, evtPclObjectiveLens, receives objective or SAC collar change
 * events.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclObjectiveLensListener extends EventListener
{
    void evtPclObjectiveLens(PclObjectiveLensEvent evt);
}
