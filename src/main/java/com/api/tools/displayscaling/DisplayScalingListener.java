/*
 * Callback that a DisplayScalingModel calls, on the thread that made the change, once for each
 * event it fires.
 */
package com.api.tools.displayscaling;

import java.util.EventListener;

/**
 * Listens to the changes of a DisplayScalingModel.
 */
public interface DisplayScalingListener extends EventListener
{
	public void handleDisplayScalingEvent(DisplayScalingEvent e);
}
