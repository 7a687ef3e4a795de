/*
 * Shows the state of the instrument's illuminator and registers a new bulb. The dialog is one
 * shared instance. Each refresh reads the maximum age from the configuration, then asks the
 * instrument for the lamp state and the change date when it is online. Registering a bulb asks the
 * user first, sends the command, then refreshes so that the new age is shown.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.hardware.ICLamp;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Hardware/Illuminator: the state of the illuminator's bulb (on or off, its age against the
 * maximum allowed age, the date it was last changed), read from the instrument on refresh. After
 * a bulb is replaced, "New Bulb Installed" tells the instrument, which starts the age again.
 */
public class LampInfoDialog extends RefreshableDialog
{
	/**
	 * The one shared dialog, made on first request; getSharedInstance is synchronized, so two
	 * callers cannot make two.
	 */
	private static LampInfoDialog s_Instance = null;

	private final BoxerAppWindow m_MainFrame;
	private final JLabel m_StatusValue = new JLabel();
	private final JLabel m_AgeValue = new JLabel();
	private final JLabel m_MaxAgeValue = new JLabel();
	private final JLabel m_ChangeDateValue = new JLabel();
	private final JButton m_NewBulbButton = new JButton("New Bulb Installed...");

	public static synchronized LampInfoDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new LampInfoDialog(mainFrame);
		}
		return s_Instance;
	}

	private LampInfoDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Illuminator");
		m_MainFrame = mainFrame;

		JPanel infoPanel = new JPanel(new GridBagLayout());
		infoPanel.setBorder(GuiUtil.etchedBorder);
		_addRow(infoPanel, 0, "Illuminator:", m_StatusValue);
		_addRow(infoPanel, 1, "Bulb age:", m_AgeValue);
		_addRow(infoPanel, 2, "Maximum bulb age:", m_MaxAgeValue);
		_addRow(infoPanel, 3, "Bulb changed:", m_ChangeDateValue);

		m_NewBulbButton.setToolTipText("Tell the instrument that a new bulb was installed. Its age starts again from zero.");
		m_NewBulbButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_newBulbInstalled();
			}
		});
		// No note is shown; the new bulb and refresh buttons come before Close.
		layOut(infoPanel, null, m_NewBulbButton, createRefreshButton());
		// Sized once here, then again after each refresh because the value texts change width.
		pack();
		setLocationRelativeTo(mainFrame);
	}

	private static void _addRow(JPanel panel, int row, String label, JLabel value)
	{
		// Column 0 holds the right-aligned caption; column 1 holds the value and takes all extra
		// width through its weightx of 1.0.
		panel.add(new JLabel(label, JLabel.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		panel.add(value, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
	}

	/**
	 * Reads the lamp state and the bulb change date from the instrument. Offline, or when the
	 * instrument does not answer, the values read "Not available" and the new bulb action is off.
	 */
	public void refresh()
	{
		// Comes from the configuration, so it is shown even when the instrument is offline. A
		// value of 2000.0 is shown as "2000 hours".
		m_MaxAgeValue.setText(String.format("%.0f hours", BoxerConfigEngine.getSharedInstance().getAppConfig().getMaxBulbAgeInHours()));
		ICCommands commands = m_MainFrame.getScanManager().getICCommands();
		// Online needs both a connected scan manager and a command object, since every read below
		// goes through the commands.
		boolean online = m_MainFrame.getScanManager().isOnLine() && (commands != null);
		// Set before the early return, so offline the new bulb button is always disabled.
		m_NewBulbButton.setEnabled(online);
		if (!online)
		{
			_setUnavailable();
			return;
		}
		try
		{
			commands.getLampStatus(false);
			// The state is read from the scanner's shared lamp right after the status request, not
			// from the request's return value.
			ICLamp lamp = ICScanner.getSharedInstance().getLamp();
			m_StatusValue.setText(lamp.isLampOn() ? "On" : "Off");
			// One decimal place: an age of 12.34 hours is shown as "12.3 hours".
			m_AgeValue.setText(String.format("%.1f hours", lamp.getBulbAge_hours()));
			String[] changeDate = commands.sendCommand(false, ICCommandStrings.LAMP_CHANGEDATE);
			// Only the first reply line is shown; an empty reply reads "Not available".
			m_ChangeDateValue.setText((changeDate.length > 0) ? changeDate[0] : "Not available");
		}
		catch (Exception ex)
		{
			Debug.warn(this, "Failed to read the illuminator status", ex);
			// Any failure, including a missing lamp, shows every instrument value as "Not
			// available" and leaves the configured maximum age shown.
			_setUnavailable();
		}
		pack();
	}

	private void _setUnavailable()
	{
		m_StatusValue.setText("Not available");
		m_AgeValue.setText("Not available");
		m_ChangeDateValue.setText("Not available");
	}

	private void _newBulbInstalled()
	{
		// Asks first, because registering a new bulb restarts the age the instrument counts;
		// anything but Yes, including closing the prompt, sends nothing.
		int answer = JOptionPane.showConfirmDialog(this,
				"Has a new bulb been installed in the illuminator?\nIts age will start again from zero.",
				"New Bulb Installed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer != JOptionPane.YES_OPTION)
		{
			return;
		}
		try
		{
			// Online is not checked again here; a failure is caught below and shown to the user.
			m_MainFrame.getScanManager().getICCommands().sendCommand(true, ICCommandStrings.LAMP_NEWBULB);
			m_MainFrame.displayStatus("Illuminator", "The new bulb was registered.");
		}
		catch (Exception ex)
		{
			Debug.warn(this, "Failed to register the new bulb", ex);
			JOptionPane.showMessageDialog(this, "The new bulb could not be registered: " + ex.getMessage(),
					"Illuminator", JOptionPane.ERROR_MESSAGE);
		}
		// Runs after success and after failure, so the labels always show what the instrument
		// reports now.
		refresh();
	}
}
