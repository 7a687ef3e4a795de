/*
 * Receives CrtZStepEvent notifications through a single evtCrtZStep callback method.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface CrtZStepListener extends EventListener
{
	void evtCrtZStep(CrtZStepEvent evt);
}
