/*
 * Finds the running program's LaserAutoFocusButton, the power spinner in its drop-down menu, and
 * its arrow button. It opens the drop-down, sets 42, closes the menu, and presses the main part.
 * It then waits for the finish-laser-autofocus event and checks the power the instrument was told
 * to use. Reopening the drop-down afterwards must still show 42.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Container;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tool bar's laser autofocus button in the running program measures with the power chosen in
 * its drop-down, not the protocol's, and the drop-down keeps that power afterwards.
 */
public class LaserAutoFocusButtonTest
{
	@Test
	public void laserAutofocusUsesThePowerOfTheDropDown() throws Exception
	{
		final Container window = RunningProgram.window().getContentPane();
		final LaserAutoFocusButton button = ProgramDriver.find(window, LaserAutoFocusButton.class, null);
		assertNotNull(button);
		final JSpinner power = ProgramDriver.find(button.getMenu(), JSpinner.class, null);
		// The first JButton inside the split button is taken as its drop-down arrow.
		final JButton arrow = ProgramDriver.find(button, JButton.class, null);
		// A latch of one is released by the first finish event. await returns false after 30
		// seconds, which fails the test.
		final CountDownLatch focused = new CountDownLatch(1);
		EventNotifier.addImgAcquisitionEventListener(e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_FINISH_LASER_AUTO_FOCUS)
				focused.countDown();
		});
		// the new protocol's Autofocus card says 10%: 42% chosen in the drop-down, then the button
		SwingUtilities.invokeAndWait(() -> {
			arrow.doClick();
			power.setValue(Double.valueOf(42));
			// The menu is closed before the main part is pressed.
			button.getMenu().setVisible(false);
			button.getMainButton().doClick();
		});
		assertTrue(focused.await(30, TimeUnit.SECONDS));
		// The drop-down holds a percentage and the instrument a fraction, so 42 becomes 0.42.
		assertEquals("power the instrument measured with", 0.42, ScanManager.getSharedInstance().getICCommands().getLaserAutoFocusPower(), 1e-6);
		SwingUtilities.invokeAndWait(() -> arrow.doClick());
		// The arrow opens the drop-down again, and the spinner must still hold 42 within 0.01.
		assertEquals("drop-down reopened", 42, ((Number) power.getValue()).doubleValue(), 0.01);
	}
}
