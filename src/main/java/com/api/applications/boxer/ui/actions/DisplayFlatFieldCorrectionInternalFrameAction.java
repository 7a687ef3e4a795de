/*
 * A Swing action that, when fired, opens the flat-field correction internal frame of the main
 * window given at construction; it keeps no other state, and a null window would fail on first
 * use.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DisplayFlatFieldCorrectionInternalFrameAction extends AbstractAction
{
	private BoxerAppWindow m_MainFrame = null;

	public DisplayFlatFieldCorrectionInternalFrameAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		// Opens the flat-field correction tool held by the frame that was passed in at construction.
		m_MainFrame.getFlatFieldCorrectionInternalFrame().open();
	}
}
