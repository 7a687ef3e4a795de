/*
 * Edits the laser autofocus parameters held by LaserAutoFocusSetupUtil's shared instance; the
 * dialog keeps none of its own. Showing the dialog or pressing Defaults fills the fields from the
 * shared instance. Apply parses all six fields, checks them together and only then sets them in
 * one call. It refreshes afterwards, so the fields show what the shared instance kept.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Diagnostics/Laser Auto Focus: the parameters the laser autofocus diagnostics use (the Z range
 * searched for the laser peaks, the fine focus offset, which peak locks the objective, how many
 * peaks are expected and the laser power). Defaults derives them again from the current objective
 * and plate or slide; Apply sets the values typed.
 */
public class LaserAutoFocusSetupDialog extends JDialog
{
	/**
	 * The one shared dialog, made on first request under the class lock.
	 */
	private static LaserAutoFocusSetupDialog s_Instance = null;

	private final JTextField m_StartZ = new JTextField(10);
	private final JTextField m_EndZ = new JTextField(10);
	private final JTextField m_ZOffset = new JTextField(10);
	private final JTextField m_PeakNum = new JTextField(10);
	private final JTextField m_NumPeaks = new JTextField(10);
	private final JTextField m_Power = new JTextField(10);

	public static synchronized LaserAutoFocusSetupDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new LaserAutoFocusSetupDialog(mainFrame);
		}
		return s_Instance;
	}

	private LaserAutoFocusSetupDialog(BoxerAppWindow mainFrame)
	{
		// false makes the dialog modeless, and closing it only hides it, so the shared instance
		// can be shown again.
		super(mainFrame, "Laser Auto Focus", false);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		JPanel fieldPanel = new JPanel(new GridBagLayout());
		fieldPanel.setBorder(GuiUtil.etchedBorder);
		_addRow(fieldPanel, 0, "Start Z (\u00B5m):", m_StartZ);
		_addRow(fieldPanel, 1, "End Z (\u00B5m):", m_EndZ);
		_addRow(fieldPanel, 2, "Z offset (\u00B5m):", m_ZOffset);
		_addRow(fieldPanel, 3, "Peak used for auto-lock (0 = first):", m_PeakNum);
		_addRow(fieldPanel, 4, "Expected number of peaks:", m_NumPeaks);
		_addRow(fieldPanel, 5, "Laser power (0 to 1):", m_Power);

		JButton defaultsButton = new JButton("Defaults");
		defaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The defaults are worked out by the shared instance; the refresh that follows
				// shows them in the fields.
				LaserAutoFocusSetupUtil.getSharedInstance().setDefaultParameters(null);
				refresh();
			}
		});
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				apply();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(defaultsButton);
		buttonPanel.add(applyButton);
		buttonPanel.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fieldPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(mainFrame);
	}

	private static void _addRow(JPanel panel, int row, String label, JTextField field)
	{
		panel.add(new JLabel(label, JLabel.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
	}

	/**
	 * Shows the parameters LaserAutoFocusSetupUtil holds now.
	 */
	public void refresh()
	{
		LaserAutoFocusSetupUtil laf = LaserAutoFocusSetupUtil.getSharedInstance();
		// Z values and the offset are shown with one decimal place, and the power with three: 0.25
		// is shown as "0.250".
		m_StartZ.setText(String.format("%.1f", laf.getStartZ_cc()));
		m_EndZ.setText(String.format("%.1f", laf.getEndZ_cc()));
		m_ZOffset.setText(String.format("%.1f", laf.getZOffset_um()));
		m_PeakNum.setText(String.valueOf(laf.getExpectedPeakNum()));
		m_NumPeaks.setText(String.valueOf(laf.getExpectedNumPeaks()));
		m_Power.setText(String.format("%.3f", laf.getPower_frac()));
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Fields are filled again on each show, so edits that were typed but not applied are
			// thrown away.
			refresh();
		}
		super.setVisible(visible);
	}

	/**
	 * Sets the typed parameters and returns true. A field that is empty or not a number, a peak
	 * that is not one of the expected peaks, or a power outside 0 to 1 is refused with a message
	 * and nothing changes.
	 */
	boolean apply()
	{
		double startZ, endZ, zOffset, power;
		int peakNum, numPeaks;
		// Parsing stops at the first bad field in screen order, and only that field's message is
		// shown.
		try
		{
			startZ = _parseDouble(m_StartZ, "Start Z");
			endZ = _parseDouble(m_EndZ, "End Z");
			zOffset = _parseDouble(m_ZOffset, "Z offset");
			peakNum = _parseInt(m_PeakNum, "Peak used for auto-lock");
			numPeaks = _parseInt(m_NumPeaks, "Expected number of peaks");
			power = _parseDouble(m_Power, "Laser power");
		}
		catch (IllegalArgumentException ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Laser Auto Focus", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		String problem = null;
		// Checked first: with 0 expected peaks there is no valid range to name, and the range
		// message below would read "0 to -1".
		if (numPeaks < 1)
		{
			problem = "At least one peak must be expected.";
		}
		else if (peakNum < 0 || peakNum >= numPeaks)
		{
			problem = "The peak used for auto-lock must be one of the expected peaks (0 to " + (numPeaks - 1) + ").";
		}
		else if (power < 0.0 || power > 1.0)
		{
			problem = "The laser power must be between 0 and 1.";
		}
		if (problem != null)
		{
			JOptionPane.showMessageDialog(this, problem, "Laser Auto Focus", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// All six values are set in one call, and only after every check has passed, so a refused
		// input changes nothing.
		LaserAutoFocusSetupUtil.getSharedInstance().setParameters(startZ, endZ, zOffset, peakNum, numPeaks, power);
		// The scan range may have been clamped to the slide's bounds; show what was kept.
		refresh();
		return true;
	}

	private static double _parseDouble(JTextField field, String name)
	{
		// Surrounding spaces are trimmed, so " 2.5 " parses as 2.5 and a field of spaces counts as
		// empty.
		String text = field.getText().trim();
		if (text.isEmpty())
		{
			throw new IllegalArgumentException(name + " is required.");
		}
		try
		{
			return Double.parseDouble(text);
		}
		catch (NumberFormatException ex)
		{
			// Rethrown with the field's name, so apply's message names the field: "abc" in Start Z
			// gives "Start Z must be a number."
			throw new IllegalArgumentException(name + " must be a number.");
		}
	}

	private static int _parseInt(JTextField field, String name)
	{
		String text = field.getText().trim();
		if (text.isEmpty())
		{
			throw new IllegalArgumentException(name + " is required.");
		}
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException ex)
		{
			// Decimals are refused: "1.5" gives "... must be a whole number."
			throw new IllegalArgumentException(name + " must be a whole number.");
		}
	}
}
