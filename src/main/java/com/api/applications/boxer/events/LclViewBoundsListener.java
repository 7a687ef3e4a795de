/*
 * Callback that receives each LclViewBoundsEvent.
 */
package com.api.applications.boxer.events;

public interface LclViewBoundsListener
{
    public void evtLclViewBounds(LclViewBoundsEvent evt);
}
