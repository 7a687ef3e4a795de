package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Window;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The liquid handling panel of the running program's tool bar: Sanitize flushes the wash bottle
 * tubing, then asks whether to air dry it, in a dialog shown on the event dispatch thread.
 */
public class LiquidHandlingPanelTest
{
	@Test
	public void sanitizeAsksItsQuestionOnTheEventDispatchThread() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final AbstractButton[] sanitize = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
			{
				LiquidHandlingPanel panel = (w instanceof JDialog) ? ProgramDriver.find(((JDialog) w).getContentPane(), LiquidHandlingPanel.class, null) : null;
				if (panel != null)
				{
					panel.setScannerAvailable();
					sanitize[0] = ProgramDriver.find(panel, AbstractButton.class, "Sanitize");
				}
			}
			sanitize[0].doClick();
		});
		JOptionPane question = null;
		for (int i = 0; i < 300 && question == null; i++)
		{
			Thread.sleep(100);
			question = _shownQuestion("Confirmation");
		}
		assertNotNull("the air dry question, after " + ProgramDriver.dialogs(), question);
		// the thread that shows the question waits in it until it is answered
		boolean asked = false;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement frame : thread.getValue())
			{
				if (frame.getClassName().equals(JOptionPane.class.getName()) && frame.getMethodName().equals("showConfirmDialog"))
				{
					asked = true;
					assertTrue("asked on " + thread.getKey().getName(), thread.getKey().getName().startsWith("AWT-EventQueue"));
				}
			}
		}
		assertTrue(asked);
		final JOptionPane answered = question;
		SwingUtilities.invokeAndWait(() -> answered.setValue(Integer.valueOf(JOptionPane.NO_OPTION)));
		for (int i = 0; i < 300 && !sanitize[0].isEnabled(); i++)
			Thread.sleep(100);
		assertTrue("panel available again", sanitize[0].isEnabled());
	}

	/** The message of the shown dialog of the title. */
	private static JOptionPane _shownQuestion(String title)
	{
		for (Window w : Window.getWindows())
		{
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return ProgramDriver.find(((JDialog) w).getContentPane(), JOptionPane.class, null);
		}
		return null;
	}
}
