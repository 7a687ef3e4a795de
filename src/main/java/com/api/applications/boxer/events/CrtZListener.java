/*
 * Receives CrtZEvent notifications through a single evtCrtZ callback method.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface CrtZListener extends EventListener
{
	void evtCrtZ(CrtZEvent evt);
}
