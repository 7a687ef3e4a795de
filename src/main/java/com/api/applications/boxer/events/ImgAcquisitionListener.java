package com.api.applications.boxer.events;

import java.util.EventListener;

/**
 * The ImgAcquisitionListener interface should be implemented by listeners wishing to be notified
 * of the image acquisition events of a scan (scan started, new well, image received, finished,
 * ...).
 * <p>
 * A Listener is registered to EventNotifier via EventNotifier.addImgAcquisitionEventListener().
 */
public interface ImgAcquisitionListener extends EventListener {
	/**
	 * Called for each image acquisition event; the event ID tells which fields are filled.
	 * @param anEvent ImgAcquisitionEvent.
	 */
	public void evtImgAcqusition(ImgAcquisitionEvent anEvent);
}
