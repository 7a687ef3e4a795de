/*
 * Keeps a three-column table in step with the current protocol's channels, one row per Wavelength,
 * with a checkbox to choose it and a status text built from FlatFieldCalibrationManager's
 * correction files. Measure copies the chosen channels and hands them to a SwingWorker that
 * measures them one at a time off the event thread, publishing progress to the status label.
 * m_Measuring and m_StopRequested are shared by the event thread and that worker: the first locks
 * the checkboxes and buttons, and the second ends the run after the current channel. done() frees
 * the scanner, rebuilds the table and reports failures.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.FlatFieldCalibrationManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Hardware/Measure flat-field correction: lists the channels of the current protocol with the
 * state of their flat-field correction (measured, and when; measured without a gain image; not
 * measured), and measures the correction of the chosen channels one after the other in the
 * background. Close asks the dialog holding the panel to hide it, through the property change
 * "FlatFieldCorrectionInternalFramePanel.close".
 */
public class FlatFieldCorrectionInternalFramePanel extends JPanel
{
	public static final String FLAT_FIELD_CORRECTION_FRAME_TITLE = "Flat-field Correction";
	/**
	 * The holder must listen for this exact property name to hide the panel.
	 */
	private static final String CLOSE_PROPERTY = "FlatFieldCorrectionInternalFramePanel.close";

	/**
	 * STATUS_MEASURED is followed by a space and the gain image time when shown, so compare with
	 * startsWith, not equals.
	 */
	static final String STATUS_MEASURED = "Measured";
	static final String STATUS_NO_GAIN_IMAGE = "Measured, no gain image";
	static final String STATUS_NOT_MEASURED = "Not measured";

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Starts with no rows; refresh() fills it. Column 0 holds the Boolean choice that
	 * _getChosenWavelengths reads back by row.
	 */
	private final DefaultTableModel m_TableModel = new DefaultTableModel(new Object[] { "Measure", "Channel", "Flat-field Correction" }, 0) {
		@Override
		public Class<?> getColumnClass(int column)
		{
			// Declaring column 0 as Boolean makes JTable draw and edit it as a checkbox.
			return (column == 0) ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the checkbox is editable, and only while no run is in progress, so the choice
			// cannot change under the worker.
			return (column == 0) && !m_Measuring;
		}
	};
	private final JTable m_Table = new JTable(m_TableModel);
	private final JLabel m_Status = new JLabel(" ");
	private final JButton m_MeasureButton = new JButton("Measure");
	private final JButton m_StopButton = new JButton("Stop");
	private final JButton m_CloseButton = new JButton("Close");
	/** The channels of the table's rows, in row order. */
	private final List<Wavelength> m_Wavelengths = new ArrayList<Wavelength>();
	private boolean m_ScannerBusy = false;
	/**
	 * Both flags are volatile because the worker thread reads m_StopRequested in its loop while
	 * the event thread writes it.
	 */
	private volatile boolean m_Measuring = false;
	private volatile boolean m_StopRequested = false;

