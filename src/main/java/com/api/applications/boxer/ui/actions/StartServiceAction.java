/*
 * Switches the main window to service mode through displayServiceModeUI each time the action
 * fires.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Mode/Service: switches the main window to service mode, which opens the service console.
 */
public class StartServiceAction extends AbstractAction
{
	/**
	 * Set only by the constructor; a null window makes actionPerformed throw a
	 * NullPointerException.
	 */
	private BoxerAppWindow m_MainFrame = null;

	public StartServiceAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		m_MainFrame.displayServiceModeUI();
	}
}
