/*
 * Shows and edits the specimen section of the current protocol. One check box holds whether the
 * specimen is on a slide, and a spinner holds its expected thickness in micrometres. Values move
 * only when the wizard calls updateGuiInfoFromProtocol or retrieveProtocolInfoFromGui.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Specimen;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Wizard card "Slide Imaging": whether the specimen is on a slide and its expected thickness.
 */
@SuppressWarnings("serial")
public class SpecimenCardPanel extends ProtocolEditorWizardCard
{
	private final JCheckBox m_OnSlideCheckBox = new JCheckBox("Specimen is on a slide");
	/**
	 * The range is 0 to 1000 um in steps of 0.5, with 1.0 shown until a protocol value is loaded.
	 */
	private final JSpinner m_ThicknessSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 0.5));

	public SpecimenCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		// Set after the base constructor drew the border, so the title is redrawn to include it.
		m_Description = "Specify the specimen on the slide.";
		updateTitleAndDescription();

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(m_OnSlideCheckBox);
		panel.add(new JLabel("Expected thickness (um):"));
		panel.add(m_ThicknessSpinner);
		add(panel, BorderLayout.CENTER);
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Without a protocol or a specimen, the controls keep whatever they showed before.
		if (protocol != null && protocol.getSpecimen() != null)
		{
			Specimen specimen = protocol.getSpecimen();
			m_OnSlideCheckBox.setSelected(specimen.isOn_slide());
			m_ThicknessSpinner.setValue(specimen.getExpected_thickness_um());
		}
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Without a protocol or a specimen nothing is written, and the edits stay only in the
		// controls.
		if (protocol != null && protocol.getSpecimen() != null)
		{
			Specimen specimen = protocol.getSpecimen();
			specimen.setOn_slide(m_OnSlideCheckBox.isSelected());
			// The spinner model holds a Number, and its double value is stored, e.g. 2.5.
			specimen.setExpected_thickness_um(((Number) m_ThicknessSpinner.getValue()).doubleValue());
		}
	}

	@Override
	public void lockUI()
	{
		m_OnSlideCheckBox.setEnabled(false);
		m_ThicknessSpinner.setEnabled(false);
	}

	@Override
	public void unlockUI()
	{
		m_OnSlideCheckBox.setEnabled(true);
		m_ThicknessSpinner.setEnabled(true);
	}
}
