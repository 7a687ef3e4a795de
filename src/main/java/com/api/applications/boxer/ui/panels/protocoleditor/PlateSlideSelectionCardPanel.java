/*
 * Builds the Plate/Slide card: a PlatesAndSlidesComboBox for the device, and a label describing
 * the current protocol's device. Each combo action and each load from the protocol calls
 * deviceEdited. deviceEdited reads the device back from the protocol, not from the combo, so the
 * label shows what the protocol holds. retrieveProtocolInfoFromGui has nothing to write, and
 * updateScanSetupInfoFromGUI passes the protocol's device to a ScanSetupInfo.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard card "Plate/Slide": the plate or slide type of the protocol, chosen from the defined
 * devices (the combo box applies the choice to the protocol), and a summary of the chosen type.
 */
@SuppressWarnings("serial")
public class PlateSlideSelectionCardPanel extends ProtocolEditorWizardCard
{
	private final PlatesAndSlidesComboBox m_DeviceComboBox;
	private final JLabel m_DeviceInfoLabel = new JLabel(" ");

	public PlateSlideSelectionCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Specify the plate or slide to be imaged.";
		updateTitleAndDescription();

		m_DeviceComboBox = new PlatesAndSlidesComboBox();
		// deviceEdited reads the protocol, so the label shows the new choice only once the combo
		// has stored it there.
		m_DeviceComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deviceEdited();
			}
		});
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(new JLabel("Plate/Slide type:"));
		row.add(m_DeviceComboBox);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(row, BorderLayout.NORTH);
		panel.add(m_DeviceInfoLabel, BorderLayout.CENTER);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(panel, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
	}

	/**
	 * Shows the definition of the protocol's device again, after it was chosen or edited in the
	 * device manager.
	 */
	public void deviceEdited()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		IDevice device = protocol == null ? null : protocol.getDevice();
		// No protocol or no device sets the label to a single space, which keeps its height in the
		// layout.
		if (device == null)
		{
			m_DeviceInfoLabel.setText(" ");
			return;
		}
		// An HTML table in the label gives two aligned columns. Sizes are in mm with two decimals,
		// the well size is followed by its shape, and the bottom height has three decimals; for
		// example, 8 rows and 12 columns print as 8 rows x 12 columns.
		m_DeviceInfoLabel.setText(String.format("<HTML><TABLE>"
				+ "<TR><TD>Type</TD><TD>%s</TD></TR>"
				+ "<TR><TD>Wells</TD><TD>%d rows x %d columns</TD></TR>"
				+ "<TR><TD>Well size</TD><TD>%.2f mm x %.2f mm (%s)</TD></TR>"
				+ "<TR><TD>Well spacing</TD><TD>%.2f mm x %.2f mm</TD></TR>"
				+ "<TR><TD>Bottom height</TD><TD>%.3f mm</TD></TR></TABLE>",
				device.getName(), device.getRows(), device.getColumns(),
				device.getWellParametersWidth_MM(), device.getWellParametersHeight_MM(), device.getWellParametersShape(),
				device.getWellSpacingHorizontal_MM(), device.getWellSpacingVertical_MM(), device.getBottomHeight_mm()));
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		deviceEdited();
	}

	/**
	 * The combo box writes the chosen device into the protocol itself.
	 */
	@Override
	public void retrieveProtocolInfoFromGui()
	{
	}

	public void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo)
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Without a protocol, the sample plate already in scanSetupInfo is left unchanged.
		if (protocol != null)
			scanSetupInfo.setSamplePlate(protocol.getDevice());
	}

	@Override
	public void lockUI()
	{
		// Only the combo takes input; the label needs no locking.
		m_DeviceComboBox.setEnabled(false);
	}

	@Override
	public void unlockUI()
	{
		m_DeviceComboBox.setEnabled(true);
	}
}
