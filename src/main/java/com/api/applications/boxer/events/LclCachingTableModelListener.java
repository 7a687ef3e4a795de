/*
 * Callback that receives each LclCachingTableModelEvent.
 */
package com.api.applications.boxer.events;

public interface LclCachingTableModelListener
{
    public void evtLclCachingTableModel(LclCachingTableModelEvent evt);
}
