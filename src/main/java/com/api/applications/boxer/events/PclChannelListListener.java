/*
 * Callback contract notified with a protocol's channel list.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclChannelListListener extends EventListener {
    void evtPclChannelList(PclChannelListEvent data);
}
