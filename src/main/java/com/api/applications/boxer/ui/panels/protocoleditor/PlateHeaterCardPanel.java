/*
 * Builds the Plate Heaters card and copies the current protocol's PlateHeater into its controls
 * and back. _updateEnabled derives every control's enabled state from the card lock and the use
 * box: the temperature and lid heater need the heater in use, and nothing is enabled while locked.
 * It runs after construction, after each click on the use box, after loading, and on lock and
 * unlock. A protocol without a heater is neither read nor written.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.PlateHeater;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Wizard card "Plate Heaters": the plate heater, its temperature, the lid heater and the recording
 * of plate temperatures.
 */
@SuppressWarnings("serial")
public class PlateHeaterCardPanel extends ProtocolEditorWizardCard
{
	/** Shown while the protocol holds no temperature (a negative one). */
	private static final double DEFAULT_TEMPERATURE_C = 37.0;

	private final JCheckBox m_UseCheckBox = new JCheckBox("Use plate heater");
	/**
	 * 0 to 50 C in 0.5 steps, starting at the default.
	 */
	private final JSpinner m_TemperatureSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_TEMPERATURE_C, 0.0, 50.0, 0.5));
	private final JCheckBox m_LidHeaterCheckBox = new JCheckBox("Use lid heater");
	private final JCheckBox m_RecordCheckBox = new JCheckBox("Record plate temperatures");
	/**
	 * Kept so that a use-box click while unlocked enables the right controls, and loading a
	 * protocol while locked leaves everything disabled.
	 */
	private boolean m_IsUILocked = false;

	public PlateHeaterCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Specify the plate heater settings.";
		updateTitleAndDescription();

		m_UseCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_updateEnabled();
			}
		});
		JPanel panel = new JPanel(new GridLayout(0, 1));
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(m_UseCheckBox);
		row.add(new JLabel("Temperature (C):"));
		row.add(m_TemperatureSpinner);
		panel.add(row);
		panel.add(m_LidHeaterCheckBox);
		panel.add(m_RecordCheckBox);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(panel, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
		_updateEnabled();
	}

	private void _updateEnabled()
	{
		m_UseCheckBox.setEnabled(!m_IsUILocked);
		m_TemperatureSpinner.setEnabled(!m_IsUILocked && m_UseCheckBox.isSelected());
		m_LidHeaterCheckBox.setEnabled(!m_IsUILocked && m_UseCheckBox.isSelected());
		// The record box does not depend on the use box, only on the lock.
		m_RecordCheckBox.setEnabled(!m_IsUILocked);
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null && protocol.getPlateHeater() != null)
		{
			PlateHeater heater = protocol.getPlateHeater();
			m_UseCheckBox.setSelected(heater.isUse());
			// Example: a stored -1 shows 37.0, while a stored 30 shows 30.0.
			m_TemperatureSpinner.setValue(heater.getTemperature_C() < 0 ? DEFAULT_TEMPERATURE_C : heater.getTemperature_C());
			m_LidHeaterCheckBox.setSelected(heater.isUse_lid_heater());
			m_RecordCheckBox.setSelected(heater.isRecordPlateTemperatures());
			// setSelected fires no action event, so the enabled states are refreshed here for the
			// loaded use flag.
			_updateEnabled();
		}
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null && protocol.getPlateHeater() != null)
		{
			PlateHeater heater = protocol.getPlateHeater();
			heater.setUse(m_UseCheckBox.isSelected());
			// the spinner shows a default while the heater is unused: only a used heater takes it
			if (m_UseCheckBox.isSelected())
				heater.setTemperature_C(((Number) m_TemperatureSpinner.getValue()).doubleValue());
			// The lid and record flags are written even when the heater is unused, keeping
			// whatever the disabled lid box shows.
			heater.setUse_lid_heater(m_LidHeaterCheckBox.isSelected());
			heater.setRecordPlateHeaterTemperatures(m_RecordCheckBox.isSelected());
		}
	}

	@Override
	public void lockUI()
	{
		m_IsUILocked = true;
		_updateEnabled();
	}

	@Override
	public void unlockUI()
	{
		m_IsUILocked = false;
		_updateEnabled();
	}
}
