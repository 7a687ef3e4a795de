/*
 * Declares the callbacks a listener receives when analyses or active analyses are added or
 * removed, and when all analyses are reset.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface AnalysisListener extends EventListener
{
	void evtAnalysisAdded            (AnalysisEvent evt);
	void evtAnalysisRemoved          (AnalysisEvent evt);
	void evtActiveAnalysisAdded      (AnalysisEvent evt);
	void evtActiveAnalysisRemoved    (AnalysisEvent evt);
	void evtAnalysesReset            (AnalysisEvent evt);
}
