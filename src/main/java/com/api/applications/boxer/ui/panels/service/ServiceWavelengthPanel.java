/*
 * Lets a service user pick an excitation filter, an emission filter and an exposure, then either
 * move the scanner's filter wheels or take a snapshot. The filter lists and the first choice come
 * from the shared ICScanner when the panel is built and are not refreshed later. Set Filters calls
 * the scanner directly on the event dispatch thread. Snapshot hands its work to ScanManager on a
 * SwingWorker and reports the result in the status label and, when there is one, in the main
 * window's status.
 */
package com.api.applications.boxer.ui.panels.service;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

/**
 * The wavelength part of the service console: choose an excitation and an emission filter and an
 * exposure, move the filter wheels to them, or take a snapshot with them.
 */
@SuppressWarnings("serial")
public class ServiceWavelengthPanel extends JPanel
{
	/**
	 * May be null; the snapshot result then reaches only the status label.
	 */
	private final BoxerAppWindow m_MainFrame;
	private final JComboBox<String> m_ExFilterComboBox = new JComboBox<String>();
	private final JComboBox<String> m_EmFilterComboBox = new JComboBox<String>();
	/**
	 * Exposure in seconds: starts at 0.1, ranges from 0.001 to 60 and steps by 0.01.
	 */
	private final JSpinner m_ExposureSpinner = new JSpinner(new SpinnerNumberModel(0.1, 0.001, 60.0, 0.01));
	private final JButton m_SetFiltersButton = new JButton("Set Filters");
	private final JButton m_SnapButton = new JButton("Snapshot");
	/**
	 * A single space gives the label its height before any text is set.
	 */
	private final JLabel m_StatusLabel = new JLabel(" ");

	public ServiceWavelengthPanel(BoxerAppWindow mainFrame, IServiceConsoleUI parent)
	{
		m_MainFrame = mainFrame;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Wavelength"));

		ICScanner scanner = ICScanner.getSharedInstance();
		for (String name : scanner.getExFilterNameList())
			m_ExFilterComboBox.addItem(name);
		for (String name : scanner.getEmFilterNameList())
			m_EmFilterComboBox.addItem(name);
		// Without a current filter, the combo box keeps the first item added as its selection.
		if (scanner.getCurrentExcitationFilter() != null)
			m_ExFilterComboBox.setSelectedItem(scanner.getCurrentExcitationFilter().getFilterName());
		if (scanner.getCurrentEmissionFilter() != null)
			m_EmFilterComboBox.setSelectedItem(scanner.getCurrentEmissionFilter().getFilterName());

		int row = 0;
		_add(new JLabel("Excitation:"), 0, row);
		_add(m_ExFilterComboBox, 1, row++);
		_add(new JLabel("Emission:"), 0, row);
		_add(m_EmFilterComboBox, 1, row++);
		_add(new JLabel("Exposure (s):"), 0, row);
		_add(m_ExposureSpinner, 1, row++);
		JPanel buttons = new JPanel();
		buttons.add(m_SetFiltersButton);
		buttons.add(m_SnapButton);
		// The button row spans both columns and takes no extra height.
		add(buttons, new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		// A weight y of 1 gives the status label all spare height, anchored at the top so it stays
		// under the buttons.
		add(m_StatusLabel, new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));

		m_SetFiltersButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Runs on the event dispatch thread, so the window waits until the scanner call
				// returns.
				ICScanner.getSharedInstance().setFilters(getExFilterName(), getEmFilterName());
				m_StatusLabel.setText("Filters set to " + getExFilterName() + " / " + getEmFilterName());
			}
		});
		m_SnapButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_snap();
			}
		});
	}

	/**
	 * weightx equals the column, so column 0 (labels) gets no extra width while column 1 (inputs)
	 * takes all of it and fills horizontally.
	 */
	private void _add(JComponent c, int x, int y)
	{
		add(c, new GridBagConstraints(x, y, 1, 1, x, 0, GridBagConstraints.WEST, x == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
				new Insets(2, 4, 2, 4), 0, 0));
	}

	public String getExFilterName()
	{
		return (String) m_ExFilterComboBox.getSelectedItem();
	}

	public String getEmFilterName()
	{
		return (String) m_EmFilterComboBox.getSelectedItem();
	}

	/** Takes a snapshot with the chosen filters and exposure, in the background. */
	private void _snap()
	{
		// The Swing controls are read here on the event dispatch thread; the worker only uses this
		// captured value. The constructor takes the emission name first.
		final ChannelSetupInfo channel = new ChannelSetupInfo(getEmFilterName(), getExFilterName(), ((Number) m_ExposureSpinner.getValue()).doubleValue());
		// Stays disabled until done runs, so this panel has only one snapshot in flight at a time.
		m_SnapButton.setEnabled(false);
		m_StatusLabel.setText("Taking a snapshot...");
		new SwingWorker<String, Void>()
		{
			@Override
			protected String doInBackground()
			{
				try
				{
					ScanManager.getSharedInstance().psSnapShot(channel);
					return "Snapshot taken with " + channel.getExFilterName() + " / " + channel.getEmFilterName();
				}
				catch (Exception e)
				{
					// Failures are turned into a message, so done normally gets text from get().
					Debug.warn(ServiceWavelengthPanel.this, "Service snapshot failed", e);
					return "Snapshot failed: " + e.getMessage();
				}
			}

			@Override
			protected void done()
			{
				// Re-enabled first, so a failure in the rest of done cannot leave the button off.
				m_SnapButton.setEnabled(true);
				try
				{
					// done runs on the event dispatch thread, so setting the label is allowed;
					// get() does not block because the work has finished.
					m_StatusLabel.setText(get());
					if (m_MainFrame != null)
						m_MainFrame.displayStatus(get());
				}
				catch (Exception e)
				{
					// Reached only if get() throws, for example when the worker was interrupted or
					// cancelled.
					m_StatusLabel.setText(" ");
				}
			}
		}.execute();
	}
}
