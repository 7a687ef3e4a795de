/*
 * Callback that receives each LclObjectiveWheelEvent through evtLclObjectWheel.
 */
package com.api.applications.boxer.events;

public interface LclObjectiveWheelListener
{
    public void evtLclObjectWheel(LclObjectiveWheelEvent evt);
}
