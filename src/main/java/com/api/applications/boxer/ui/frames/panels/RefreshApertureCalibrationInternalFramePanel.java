/*
 * Refreshes the aperture calibration of the lens and colour set by reset(), driving the instrument
 * through ICCommands from a SwingWorker so the event thread stays free. _calibrate reads the
 * coordinates stored under the GalvoKey, selects that galvo, sweeps X with Y fixed and then Y at
 * the best X, and once the sweeps begin always writes a coordinate pair back in a finally block.
 * Progress messages come from the worker thread and reach the label through _setProcessInfo. While
 * a run is under way m_Running is set and both Start and Close are disabled.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.GalvoKey;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.ScannerImage;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The steps of refreshing the aperture calibration of one objective lens and colour of a
 * confocal instrument. The instrument keeps the galvo coordinates of each lens and colour under
 * the key GalvoKey makes ("lens id.filter index"). The coordinates of the key are moved through a
 * range of positions about the calibrated ones, first along X and then along Y; at each position
 * an image of the calibration sample is taken with that galvo, and the position of the brightest
 * image becomes the new calibration (the calibrated position stays when no other is brighter).
 * The holder turns the galvo use back on and reads the coordinates again when the user closes the
 * panel with the Cancel (Close) button.
 */
public class RefreshApertureCalibrationInternalFramePanel extends JPanel
{
	/** The galvo positions tried on each side of the calibrated one, along each axis. */
	static final int SWEEP_STEPS = 5;
	/** The distance between two galvo positions of the sweep, in galvo units. */
	static final double SWEEP_STEP_SIZE = 1.0;

	/**
	 * Gives access to the ScanManager, used both to check the connection and to run the snapshots.
	 */
	private final BoxerAppWindow m_MainFrame;
	private final JEditorPane m_HtmlPane = new JEditorPane();
	private final JLabel m_ProcessInfo = new JLabel(" ");
	private final JButton m_StartButton = new JButton("Start");
	/**
	 * Labelled Close; the panel adds no listener to it.
	 */
	private final JButton m_CancelButton = new JButton("Close");
	/**
	 * The four fields below are replaced together by reset(); _calibrate reads m_LensId and
	 * m_WvIndex to build the GalvoKey.
	 */
	private String m_MagString;
	private String m_Color;
	private int m_LensId;
	private int m_WvIndex;
	/**
	 * True from _start until done(), and keeps Start disabled when the first step is shown
	 * meanwhile.
	 */
	private volatile boolean m_Running = false;

