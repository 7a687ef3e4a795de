/*
 * A percent spinner mirrors the power fraction held by the shared LaserAutoFocusSetupUtil
 * instance. User edits are divided by 100 and written to it. updateInfo and setPower_frac read a
 * fraction in and show it as a percentage while m_IsUpdating is set, so showing a value does not
 * write it back. The check box state is only read through isUseOffsets or reported to the listener
 * passed in.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The laser autofocus options: the laser power, in percent, that the autofocus uses, and whether
 * the focus offsets of the channels are applied. A change of power goes to the laser autofocus
 * setup at once; the offsets choice is passed to the given item listener.
 */
@SuppressWarnings("serial")
public class LaserAutoFocusPowerSetupPanel extends JPanel
{
	/**
	 * The power runs from 1 to 100 percent in steps of 1 and starts at 100.
	 */
	private final JSpinner m_PowerSpinner = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 100.0, 1.0));
	private final JCheckBox m_UseOffsetsCheckBox = new JCheckBox("Apply channel focus offsets");
	/**
	 * True only while setPower_frac sets the spinner, so the spinner's change listener does not
	 * write that value back.
	 */
	private boolean m_IsUpdating = false;

	/**
	 * @param offsetsListener hears the offsets choice change; may be null
	 */
	public LaserAutoFocusPowerSetupPanel(ItemListener offsetsListener)
	{
		setLayout(new GridBagLayout());
		Insets insets = new Insets(3, 4, 3, 4);
		add(new JLabel("Laser power (%):"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		add(m_PowerSpinner, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(m_UseOffsetsCheckBox, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		m_PowerSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// For example, 40 percent is stored as 0.4.
				if (!m_IsUpdating)
					LaserAutoFocusSetupUtil.getSharedInstance().setPower_frac(((Number) m_PowerSpinner.getValue()).doubleValue() / 100.0);
			}
		});
		if (offsetsListener != null)
			m_UseOffsetsCheckBox.addItemListener(offsetsListener);
		// The change listener is already attached here, and setPower_frac's flag keeps this first
		// display from writing back.
		updateInfo();
	}

	/** Whether the channels' focus offsets are applied by the autofocus. */
	public boolean isUseOffsets()
	{
		return m_UseOffsetsCheckBox.isSelected();
	}

	/** Shows the power the laser autofocus setup holds now. */
	public void updateInfo()
	{
		setPower_frac(LaserAutoFocusSetupUtil.getSharedInstance().getPower_frac());
	}

	/** Shows a power (fraction 0 to 1) without passing it on again. */
	public void setPower_frac(double power_frac)
	{
		m_IsUpdating = true;
		// The shown value is clamped to the spinner's range: a fraction of 0.005 shows as 1
		// percent, and 1.2 shows as 100.
		double percent = Math.max(1.0, Math.min(100.0, power_frac * 100.0));
		m_PowerSpinner.setValue(Double.valueOf(percent));
		m_IsUpdating = false;
	}
}
