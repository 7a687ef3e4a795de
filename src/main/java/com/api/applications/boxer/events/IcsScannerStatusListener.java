package com.api.applications.boxer.events;

import java.util.EventListener;

/**
 * The IcsScannerStatusListener interface should be implemented by listeners wishing to be
 * notified of a status change of the scanner (camera position, filters, binning, exposure, ...).
 * <p>
 * A Listener is registered to EventNotifier via EventNotifier.addIcsScannerStatusEventListener().
 */
public interface IcsScannerStatusListener extends EventListener {
	/**
	 * Called when the scanner status changed.
	 * @param anEvent IcsScannerStatusEvent.
	 */
	public void evtIcsScannerStatus(IcsScannerStatusEvent anEvent);
}
