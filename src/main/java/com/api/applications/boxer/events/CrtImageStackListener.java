/*
 * Receives CrtImageStackEvent notifications through a single evtCrtImageStack callback method.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface CrtImageStackListener extends EventListener
{
	void evtCrtImageStack(CrtImageStackEvent evt);
}
