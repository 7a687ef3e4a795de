/*
 * Homes the lasers of the confocal light source from one shared dialog. Each refresh builds the
 * laser list from the excitation filter wheel. A homing command runs on a SwingWorker thread so
 * the window keeps responding. The buttons are disabled while it runs, and the result is written
 * in the status label once the worker is done.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

/**
 * Hardware/Laser homing: sends the selected laser, or every laser, of the confocal light source to
 * its home position. The lasers are the excitation filters other than Brightfield; a laser is
 * addressed by its excitation filter index. Homing runs in the background and reports in the
 * dialog.
 */
public class LaserHomeDialog extends RefreshableDialog
{
	/**
	 * The one shared dialog, made on first request under the class lock.
	 */
	private static LaserHomeDialog s_Instance = null;

	private final BoxerAppWindow m_MainFrame;
	private final JList<LaserEntry> m_LaserList = new JList<LaserEntry>();
	private final JButton m_HomeButton = new JButton("Home Selected");
	private final JButton m_HomeAllButton = new JButton("Home All");
	/**
	 * Starts as a single space so that the label keeps its height while it has nothing to report.
	 */
	private final JLabel m_Status = new JLabel(" ");

	public static synchronized LaserHomeDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new LaserHomeDialog(mainFrame);
		}
		return s_Instance;
	}

	private LaserHomeDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Laser Homing");
		m_MainFrame = mainFrame;

		// Single selection, because Home Selected homes exactly one laser.
		m_LaserList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(m_LaserList);
		scrollPane.setBorder(BorderFactory.createTitledBorder("Lasers"));

		m_HomeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				LaserEntry laser = m_LaserList.getSelectedValue();
				// Nothing happens when no laser is selected, for example when the list is empty.
				if (laser != null)
				{
					_home(laser);
				}
			}
		});
		m_HomeAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_home(null);
			}
		});
		m_Status.setBorder(GuiUtil.etchedBorder);
		layOut(scrollPane, m_Status, m_HomeButton, m_HomeAllButton);
		setSize(360, 300);
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * Lists the lasers of the instrument again; homing is offered only while the instrument is
	 * connected.
	 */
	public void refresh()
	{
		m_LaserList.setListData(getLasers().toArray(new LaserEntry[0]));
		// The first laser is preselected, so Home Selected works at once.
		if (m_LaserList.getModel().getSize() > 0)
		{
			m_LaserList.setSelectedIndex(0);
		}
		_setEnabled(m_MainFrame.getScanManager().isOnLine());
		m_Status.setText(m_MainFrame.getScanManager().isOnLine() ? " " : "The instrument is not connected.");
	}

	private void _setEnabled(boolean enabled)
	{
		m_HomeButton.setEnabled(enabled);
		m_HomeAllButton.setEnabled(enabled);
	}

	/**
	 * A null laser homes all of them.
	 */
	private void _home(final LaserEntry laser)
	{
		final String what = (laser == null) ? "all lasers" : laser.toString();
		// Disabled before the worker starts, so a second homing cannot begin while one is running.
		_setEnabled(false);
		m_Status.setText("Homing " + what + "...");
		new SwingWorker<Void, Void>() {
			private Exception m_Failure = null;

			@Override
			protected Void doInBackground() throws Exception
			{
				Thread.currentThread().setName("LaserHomeBThread");
				try
				{
					if (laser == null)
					{
						m_MainFrame.getScanManager().getICCommands().sendCommand(true, ICCommandStrings.LASER_GOHOME_ALL);
					}
					else
					{
						m_MainFrame.getScanManager().getICCommands().sendCommand(true, ICCommandStrings.LASER_GOHOME, laser.m_ExIndex);
					}
				}
				catch (Exception ex)
				{
					// The failure is kept, not thrown, so done can report it on the event thread.
					m_Failure = ex;
				}
				return null;
			}

			@Override
			protected void done()
			{
				if (m_Failure != null)
				{
					Debug.warn(LaserHomeDialog.this, "Failed to home " + what, m_Failure);
					m_Status.setText("Homing " + what + " failed: " + m_Failure.getMessage());
				}
				else
				{
					m_Status.setText("Homed " + what + ".");
				}
				// The buttons are enabled again from the online state at the end, so a homing that
				// ends offline leaves them disabled.
				_setEnabled(m_MainFrame.getScanManager().isOnLine());
			}
		}.execute();
	}

	/**
	 * The lasers of the instrument: every excitation filter but Brightfield, in wheel order.
	 */
	static List<LaserEntry> getLasers()
	{
		// Each entry keeps its position on the wheel, not its position in the list. With a wheel
		// of Brightfield, A and B, the entries are (1, A) and (2, B), and homing A sends index 1.
		List<LaserEntry> lasers = new ArrayList<LaserEntry>();
		ICFilterWheel wheel = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel();
		for (int i = 0; i < wheel.getNumberOfFilters(); i++)
		{
			String name = wheel.getFilterAt(i).getFilterName();
			// Compared by exact name; any other filter is listed as a laser.
			if (!"Brightfield".equals(name))
			{
				lasers.add(new LaserEntry(i, name));
			}
		}
		return lasers;
	}

	/**
	 * A laser: its excitation filter index and name.
	 */
	static class LaserEntry
	{
		final int m_ExIndex;
		final String m_Name;

		LaserEntry(int exIndex, String name)
		{
			m_ExIndex = exIndex;
			m_Name = name;
		}

		@Override
		public String toString()
		{
			// The filter name is both the list text and the name used in the status messages.
			return m_Name;
		}
	}
}