	public RefreshApertureCalibrationInternalFramePanel(BoxerAppWindow mainFrame, String magString, String color, int lensId, int wvIndex)
	{
		m_MainFrame = mainFrame;
		setLayout(new BorderLayout());

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(GuiUtil.etchedBorder);
		add(centerPanel, BorderLayout.CENTER);

		m_HtmlPane.setEditable(false);
		m_HtmlPane.setContentType("text/html");
		m_HtmlPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 2)));
		m_HtmlPane.setPreferredSize(new Dimension(420, 140));
		centerPanel.add(m_HtmlPane, BorderLayout.CENTER);

		m_ProcessInfo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		centerPanel.add(m_ProcessInfo, BorderLayout.SOUTH);

		m_StartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_start();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_StartButton);
		buttonPanel.add(m_CancelButton);
		add(buttonPanel, BorderLayout.SOUTH);

		// Shows the first step for the given lens and colour.
		reset(magString, color, lensId, wvIndex);
	}

	/**
	 * The holder attaches its close handling to this button; the panel attaches none.
	 */
	public JButton getCancelButton()
	{
		return m_CancelButton;
	}

	/**
	 * Sets the lens (its id and magnification text) and colour (its name and excitation filter
	 * index) to calibrate, and returns to the first step.
	 */
	public void reset(String magString, String color, int lensId, int wvIndex)
	{
		// Storing these while a run is under way would not affect it, since the key and channel
		// are read once at its start.
		m_MagString = magString;
		m_Color = color;
		m_LensId = lensId;
		m_WvIndex = wvIndex;
		_showFirstStep();
	}

	/**
	 * Shows the first step; the calibration can start while the instrument is connected and a lens
	 * is chosen.
	 */
	public void open()
	{
		_showFirstStep();
	}

	private void _showFirstStep()
	{
		// The lens and colour lines appear only when m_LensId is positive, the same test that
		// allows Start.
		m_HtmlPane.setText("<html><body><H2>Refresh Aperture Calibration</H2>"
				+ ((m_LensId > 0) ? ("Lens: " + m_MagString + "<BR>Colour: " + m_Color + "<BR><BR>") : "")
				+ "Load the calibration slide and focus on it, then click Start.</body></html>");
		setProcessInfoMessage(" ");
		// Start also needs the ScanManager to be on line at the moment this step is shown.
		m_StartButton.setEnabled(m_LensId > 0 && !m_Running && m_MainFrame.getScanManager().isOnLine());
		// Restores the button's label after whatever text a holder may have set.
		m_CancelButton.setText("Close");
	}

	public void setProcessInfoMessage(final String message)
	{
		_setProcessInfo(message, Color.black);
	}

	public void setProcessInfoErrorMessage(final String message)
	{
		_setProcessInfo(message, Color.red);
	}

	/**
	 * _calibrate and _sweep call this from the worker thread, so updates there are posted to the
	 * event thread; on the event thread they apply at once.
	 */
	private void _setProcessInfo(final String message, final Color color)
	{
		Runnable show = new Runnable() {
			public void run()
			{
				m_ProcessInfo.setForeground(color);
				// A null or empty message is shown as a space, so the label keeps its line height.
				m_ProcessInfo.setText((message == null || message.isEmpty()) ? " " : message);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			show.run();
		}
		else
		{
			SwingUtilities.invokeLater(show);
		}
	}

	private void _start()
	{
		// Both buttons are disabled so neither a second run nor a close can start mid-sweep;
		// done() enables them again.
		m_Running = true;
		m_StartButton.setEnabled(false);
		m_CancelButton.setEnabled(false);
		new SwingWorker<double[], Void>() {
			private Exception m_Failure = null;

			@Override
			protected double[] doInBackground() throws Exception
			{
				Thread.currentThread().setName("RefreshApertureCalibrationBThread");
				try
				{
					// Exceptions are kept in m_Failure and null is returned, so done() can report
					// the cause.
					return _calibrate();
				}
				catch (Exception ex)
				{
					m_Failure = ex;
					return null;
				}
			}

			@Override
			protected void done()
			{
				m_Running = false;
				m_CancelButton.setEnabled(true);
				m_StartButton.setEnabled(true);
				double[] result = null;
				try
				{
					// get() can still throw, for example when the worker was cancelled or
					// interrupted; that exception then becomes the failure.
					result = get();
				}
				catch (Exception ex)
				{
					m_Failure = ex;
				}
				// A null result without an exception is reported as "no result".
				if (m_Failure != null || result == null)
				{
					Debug.warn(RefreshApertureCalibrationInternalFramePanel.this, "Aperture calibration failed", m_Failure);
					setProcessInfoErrorMessage("The calibration failed: " + ((m_Failure != null) ? m_Failure.getMessage() : "no result"));
				}
				else
				{
					// Shows the new position to two decimals, for example X 10.00, Y 9.00.
					setProcessInfoMessage(String.format("The calibration was refreshed: X %.2f, Y %.2f.", result[0], result[1]));
				}
			}
		}.execute();
	}

	/**
	 * Runs the sweeps and stores the best position. Returns the new X and Y.
	 */
	private double[] _calibrate() throws Exception
	{
		ScanManager scanManager = m_MainFrame.getScanManager();
		ICCommands commands = scanManager.getICCommands();
		ChannelSetupInfo channel = _getChannel();
		// The key under which the instrument keeps this lens and colour's coordinates.
		String key = new GalvoKey(m_LensId, m_WvIndex).toString();

		setProcessInfoMessage("Reading the current calibration...");
		// Reads every stored coordinate pair and keeps only this key's.
		double[] calibrated = findCoordinates(commands.sendCommand(true, ICCommandStrings.GALVO_GET_AGS_COORDS), key);
		if (calibrated == null)
		{
			// Nothing has been changed yet, so failing here leaves the instrument as it was.
			throw new IllegalStateException("No aperture calibration is stored for this lens and colour.");
		}
		// Galvo use is turned on with only this key selected, so each snapshot uses the
		// coordinates being swept.
		commands.psUseGalvo(true);
		commands.psGalvoId(Collections.singletonList(key), false);
		try
		{
			// X is swept about the stored X with the stored Y; Y is then swept about the stored Y
			// at the best X found.
			double x = _sweep(commands, scanManager, channel, key, calibrated[0], calibrated[1], true);
			double y = _sweep(commands, scanManager, channel, key, x, calibrated[1], false);
			calibrated = new double[] { x, y };
		}
		finally
		{
			setProcessInfoMessage("Storing the calibration...");
			commands.sendCommand(true, ICCommandStrings.GALVO_SET_AGS_COORDS, key, calibrated[0], calibrated[1]);
		}
		return calibrated;
	}

	/**
	 * Gives the key the positions about (x, y) along one axis, one after the other, and returns
	 * the position along that axis whose image was brightest.
	 */
	private double _sweep(ICCommands commands, ScanManager scanManager, ChannelSetupInfo channel, String key, double x, double y, boolean alongX) throws Exception
	{
		// With SWEEP_STEPS 5 and step 1.0, a centre of 10 gives the 11 positions 5, 6, up to 15.
		double[] positions = sweepPositions(alongX ? x : y, SWEEP_STEPS, SWEEP_STEP_SIZE);
		double[] intensities = new double[positions.length];
		ICScanner scanner = ICScanner.getSharedInstance();
		for (int i = 0; i < positions.length; i++)
		{
			setProcessInfoMessage(String.format("Measuring %s position %d of %d...", alongX ? "X" : "Y", i + 1, positions.length));
			// Only the swept axis changes; when sweeping Y, x is the best X from the first sweep.
			commands.sendCommand(true, ICCommandStrings.GALVO_SET_AGS_COORDS, key, alongX ? positions[i] : x, alongX ? y : positions[i]);
			// Takes one snapshot with the camera's current ROI and the scanner's binning for both
			// axes.
			scanManager.justPsSnapShot(channel, scanner.getCamera().getRoiValue(), scanner.getBinning(), scanner.getBinning());
			ScannerImage image = scanManager.getScannerImage();
			// A missing image scores 0.0.
			intensities[i] = (image != null) ? image.getChannelMeanInten(0) : 0.0;
		}
		// SWEEP_STEPS is also the index of the centre in positions, so the calibrated position
		// wins ties.
		return positions[brightestIndex(intensities, SWEEP_STEPS)];
	}

	/**
	 * The X and Y of the key among the instrument's coordinates, each given as "key:x:y"; null
	 * when the key has none.
	 */
	static double[] findCoordinates(String[] entries, String key)
	{
		// The first entry that splits into exactly three parts with a matching trimmed key wins; a
		// non-numeric value throws NumberFormatException, which ends the run.
		for (String entry : entries)
		{
			String[] parts = entry.split(":");
			if (parts.length == 3 && parts[0].trim().equals(key))
			{
				return new double[] { Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim()) };
			}
		}
		return null;
	}

	/**
	 * The positions center - steps * stepSize to center + steps * stepSize, stepSize apart. For
	 * example 10, 2 and 0.5 give 9, 9.5, 10, 10.5, 11.
	 */
	static double[] sweepPositions(double center, int steps, double stepSize)
	{
		// 2 * steps + 1 positions, with the centre at index steps; steps 0 gives only the centre.
		double[] positions = new double[2 * steps + 1];
		for (int i = 0; i < positions.length; i++)
		{
			// i = 0 gives center - steps * stepSize and i = 2 * steps gives center + steps *
			// stepSize.
			positions[i] = center + (i - steps) * stepSize;
		}
		return positions;
	}

	/**
	 * The index of the largest value. The preferred index (the calibrated position) wins a tie
	 * with it; otherwise the first of equal largest values.
	 */
	static int brightestIndex(double[] intensities, int preferred)
	{
		// preferred must be a valid index when intensities is non-empty. Because only a strictly
		// larger value replaces best, for values 3, 7, 7, 5 with preferred 3 the result is 1:
		// index 1 beats 5, and index 2 only equals it.
		int best = preferred;
		for (int i = 0; i < intensities.length; i++)
		{
			if (intensities[i] > intensities[best])
			{
				best = i;
			}
		}
		return best;
	}

	/**
	 * The channel of the colour being calibrated: the current protocol's channel at the colour's
	 * index when there is one, otherwise the scanner's current filters and exposure.
	 */
	private ChannelSetupInfo _getChannel()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// The index must lie inside the protocol's channel list; otherwise the scanner's current
		// settings are used.
		if (protocol != null && protocol.getWavelengths() != null && protocol.getWavelengths().size() > m_WvIndex && m_WvIndex >= 0)
		{
			List<Wavelength> wavelengths = protocol.getWavelengths();
			return new ChannelSetupInfo(wavelengths.get(m_WvIndex));
		}
		ICScanner scanner = ICScanner.getSharedInstance();
		// Passes the emission filter name first, then the excitation filter name, then the
		// camera's getExposure_sec value.
		return new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(),
				scanner.getCurrentExcitationFilter().getFilterName(),
				scanner.getCamera().getExposure_sec());
	}
}
