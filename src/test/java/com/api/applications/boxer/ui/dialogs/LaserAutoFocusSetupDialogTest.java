/*
 * Fills the shared laser autofocus dialog's text fields and checks that apply refuses two bad
 * inputs and shows a message saying why. The fields are found in component order, and the test
 * relies on there being six, with Start Z first, the auto-lock peak fourth and the expected peak
 * count fifth. apply shows its message while running on the event thread, so a Swing Timer closes
 * that message and captures its text while invokeAndWait waits for apply to return.
 */
package com.api.applications.boxer.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/** The laser autofocus parameters are applied only when every field holds a usable value. */
public class LaserAutoFocusSetupDialogTest
{
	@Test
	public void emptyRequiredFieldAndPeakOutsideTheExpectedPeaksAreRefused() throws Exception
	{
		final LaserAutoFocusSetupDialog dialog = LaserAutoFocusSetupDialog.getSharedInstance(null);
		List<JTextField> fields = new ArrayList<JTextField>();
		_collect(dialog.getContentPane(), fields);
		// Guards the index positions used below.
		assertEquals(6, fields.size());
		for (JTextField field : fields)
		{
			field.setText("1");
		}
		// Whitespace alone must count as an empty field.
		fields.get(0).setText("  ");
		assertEquals("Start Z is required.", _applyAndReadRefusal(dialog));

		fields.get(0).setText("100");
		fields.get(3).setText("2"); // peak used for auto-lock
		fields.get(4).setText("2"); // expected number of peaks: peaks 0 and 1 only
		// Peak 2 with two expected peaks (0 and 1) is out of range, so the refusal must name the
		// auto-lock peak.
		assertTrue(_applyAndReadRefusal(dialog).startsWith("The peak used for auto-lock must be one of the expected peaks"));
	}

	/** Runs apply on the event thread, closes the message it shows and returns that message. */
	private static String _applyAndReadRefusal(final LaserAutoFocusSetupDialog dialog) throws Exception
	{
		final AtomicReference<String> message = new AtomicReference<String>();
		final AtomicBoolean applied = new AtomicBoolean(true);
		// Fires every 100 ms on the event thread. A modal message box pumps events in its own
		// loop, so the timer still fires while apply waits on the box, and it can dispose the box.
		final Timer closer = new Timer(100, null);
		closer.addActionListener(e -> {
			for (Window window : Window.getWindows())
			{
				// Skips the setup dialog itself; any other showing dialog that holds a JOptionPane
				// is taken as the refusal.
				if (window instanceof JDialog && window.isShowing() && window != dialog)
				{
					JOptionPane pane = _find(((JDialog) window).getContentPane());
					if (pane != null)
					{
						message.set(String.valueOf(pane.getMessage()));
						window.dispose();
						closer.stop();
					}
				}
			}
		});
		closer.start();
		SwingUtilities.invokeAndWait(() -> applied.set(dialog.apply()));
		// Stopped again in case no box appeared, so no timer keeps firing after apply returns.
		closer.stop();
		// applied starts true, so a refusal has to set it false for this to pass.
		assertFalse(applied.get());
		assertNotNull(message.get());
		return message.get();
	}

	/**
	 * Depth-first collection in component order; the walk does not look inside a JTextField.
	 */
	private static void _collect(Container container, List<JTextField> fields)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof JTextField)
				fields.add((JTextField) c);
			else if (c instanceof Container)
				_collect((Container) c, fields);
		}
	}

	/**
	 * Returns the first JOptionPane in depth-first order, or null when there is none.
	 */
	private static JOptionPane _find(Container container)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof JOptionPane)
				return (JOptionPane) c;
			if (c instanceof Container && _find((Container) c) != null)
				return _find((Container) c);
		}
		return null;
	}
}
