/*
 * Opens the chromatic registration wizard of the main window supplied at construction each time
 * the action fires.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DisplayChromaticRegistrationWizardAction extends AbstractAction
{
	private BoxerAppWindow m_MainFrame = null;

	public DisplayChromaticRegistrationWizardAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}
	
	@Override
	public void actionPerformed( ActionEvent event )
	{
		m_MainFrame.getChromaticRegistrationWizard().open();
	}
}