	public FlatFieldCorrectionInternalFramePanel(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
		setLayout(new BorderLayout());

		JLabel instructions = new JLabel("<HTML>Load a uniformly fluorescent sample, choose the channels to measure and click Measure.");
		instructions.setBorder(GuiUtil.etchedBorder);
		add(instructions, BorderLayout.NORTH);

		// Keeps the checkbox column narrow, at most 70 pixels.
		m_Table.getColumnModel().getColumn(0).setMaxWidth(70);
		JScrollPane scrollPane = new JScrollPane(m_Table);
		scrollPane.setPreferredSize(new Dimension(480, 200));
		add(scrollPane, BorderLayout.CENTER);

		m_MeasureButton.setToolTipText("Measure the flat-field correction of the chosen channels.");
		m_MeasureButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_measure();
			}
		});
		m_StopButton.setToolTipText("Stop after the channel being measured.");
		m_StopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Takes effect at the worker's next check, so the channel being measured still
				// finishes.
				m_StopRequested = true;
				m_StopButton.setEnabled(false);
			}
		});
		m_CloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_MeasureButton);
		buttonPanel.add(m_StopButton);
		buttonPanel.add(m_CloseButton);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(m_Status, BorderLayout.NORTH);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(southPanel, BorderLayout.SOUTH);

		// Measure starts disabled because m_Wavelengths is empty until the first refresh().
		_updateButtons();
		Debug.info(this, "Finish creating " + "Internal Frame " + getClass().getName());
	}

	/**
	 * Asks the holder to hide the panel. A measurement in progress is stopped after its channel.
	 */
	public void close()
	{
		// Requests a stop only when a run is in progress; otherwise the flag is cleared.
		m_StopRequested = m_Measuring;
		// Old and new values differ, so the event always reaches the listeners.
		firePropertyChange(CLOSE_PROPERTY, false, true);
	}

	/**
	 * Lists the channels of the current protocol again, with their correction state; the choice
	 * of channels is kept for channels that stay. Nothing changes while measuring.
	 */
	public void refresh()
	{
		// Rebuilding rows mid-run would break the row-to-Wavelength pairing the table relies on.
		if (m_Measuring)
		{
			return;
		}
		// Read before the rows are cleared, since the choice lives only in the table model.
		List<Wavelength> chosen = _getChosenWavelengths();
		// The model and m_Wavelengths are rebuilt together so row i always matches
		// m_Wavelengths.get(i).
		m_TableModel.setRowCount(0);
		m_Wavelengths.clear();
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null && protocol.getWavelengths() != null)
		{
			for (Wavelength wavelength : protocol.getWavelengths())
			{
				m_Wavelengths.add(wavelength);
				// A channel stays ticked when Wavelength.equals matches it with one chosen before.
				m_TableModel.addRow(new Object[] { chosen.contains(wavelength), wavelength.wavelengthPairAsStrings(),
						getStatusText(wavelength.getExFilterName(), wavelength.getEmFilterName()) });
			}
		}
		_updateButtons();
	}

	public void setScannerAvailable()
	{
		m_ScannerBusy = false;
		_updateButtons();
	}

	public void setScannerBusy()
	{
		m_ScannerBusy = true;
		_updateButtons();
	}

	/**
	 * The correction state of a filter pair, with the time the gain image was measured.
	 */
	static String getStatusText(String excitation, String emission)
	{
		FlatFieldCalibrationManager manager = FlatFieldCalibrationManager.getSharedInstance();
		// A missing filter name or missing correction files both give STATUS_NOT_MEASURED.
		if (excitation == null || emission == null || !manager.containsFFCImageFiles(excitation, emission))
		{
			return STATUS_NOT_MEASURED;
		}
		long timeStamp = manager.getGainImageFileTimeStamp(excitation, emission);
		// A time stamp of -1 means the files exist but have no gain image.
		if (timeStamp == -1)
		{
			return STATUS_NO_GAIN_IMAGE;
		}
		// Formats the gain image file time with the pattern yyyy-MM-dd HH:mm.
		return STATUS_MEASURED + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeStamp));
	}

	private List<Wavelength> _getChosenWavelengths()
	{
		List<Wavelength> chosen = new ArrayList<Wavelength>();
		// Bounded by both sizes, so a model and list of different lengths cannot throw.
		for (int row = 0; row < m_TableModel.getRowCount() && row < m_Wavelengths.size(); row++)
		{
			// Boolean.TRUE.equals treats a null or false cell as not chosen.
			if (Boolean.TRUE.equals(m_TableModel.getValueAt(row, 0)))
			{
				chosen.add(m_Wavelengths.get(row));
			}
		}
		return chosen;
	}

	private void _updateButtons()
	{
		// Measure needs a free scanner, no run in progress and at least one row.
		m_MeasureButton.setEnabled(!m_ScannerBusy && !m_Measuring && !m_Wavelengths.isEmpty());
		// Stop is offered only during a run and only until a stop has been asked for.
		m_StopButton.setEnabled(m_Measuring && !m_StopRequested);
	}

	/**
	 * Measures the chosen channels in the background, in table order, and reports each result.
	 * The scanner is busy meanwhile.
	 */
	private void _measure()
	{
		final List<Wavelength> chosen = _getChosenWavelengths();
		// With nothing chosen, only the message changes; the scanner and flags stay as they were.
		if (chosen.isEmpty())
		{
			m_Status.setText("Choose at least one channel to measure.");
			return;
		}
		// The flags are set on the event thread before the worker starts, so the checkboxes lock
		// at once.
		m_Measuring = true;
		// Cleared so a stale request cannot end the new run before its first channel.
		m_StopRequested = false;
		_updateButtons();
		// Released in done() through setScannerAvailable.
		m_MainFrame.setScannerBusy();

		new SwingWorker<Void, String>() {
			// Counts both channels whose measurement returned false and those that threw.
			private int m_Failures = 0;

			@Override
			protected Void doInBackground() throws Exception
			{
				Thread.currentThread().setName("FlatFieldCorrectionBThread");
				for (Wavelength wavelength : chosen)
				{
					// Checked only between channels, so a stop never interrupts a measurement.
					if (m_StopRequested)
					{
						break;
					}
					publish("Measuring " + wavelength.wavelengthPairAsStrings() + "...");
					try
					{
						// A false result counts as a failure without a log entry; an exception is
						// logged as well.
						if (!FlatFieldCalibrationManager.getSharedInstance().measureFlatFieldCorrection(new ChannelSetupInfo(wavelength)))
						{
							m_Failures++;
						}
					}
					catch (Exception ex)
					{
						Debug.warn(FlatFieldCorrectionInternalFramePanel.this, "Flat-field correction of " + wavelength.wavelengthPairAsStrings() + " failed", ex);
						m_Failures++;
					}
				}
				return null;
			}

			@Override
			protected void process(List<String> messages)
			{
				// Publishes may arrive batched; only the newest message is shown.
				m_Status.setText(messages.get(messages.size() - 1));
			}

			@Override
			protected void done()
			{
				// Captured before the flag is cleared below, to choose the closing message.
				boolean stopped = m_StopRequested;
				// Cleared before refresh(), which does nothing while m_Measuring is true.
				m_Measuring = false;
				m_StopRequested = false;
				m_MainFrame.setScannerAvailable();
				// Runs before refresh(), so the rebuilt rows' status texts are read after it.
				FlatFieldCalibrationManager.getSharedInstance().checkExistingFFCFileStatus();
				refresh();
				// Failures take precedence over the stopped or complete message.
				if (m_Failures > 0)
				{
					m_Status.setText("The flat-field correction of " + m_Failures + " channel(s) failed. See the log.");
				}
				else
				{
					m_Status.setText(stopped ? "Measurement stopped." : "Measurement complete.");
				}
			}
		}.execute();
	}
}
