/*
 * Swing action for File/Exit that hands the whole close to BoxerAppWindow.closeApplication, so
 * exiting and closing the main window share one path; it holds only the window given at
 * construction.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * File/Exit: closes the application the same way as closing the main window, so the user is
 * asked about running scans, background jobs and unsaved protocol changes first.
 */
public class ExitApplicationAction extends AbstractAction
{
	private BoxerAppWindow m_MainFrame = null;

	public ExitApplicationAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		m_MainFrame.closeApplication();
	}
}
