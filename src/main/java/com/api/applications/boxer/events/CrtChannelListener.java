/*
 * Receives CrtChannelEvent notifications through a single evtCrtChannel callback method.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface CrtChannelListener extends EventListener
{
	void evtCrtChannel(CrtChannelEvent evt);
}
