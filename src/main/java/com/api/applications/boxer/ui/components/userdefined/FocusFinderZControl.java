/*
 * Runs a focus sweep. The button handler reads the range and step count, sweepPositions builds
 * grid-snapped Z values centred on the camera's Z, and a SwingWorker moves and takes a snapshot at
 * each position, scores its sharpness, and ends on the best Z. The static s_Running flag is shared
 * by all instances, so only one sweep runs at a time, and the same button turns into a stop
 * request through m_StopRequested. The lock is taken in the worker thread and released in its
 * finally block after the move to the best Z.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Z control of the focus finder: a sweep that takes a snapshot, with the scanner's current
 * filters and exposure, at evenly spaced Z positions over a range centred on the current Z, and
 * then moves to the sharpest of them. The sweep can be stopped between snapshots. While any sweep
 * runs, it holds ConcurrencyManager.s_FocusFinderLock, isRunning is true, and the plate view
 * leaves the sweep's images out of its thumbnails.
 */
public class FocusFinderZControl
	extends JPanel
{
	/** How the control is laid out. */
	public enum Orientation
	{
		HORIZONTAL,
		VERTICAL
	}

	/**
	 * Shared by every instance. It is set in sweep and cleared in done, and it is volatile so that
	 * reads from other threads see the latest value.
	 */
	private static volatile boolean s_Running = false;

	/**
	 * Range in micrometres: default 100, from 10 to 1000, in steps of 10.
	 */
	private final JSpinner m_RangeSpinner = new JSpinner(new SpinnerNumberModel(100.0, 10.0, 1000.0, 10.0));
	/**
	 * Steps from 3 to 51, default 11, in increments of 2. The spinner arrows therefore keep the
	 * count odd, and with an odd count the centre Z is one of the positions.
	 */
	private final JSpinner m_StepsSpinner = new JSpinner(new SpinnerNumberModel(11, 3, 51, 2));
	private final JButton m_SweepButton = new JButton("Sweep");
	/**
	 * The worker checks this before each snapshot. It is volatile because the event thread sets it
	 * while the worker reads it.
	 */
	private volatile boolean m_StopRequested = false;

	/**
	 * True while a focus finder sweep takes its snapshots.
	 */
	public static boolean isRunning()
	{
		return s_Running;
	}

	public FocusFinderZControl(Orientation orientation)
	{
		setLayout(new BoxLayout(this, orientation == Orientation.VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		add(new JLabel("Range (\u00b5m):"));
		add(m_RangeSpinner);
		add(new JLabel("Steps:"));
		add(m_StepsSpinner);
		add(m_SweepButton);
		m_SweepButton.setToolTipText("Take snapshots over the Z range around the current Z position.");
		// narrow enough for the column beside the image viewer
		((JSpinner.DefaultEditor) m_RangeSpinner.getEditor()).getTextField().setColumns(3);
		m_SweepButton.setMargin(new Insets(2, 4, 2, 4));
		m_SweepButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The flag belongs to this instance and is polled only by a worker that this
				// instance started.
				if (s_Running) {
					m_StopRequested = true;
				} else {
					sweep(((Number) m_RangeSpinner.getValue()).doubleValue(), ((Number) m_StepsSpinner.getValue()).intValue());
				}
			}
		});
	}

	/**
	 * The Z positions of a sweep over the range centred on the given Z, first to last, each on the
	 * focus Z grid of the focus searches.
	 */
	public static double[] sweepPositions(double centerZ, double range, int steps)
	{
		double[] positions = new double[steps];
		// The step is range / (steps - 1). For example, range 100 with 11 steps gives a step of 10
		// and positions from centre-50 to centre+50, with the centre at i = 5. One step gives the
		// single position centre - range/2, and 0 steps gives an empty array.
		double step = (steps > 1) ? range / (steps - 1) : 0.0;
		for (int i = 0; i < steps; i++) {
			// Each position is computed from the centre before snapping, so rounding to the grid
			// never accumulates from one position to the next.
			positions[i] = ScanManager.onFocusZGrid(centerZ - range / 2.0 + i * step);
		}
		return positions;
	}

	/**
	 * Runs a sweep in the background; nothing happens while another one runs or without a
	 * current protocol.
	 */
	public void sweep(double range, int steps)
	{
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Returns silently rather than queueing the request. The protocol supplies the ROI and
		// binning for every snapshot.
		if (s_Running || protocol == null) {
			return;
		}
		final ICScanner scanner = ICScanner.getSharedInstance();
		// The starting Z is both the centre of the sweep and the end position if no snapshot
		// succeeds.
		final double startZ = scanner.getCamera().getCameraPositionZ_cc();
		final double[] positions = sweepPositions(startZ, range, steps);
		// Set on the calling thread before the worker starts, so a second press becomes a stop
		// request instead of a second sweep.
		s_Running = true;
		m_StopRequested = false;
		m_SweepButton.setText("Stop");
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				// The filters and exposure are read once, when the worker starts, and stay fixed
				// for the whole sweep.
				ChannelSetupInfo channel = new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(),
					scanner.getCurrentExcitationFilter().getFilterName(), scanner.getCamera().getExposure_sec());
				ICSController controller = ICSController.getSharedInstance();
				double bestZ = startZ;
				// The first snapshot that scores above -1 becomes the best. Because the comparison
				// is strict, a tie keeps the earlier Z.
				double best = -1;
				// Taken in the worker thread before any move, and released on the same thread in
				// the finally block.
				ConcurrencyManager.s_FocusFinderLock.lock("FocusFinderZControl");
				try {
					for (double z : positions) {
						if (m_StopRequested) {
							break;
						}
						// A failed snapshot ends the sweep early. The positions already scored
						// still decide the final Z.
						if (!controller.moveToZTakeSnapshot(z, scanner.getSlide(), channel,
							protocol.getCamera().getRoiValue(), protocol.getCamera().getBinningValue())) {
							Debug.warn(FocusFinderZControl.this, "Focus finder snapshot failed at Z " + z);
							break;
						}
						// Scores the scanner's current image right after the snapshot at this Z.
						double sharpness = ScanManager.getSharpness(ScanManager.getSharedInstance().getScannerImage());
						if (sharpness > best) {
							best = sharpness;
							bestZ = z;
						}
					}
				} finally {
					// Runs after a stop, a failure or an exception as well. The stage ends at the
					// best Z scored so far, or at the start Z, and the lock is released after this
					// move.
					controller.moveToZ(bestZ);
					ConcurrencyManager.s_FocusFinderLock.unlock("FocusFinderZControl");
				}
				return null;
			}

			@Override
			protected void done()
			{
				// Runs on the event thread after doInBackground returns or throws. This resets the
				// shared flag and the button label, so a later sweep can start.
				s_Running = false;
				m_SweepButton.setText("Sweep");
			}
		}.execute();
	}
}
