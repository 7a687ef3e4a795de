/*
 * Callback that receives each LclImageLayoutEvent.
 */
package com.api.applications.boxer.events;

public interface LclImageLayoutListener
{
    public void evtLclImageLayout(LclImageLayoutEvent evt);
}
