/*
 * Callback that receives each LclPolychroicWheelEvent.
 */
package com.api.applications.boxer.events;

public interface LclPolychroicWheelListener
{
    public void evtLclPolychroicWheel(LclPolychroicWheelEvent evt);
}
