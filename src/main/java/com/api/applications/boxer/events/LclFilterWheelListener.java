/*
 * Callback that receives each LclFilterWheelEvent.
 */
package com.api.applications.boxer.events;

public interface LclFilterWheelListener
{
    public void evtLclFilterWheel(LclFilterWheelEvent evt);
}
