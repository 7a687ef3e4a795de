/*
 * Opens the clean-lens internal frame of the main window, after first running a new-protocol
 * action on that same window.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DisplayCleanLensInternalFrameAction extends AbstractAction
{
	private BoxerAppWindow m_MainFrame = null;

	public DisplayCleanLensInternalFrameAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}
	
	@Override
	public void actionPerformed( ActionEvent event )
	{
		// The new-protocol action is called directly and given null in place of an event; it
		// finishes before the frame opens.
		new NewProtocolFileAction( m_MainFrame ).actionPerformed(null);
		m_MainFrame.getCleanLensInternalFrame().open();
	}
}
