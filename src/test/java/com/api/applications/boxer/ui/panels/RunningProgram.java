/*
 * Starts the program at most once per test JVM and gives every caller the same shared window, so
 * all tests that use it share one program and one current protocol.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import javax.swing.SwingUtilities;

/**
 * The main program, started once in this test JVM as its main does, in the temporary home whose
 * site settings name the instrument stand-in's port.
 */
public final class RunningProgram
{
	private RunningProgram()
	{
	}

	public static synchronized BoxerAppWindow window() throws Exception
	{
		// Start-up runs under the class lock, so two tests calling at once cannot both start the
		// program.
		if (!BoxerAppWindow.isReady())
		{
			TemporaryHome.use();
			new CellDive(new String[0]);
			// the window's layout settles in events it posts after it is shown
			for (int i = 0; i < 10; i++)
				SwingUtilities.invokeAndWait(() -> { });
		}
		return BoxerAppWindow.getSharedInstance();
	}
}
