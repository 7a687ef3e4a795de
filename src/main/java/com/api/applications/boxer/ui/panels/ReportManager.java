package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The Report Generator window of the main window: a report panel for writing reports on any image
 * stacks and making report types. It also writes the reports a protocol asks for when its scan
 * finishes: each report type checked in the protocol's output settings is written, in the
 * background, beside the acquired image stack.
 */
@SuppressWarnings("serial")
public class ReportManager extends JDialog implements ImgAcquisitionListener
{
	private static ReportManager s_Instance = null;

	private final BoxerAppWindow m_MainFrame;

	public static synchronized ReportManager getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new ReportManager(mainFrame);
			EventNotifier.addImgAcquisitionEventListener(s_Instance);
		}
		return s_Instance;
	}

	private ReportManager(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Report Generator");
		m_MainFrame = mainFrame;
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().add(new ReportPanel(ReportPanel.ReportPanelUsage.INVESTIGATOR));
		pack();
	}

	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent event)
	{
		if (event.getEventID() != ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED)
			return;
		ImageStack stack = ImageStackConfig.getAcquiredImageStack();
		if (stack != null)
			writeReports(stack);
	}

	/**
	 * Writes, on a thread of its own, every report checked in the stack's protocol beside the
	 * stack's description file.
	 */
	public void writeReports(ImageStack stack)
	{
		AcquisitionProtocol protocol = stack.getProtocol();
		final File xdce = stack.getFile();
		if (protocol == null || protocol.getOutput() == null || protocol.getOutput().getReports() == null || xdce == null)
			return;
		final List<ReportPathWrapper> reports = new ArrayList<ReportPathWrapper>();
		for (ReportPathWrapper report : protocol.getOutput().getReports())
		{
			if (report.isSelected() && report.getPath() != null)
				reports.add(report);
		}
		if (reports.isEmpty())
			return;
		Thread writer = new Thread(() -> {
			int written = 0;
			for (ReportPathWrapper report : reports)
			{
				try
				{
					ReportPanel.writeReport(xdce, report.getPath(), null);
					written++;
				}
				catch (Exception e)
				{
					Debug.warn(ReportManager.this, "The report " + report.getName() + " could not be written for " + xdce, e);
				}
			}
			final String status = written + " of " + reports.size() + " reports written for " + xdce.getName();
			SwingUtilities.invokeLater(() -> {
				if (m_MainFrame != null)
					m_MainFrame.displayStatus(status);
			});
		}, "ReportWriter");
		writer.setDaemon(true);
		writer.start();
	}
}
