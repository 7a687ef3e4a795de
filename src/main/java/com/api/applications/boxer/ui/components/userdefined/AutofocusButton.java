/*
 * A button that runs autofocus for the current protocol. The click runs checks on the event
 * thread: a protocol must exist, the stage must be scannable, and some autofocus must be enabled.
 * It then sets a status and a wait cursor and starts a SwingWorker. doInBackground runs laser and
 * then software autofocus through ScanManager and records any failure reason. done runs on the
 * event thread, restores the cursor and reports the outcome.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.result.ActionResult;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingWorker;

/**
 * Runs the autofocus that the current protocol has enabled, in the background: laser autofocus
 * first where the instrument has it, then software autofocus.
 */
public class AutofocusButton
	extends JButton
{
	public AutofocusButton()
	{
		super(SimpleImageIcon.loadImageIcon("/images/r_autofocus.png"));
		setToolTipText("Autofocus with the autofocus settings of the current protocol.");
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_runAutofocus();
			}
		});
	}

	/** The scanner is busy: the button cannot be pressed. */
	public void setScannerBusy()
	{
		setEnabled(false);
	}

	/** The scanner is free again: the button can be pressed. */
	public void setScannerAvailable()
	{
		setEnabled(true);
	}

	private void _runAutofocus()
	{
		final BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// With no current protocol the click does nothing and shows no message.
		if (protocol == null) {
			return;
		}
		if (!ICScanner.getSharedInstance().isStageInScannableArea()) {
			mainFrame.displayErrorMessage("Cannot run autofocus", "The plate is not within the scannable area");
			return;
		}
		// Laser autofocus needs both the application's laser support and the protocol's laser
		// setting being enabled.
		final boolean laser = BaseApplication.getInstance().hasLaserAF()
			&& protocol.getLaserAutoFocus() != null && protocol.getLaserAutoFocus().isEnabled();
		final boolean software = protocol.getSoftwareAutofocus() != null && protocol.getSoftwareAutofocus().isEnabled();
		if (!laser && !software) {
			mainFrame.displayStatus("No autofocus is enabled in the current protocol.");
			return;
		}

		mainFrame.displayStatus("Performing autofocus...");
		// The cursor set here is restored in done, which runs whether the work succeeds or throws.
		mainFrame.setCurrentCursor(Cursors.WAIT_CURSOR);
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
		{
			// Written on the worker thread and read in done, which SwingWorker runs after
			// doInBackground has finished.
			private String m_Failure = null;

			@Override
			protected Void doInBackground() throws Exception
			{
				Thread.currentThread().setName("AFThread");
				ScanManager scanManager = ScanManager.getSharedInstance();
				ActionResult result = null;
				if (laser) {
					result = scanManager.performLaserAutoFocus(protocol);
				}
				// Software autofocus runs when laser autofocus was skipped or succeeded; a laser
				// failure stops it from running.
				if (software && (result == null || result.isSuccessful())) {
					result = scanManager.performSoftwareAutoFocus(protocol, false);
				}
				// Only the last result run is checked, so a software failure is the one reported
				// when both run.
				if (result != null && !result.isSuccessful()) {
					m_Failure = result.getFailedReason();
					Debug.warn(this, "Autofocus Problem: " + m_Failure);
				}
				return null;
			}

			@Override
			protected void done()
			{
				mainFrame.resetCurrentCursor();
				try {
					get();
				} catch (Exception ex) {
					// If doInBackground threw, get rethrows it wrapped, and that message replaces
					// any recorded reason.
					m_Failure = ex.getMessage();
				}
				if (m_Failure != null) {
					mainFrame.displayStatus("Autofocus Problem: " + m_Failure);
					mainFrame.displayErrorMessage("Autofocus Problem", m_Failure);
				} else {
					mainFrame.displayStatus("Autofocus complete.");
				}
			}
		};
		worker.execute();
	}
}
