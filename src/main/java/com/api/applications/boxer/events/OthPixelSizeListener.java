/*
 * Callback contract notified with the new pixel size value.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface OthPixelSizeListener extends EventListener {
    void evtOthPixelSize(OthPixelSizeEvent e);
}
