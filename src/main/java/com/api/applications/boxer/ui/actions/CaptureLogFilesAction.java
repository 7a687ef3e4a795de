/*
 * Opens a log-capture dialog when the action fires; the dialog is built once, with the given frame
 * as parent, and reused on every use.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.CaptureLogFilesDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CaptureLogFilesAction extends AbstractAction
{
	private static final long serialVersionUID = -6894737733466304338L;

	// data members
	//
	private	CaptureLogFilesDialog m_CaptureLogFilesDlg = null;


	public CaptureLogFilesAction(BoxerAppWindow parentFrame) {
		super();

		// Built eagerly, so the dialog exists before the action first fires.
		m_CaptureLogFilesDlg = new CaptureLogFilesDialog(parentFrame);
	}	// end CaptureLogFilesAction()


	public void actionPerformed(ActionEvent e) {
		m_CaptureLogFilesDlg.setVisible(true);
	}	// end actionPerformed()

	/**
	 * Returns the same dialog the action shows.
	 */
	public	CaptureLogFilesDialog	getDialog() {
		return m_CaptureLogFilesDlg;
	}	// end getDialog()
}	// end class CaptureLogFilesAction
