/*
 * Shows the preferences dialog returned by BoxerPreferencesDialog.getSharedInstance for the main
 * window each time the action fires.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.dialogs.BoxerPreferencesDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * File/Preferences: shows the preferences dialog.
 */
public class OpenPreferenceDialogAction extends AbstractAction
{
	/**
	 * Set only by the constructor and passed unchanged to the dialog lookup.
	 */
	private BoxerAppWindow m_MainFrame = null;

	public OpenPreferenceDialogAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		BoxerPreferencesDialog.getSharedInstance( m_MainFrame ).setVisible( true );
	}
}
