/*
 * Listener whose one callback, evtPclSwaf, receives PclSwafEvent objects carrying a
 * SoftwareAutoFocus.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclSwafListener extends EventListener
{
    void evtPclSwaf(PclSwafEvent evt);
}
