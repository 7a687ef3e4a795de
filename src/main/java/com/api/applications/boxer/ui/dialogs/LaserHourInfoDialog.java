/*
 * Shows a read-only table with one row per laser from LaserHomeDialog.getLasers(). Each refresh
 * asks the instrument for that laser's enabled time, through the scan manager's ICCommands, and
 * shows the first answer rounded to one decimal. A single shared dialog is created lazily for the
 * main window passed on the first call.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Hardware/Laser hours: how long each laser of the confocal light source has been enabled, read
 * from the instrument on refresh. The lasers are those of LaserHomeDialog.
 */
public class LaserHourInfoDialog extends RefreshableDialog
{
	private static LaserHourInfoDialog s_Instance = null;

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Overriding isCellEditable makes every cell read-only, so the values read from the instrument
	 * cannot be typed over.
	 */
	private final DefaultTableModel m_TableModel = new DefaultTableModel(new Object[] { "Laser", "Enabled Time (hours)" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};

	/**
	 * Only the first call's mainFrame is used; later callers get the same dialog whatever window
	 * they pass.
	 */
	public static synchronized LaserHourInfoDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new LaserHourInfoDialog(mainFrame);
		}
		return s_Instance;
	}

	private LaserHourInfoDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Laser Hours");
		m_MainFrame = mainFrame;
		layOut(new JScrollPane(new JTable(m_TableModel)), null, createRefreshButton());
		setSize(360, 260);
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * One row per laser. A laser whose time cannot be read (offline, or no answer) shows "Not
	 * available".
	 */
	public void refresh()
	{
		// Clearing the rows first makes each refresh rebuild the whole table instead of appending
		// to the last result.
		m_TableModel.setRowCount(0);
		ICCommands commands = m_MainFrame.getScanManager().getICCommands();
		// Decided once per refresh: when offline or without a command channel, no command is sent
		// and every row keeps "Not available".
		boolean online = m_MainFrame.getScanManager().isOnLine() && (commands != null);
		List<LaserHomeDialog.LaserEntry> lasers = LaserHomeDialog.getLasers();
		for (LaserHomeDialog.LaserEntry laser : lasers)
		{
			String hours = "Not available";
			if (online)
			{
				try
				{
					String[] values = commands.sendCommand(false, ICCommandStrings.LASER_ENABLED_TIME, laser.m_ExIndex);
					if (values.length > 0)
					{
						// Only the first returned value is used, e.g. "12.34" becomes "12.3"; an
						// empty answer keeps "Not available", and a non-numeric one throws
						// NumberFormatException, caught below.
						hours = String.format("%.1f", Double.parseDouble(values[0]));
					}
				}
				catch (Exception ex)
				{
					// A failure for one laser is logged and leaves only that row unavailable; the
					// loop goes on with the next laser.
					Debug.warn(this, "Failed to read the enabled time of laser " + laser, ex);
				}
			}
			m_TableModel.addRow(new Object[] { laser.toString(), hours });
		}
	}
}
