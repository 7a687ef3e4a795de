/*
 * Gives tests a real, displayed ViewerImagePanel. use builds the panel and lays it out at 400 x
 * 300 in a visible frame on the event thread. It then runs the caller's code there and disposes
 * the frame afterwards, even when that code fails.
 */
package com.api.applications.boxer.ui.imageviewers;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** A viewer panel of 400 x 300 without scroll bars, shown in a frame while a test uses it. */
public final class ShownViewer
{
	/**
	 * Code a test runs against the shown panel. use wraps any exception in an AssertionError,
	 * which invokeAndWait reports back so that the test fails.
	 */
	public interface Use
	{
		void run(ViewerImagePanel panel) throws Exception;
	}

	private ShownViewer()
	{
	}

	/** Runs the use on the event thread, then closes the frame. */
	public static void use(Use use) throws Exception
	{
		final ViewerImagePanel panel = new ViewerImagePanel(null, null, null, null, 64, 64);
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// Hiding the scroll bars leaves the whole preferred size to the canvas, and the tests'
			// zoom and pixel arithmetic rely on a 400 x 300 canvas.
			panel.setScrollbarsVisible(false);
			panel.setPreferredSize(new Dimension(400, 300));
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					use.run(panel);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			// Kept in finally so a failing use still closes the window.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
