/*
 * Callback that receives each LclLAFEvent.
 */
package com.api.applications.boxer.events;

public interface LclLAFListener
{
    public void evtLclLAF(LclLAFEvent evt);
}
