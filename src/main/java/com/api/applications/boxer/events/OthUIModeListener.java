/*
 * Defines the user interface modes and the callback that receives mode changes.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface OthUIModeListener extends EventListener {
    public enum UIMode {
        NORMAL, POINTLIST_SETUP_ON
    }
    void evtOthUiMode(final OthUIModeEvent event);
}
