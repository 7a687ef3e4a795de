/*
 * Callback that receives each LclSAFEvent.
 */
package com.api.applications.boxer.events;

public interface LclSAFListener
{
    public void evtLclSAF(LclSAFEvent evt);
}
