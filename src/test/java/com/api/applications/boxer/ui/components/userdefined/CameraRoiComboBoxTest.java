/*
 * Drives the running program's window. It finds the Image Size box and the Acquire button, clicks
 * Acquire, and waits for the snapshot-finished event. It then checks that the scanner image is
 * 1024 wide, selects the box's third entry, acquires again, and expects a 512 x 512 image. Each
 * acquisition is awaited separately, so the size check reads the image from that acquisition.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Container;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Image Size chosen on the Channel Settings card is the size of the next image that Acquire
 * takes, also after an image taken at the size chosen before.
 */
public class CameraRoiComboBoxTest
{
	@Test
	public void acquireTakesTheImageSizeChosen() throws Exception
	{
		final Container window = RunningProgram.window().getContentPane();
		final CameraRoiComboBox size = ProgramDriver.find(window, CameraRoiComboBox.class, null);
		final AbstractButton acquire = ProgramDriver.find(window, AbstractButton.class, "Acquire");
		// The listener releases one permit per finished snapshot, and each tryAcquire takes one.
		// The second wait therefore counts only the second acquisition, and a wait longer than 30
		// seconds returns false and fails the test.
		final Semaphore acquired = new Semaphore(0);
		EventNotifier.addImgAcquisitionEventListener(e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_SNAP_SHOT_FINISHED)
				acquired.release();
		});
		SwingUtilities.invokeAndWait(() -> acquire.doClick());
		assertTrue(acquired.tryAcquire(30, TimeUnit.SECONDS));
		// The first image is taken before any size has been chosen in the box.
		assertEquals("full size", 1024, ScanManager.getSharedInstance().getScannerImage().getImageWidth());
		SwingUtilities.invokeAndWait(() -> {
			// Selecting and clicking in one event-thread task makes the click see the new
			// selection; the entry at index 2 is checked below to read "512 x 512".
			size.setSelectedItem(size.getItemAt(2));
			acquire.doClick();
		});
		assertTrue(acquired.tryAcquire(30, TimeUnit.SECONDS));
		assertEquals("image size chosen", "512 x 512", String.valueOf(size.getSelectedItem()));
		assertEquals("width after 512 x 512", 512, ScanManager.getSharedInstance().getScannerImage().getImageWidth());
		assertEquals("height after 512 x 512", 512, ScanManager.getSharedInstance().getScannerImage().getImageHeight());
	}
}
