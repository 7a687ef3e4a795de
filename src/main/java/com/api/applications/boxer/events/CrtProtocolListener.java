/*
 * Receives CrtProtocolEvent notifications through a single evtCrtProtocol callback method.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface CrtProtocolListener extends EventListener
{
	void evtCrtProtocol(CrtProtocolEvent evt);
}
