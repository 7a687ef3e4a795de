package com.api.applications.boxer.events;

import java.util.EventListener;

/**
 * The IcsScannerFaultListener interface should be implemented by listeners wishing to
 * be notified of a fault code sent by the IcsServer.
 * <p>
 * A Listener is registered to EventNotifier via EventNotifier.addIcsScannerFaultEventListener()
 *<p>
 *To send scanner fault events to all registered listeners whenever this event happens, 
 *   the event notifier should call the evtIcsScannerFault() method of listeners. 
 **/
public interface IcsScannerFaultListener extends EventListener {
	/**
	 * Called when a fault code is received.
	 * @param anEvent IcsScannerFaultEvent. 
	 */
	public void evtIcsScannerFault(IcsScannerFaultEvent anEvent);
}
