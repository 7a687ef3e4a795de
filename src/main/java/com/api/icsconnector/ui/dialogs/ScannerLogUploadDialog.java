package com.api.icsconnector.ui.dialogs;

import com.api.icsconnector.ui.panels.ScanLogPanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Fetches the log of the instrument control server from the instrument and shows it.
 */
public class ScannerLogUploadDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	public ScannerLogUploadDialog(Frame owner, String hostName)
	{
		super(owner, "Instrument log", false);
		ScanLogPanel panel = new ScanLogPanel(hostName, "ICS Log", "showlog");
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		setSize(800, 600);
		setLocationRelativeTo(owner);
		panel.refresh();
	}
}
