/*
 * Edits the plate map's shared Z parameters: the linked flag, number of slices, step and start
 * slice. Every change of a control marks the card as edited. Each showing of the card reloads it
 * from the protocol and clears that mark. retrieveProtocolInfoFromGui writes only while the mark
 * is set, and linked values written back are passed on to the microscopy card's channel table.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wizard card "Z-Stack Setup": the Z parameters shared by the linked 3D channels (number of
 * slices, step and start slice). Writing them back pushes them into the channel table. The card
 * shows the protocol's values each time it is shown and writes back only what was edited on it,
 * since the channel table changes the same parameters while the card is hidden.
 */
@SuppressWarnings("serial")
public class ZStackSetupCardPanel extends ProtocolEditorWizardCard
{
	private final JCheckBox m_LinkedCheckBox = new JCheckBox("Link 3D Parameters");
	/**
	 * Between 1 and 1000 slices, with 3 shown until a protocol value is loaded.
	 */
	private final JSpinner m_SlicesSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 1000, 1));
	private final JSpinner m_StepSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 0.1));
	/**
	 * The start slice may be negative, down to -1000.
	 */
	private final JSpinner m_StartIndexSpinner = new JSpinner(new SpinnerNumberModel(1, -1000, 1000, 1));
	private boolean m_IsUILocked = false;
	/**
	 * Set by any control change; cleared when the protocol is reloaded or written.
	 */
	private boolean m_IsEdited = false;

	public ZStackSetupCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Specify the Z-stack shared by the linked 3D channels.";
		updateTitleAndDescription();

		m_LinkedCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_IsEdited = true;
				// Unchecking the box disables the value spinners but keeps their values.
				_updateEnabled();
			}
		});
		ChangeListener edited = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// This also fires when updateGuiInfoFromProtocol sets the spinners, which is why
				// that method clears the mark afterwards.
				m_IsEdited = true;
			}
		};
		m_SlicesSpinner.addChangeListener(edited);
		m_StepSpinner.addChangeListener(edited);
		m_StartIndexSpinner.addChangeListener(edited);
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				// Reloading on every showing picks up Z values that the channel table changed
				// while the card was hidden.
				updateGuiInfoFromProtocol();
			}
		});
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(m_LinkedCheckBox, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		_addRow(panel, 1, "Number of slices:", m_SlicesSpinner);
		_addRow(panel, 2, "Step (um):", m_StepSpinner);
		_addRow(panel, 3, "Start slice:", m_StartIndexSpinner);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(panel, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
	}

	private void _addRow(JPanel panel, int y, String label, JComponent component)
	{
		panel.add(new JLabel(label), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(component, new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
	}

	private void _updateEnabled()
	{
		// The spinners are live only when linked and unlocked; the check box depends only on the
		// lock.
		boolean editable = !m_IsUILocked && m_LinkedCheckBox.isSelected();
		m_LinkedCheckBox.setEnabled(!m_IsUILocked);
		m_SlicesSpinner.setEnabled(editable);
		m_StepSpinner.setEnabled(editable);
		m_StartIndexSpinner.setEnabled(editable);
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null || protocol.getPlateMap() == null)
			return;
		ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
		if (params != null)
		{
			m_LinkedCheckBox.setSelected(params.isLinked());
			// Values are clamped to the spinner minimums, e.g. a stored 0 slices shows as 1 and a
			// negative step as 0.
			m_SlicesSpinner.setValue(Math.max(1, params.getNumber_of_slices()));
			m_StepSpinner.setValue(Math.max(0.0, params.getStep_um()));
			m_StartIndexSpinner.setValue(params.getStart_index());
		}
		// Must follow the setValue calls, whose change events have just set the mark.
		m_IsEdited = false;
		_updateEnabled();
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null || protocol.getPlateMap() == null)
			return;
		ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
		// Unedited values are not written back, so the protocol keeps what the channel table set.
		if (params == null || !m_IsEdited)
			return;
		// Cleared before writing, so a second call writes nothing until the next edit.
		m_IsEdited = false;
		params.setLinked(m_LinkedCheckBox.isSelected());
		// Unlinking writes only the flag, and the stored slice values stay as they were.
		if (m_LinkedCheckBox.isSelected())
		{
			params.setNumber_of_slices(((Number) m_SlicesSpinner.getValue()).intValue());
			params.setStep_um(((Number) m_StepSpinner.getValue()).doubleValue());
			params.setStart_index(((Number) m_StartIndexSpinner.getValue()).intValue());
			// the linked channels of the table take the shared values
			m_ParentInternalFrame.getMicroscopyCardPanel().updateLink3DParameters(protocol);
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
