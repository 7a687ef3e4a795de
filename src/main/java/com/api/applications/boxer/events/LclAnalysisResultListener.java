/*
 * Callback that receives each LclAnalysisResultEvent; it is marked as an EventListener.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface LclAnalysisResultListener extends EventListener
{
    public void evtLclAnalysisResult(LclAnalysisResultEvent evt);
}
