/*
 * Listener whose one callback, evtPclLockState, receives PclLockStateEvent objects with a lock
 * Reason.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclLockStateListener extends EventListener
{
    void evtPclLockState(PclLockStateEvent evt);
}
