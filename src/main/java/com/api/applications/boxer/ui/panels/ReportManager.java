/*
 * Keeps one Report Generator dialog for the application: the first getSharedInstance call builds
 * it with an INVESTIGATOR ReportPanel, and later calls return the same dialog.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import javax.swing.JDialog;

/**
 * The Report Generator window of the main window: a report panel for writing reports on any image
 * stacks and making report types. One is made for the main window and shown again on each request.
 */
@SuppressWarnings("serial")
public class ReportManager extends JDialog
{
	private static ReportManager s_Instance = null;

	/**
	 * mainFrame is used only on the first call; later calls return the existing dialog whatever
	 * frame they pass.
	 */
	public static synchronized ReportManager getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new ReportManager(mainFrame);
		}
		return s_Instance;
	}

	private ReportManager(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Report Generator");
		// Closing only hides the dialog, so the shared instance, its chosen stacks and results
		// stay usable.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		ReportPanel panel = new ReportPanel(ReportPanel.ReportPanelUsage.INVESTIGATOR);
		getContentPane().add(panel);
		// the report types are listed before pack, as the Report Generator program does
		panel.buildReportList();
		pack();
	}
}
