/*
 * Builds the wizard card for cell counting and 3D DV saving, and keeps it in step with the current
 * protocol held by ProtocolConfig. updateGuiInfoFromProtocol fills the controls from the plate
 * map's segmentation parameters and the protocol's output. It then calls
 * updateWavelengthSetupInfo, which rebuilds the channel list and the image and size estimate.
 * retrieveProtocolInfoFromGui writes the controls back, and updateScanSetupInfoFromGUI copies the
 * DV choice and the counting channel's setup into a ScanSetupInfo. A plate-map listener refreshes
 * the estimate on every change, and the overlay box drives the viewer given through
 * setImageViewer.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Wizard card "Acquisition Options": cell counting (the channel that is counted, the number of
 * cells after which a well is left, forcing the count, and the counting overlay on the acquisition
 * viewer), the saving of 3D images in the DV format, and the estimated size of the scan.
 */
@SuppressWarnings("serial")
public class AcquisitionOptionCardPanel extends ProtocolEditorWizardCard
{
	private final JComboBox<String> m_CellCountingChannelComboBox = new JComboBox<String>();
	/**
	 * Cells per well, from 1 to 1,000,000 in steps of 50, starting at 500.
	 */
	private final JSpinner m_NumberOfCellsSpinner = new JSpinner(new SpinnerNumberModel(500, 1, 1000000, 50));
	private final JCheckBox m_ForceCellCountCheckBox = new JCheckBox("Force cell count");
	private final JCheckBox m_ShowOverlayCheckBox = new JCheckBox("Show cell counting overlay");
	private final JCheckBox m_Save3DAsDVCheckBox = new JCheckBox("Save 3D images in DV format");
	private final JLabel m_EstimateLabel = new JLabel(" ");
	/**
	 * Null until setImageViewer is called; every use checks for null, so the overlay box has no
	 * effect without a viewer.
	 */
	private ProtocolByChannelRenderer m_ImageViewer = null;

	public AcquisitionOptionCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Specify cell counting and image saving options.";
		updateTitleAndDescription();

		m_ShowOverlayCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the viewer follows the box; the box's state is never written to the
				// protocol.
				if (m_ImageViewer != null)
					m_ImageViewer.displayCellCountingOverlay(m_ShowOverlayCheckBox.isSelected());
			}
		});
		// the wells, fields and time points that the estimate counts are changed on other cards
		// and in the plate view
		EventNotifier.addPclPlateMapEventListener(new PclPlateMapListener()
		{
			@Override
			public void evtPclPlateMap(PclPlateMapEvent evt)
			{
				// Events from another protocol, or a current protocol with no plate map, leave the
				// estimate as it is.
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				if (evt.isFromCurrentProtocol() && protocol != null && protocol.getPlateMap() != null)
					_updateEstimate(protocol);
			}
		});

		JPanel cellCountingPanel = new JPanel(new GridBagLayout());
		cellCountingPanel.setBorder(BorderFactory.createTitledBorder("Cell Counting"));
		cellCountingPanel.add(new JLabel("Channel:"), _gbc(0, 0));
		cellCountingPanel.add(m_CellCountingChannelComboBox, _gbc(1, 0));
		cellCountingPanel.add(new JLabel("Cells per well:"), _gbc(0, 1));
		cellCountingPanel.add(m_NumberOfCellsSpinner, _gbc(1, 1));
		cellCountingPanel.add(m_ForceCellCountCheckBox, _gbc(1, 2));
		cellCountingPanel.add(m_ShowOverlayCheckBox, _gbc(1, 3));

		JPanel savingPanel = new JPanel(new GridBagLayout());
		savingPanel.setBorder(BorderFactory.createTitledBorder("Saving"));
		savingPanel.add(m_Save3DAsDVCheckBox, _gbc(0, 0));
		savingPanel.add(m_EstimateLabel, _gbc(0, 1));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(cellCountingPanel, _gbc(0, 0));
		panel.add(savingPanel, _gbc(0, 1));
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(panel, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
	}

	private static GridBagConstraints _gbc(int x, int y)
	{
		// Every cell has weightx 1 and fills horizontally, so the label and control columns share
		// extra width equally.
		return new GridBagConstraints(x, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0);
	}

	/**
	 * The viewer on which the cell counting overlay is shown.
	 */
	public void setImageViewer(ProtocolByChannelRenderer viewer)
	{
		m_ImageViewer = viewer;
	}

	/**
	 * Takes the overlay off the viewer and the estimate off the card, for a new protocol.
	 */
	public void clear()
	{
		// setSelected fires no action event, so the viewer's overlay is switched off explicitly to
		// keep it matching the cleared box.
		m_ShowOverlayCheckBox.setSelected(false);
		if (m_ImageViewer != null)
			m_ImageViewer.displayCellCountingOverlay(false);
		m_EstimateLabel.setText(" ");
	}

	/**
	 * Rebuilds the list of channels to count from the protocol's channels, and the estimate.
	 * 
	 * @param keepSelection keep the selected channel (when it still exists) rather than the one
	 *            that the protocol names
	 */
	public void updateWavelengthSetupInfo(boolean keepSelection)
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null)
			return;
		// With keepSelection the combo's current index wins; otherwise, or when nothing is
		// selected (-1), the segmentation's stored wave index is used.
		int selected = keepSelection ? m_CellCountingChannelComboBox.getSelectedIndex() : -1;
		// The current protocol must have a plate map here; only its segmentation parameters may be
		// missing.
		SegmentationParameters seg = protocol.getPlateMap().getSegmentationParameters();
		if (selected < 0 && seg != null)
			selected = seg.getWave_index();
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		// A protocol without wavelengths gives an empty list.
		int count = protocol.getWavelengths() == null ? 0 : protocol.getWavelengths().size();
		for (int i = 0; i < count; i++)
			model.addElement(protocol.getChannelLabel(i));
		// Replacing the model drops the old selection, so the index is set again afterwards.
		// Example with three channels: an index of 1 selects channel 1; a stored index of 5
		// selects channel 0; no selection with a stored wave index of -1 selects none; no
		// segmentation parameters selects channel 0.
		m_CellCountingChannelComboBox.setModel(model);
		// an unset channel shows as none; a named one that is gone, as the first
		m_CellCountingChannelComboBox.setSelectedIndex(selected >= 0 && selected < count ? selected
				: (count > 0 && (seg == null || seg.getWave_index() >= 0) ? 0 : -1));
		// The estimate is refreshed on every rebuild, so loading a protocol also updates it.
		_updateEstimate(protocol);
	}

	private void _updateEstimate(AcquisitionProtocol protocol)
	{
		// Both numbers come from the protocol; the card computes nothing itself.
		m_EstimateLabel.setText(String.format("Estimated: %d images, %.1f MB", protocol.getEstimatedNumberOfImages(),
				protocol.getEstimatedImageDataSizeMB()));
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null)
			return;
		SegmentationParameters seg = protocol.getPlateMap().getSegmentationParameters();
		if (seg != null)
		{
			// A stored count below 1 is shown as 1, the spinner's minimum.
			m_NumberOfCellsSpinner.setValue(Math.max(1, seg.getNumber_of_cells()));
			m_ForceCellCountCheckBox.setSelected(seg.isForce_cell_count());
		}
		if (protocol.getOutput() != null)
			m_Save3DAsDVCheckBox.setSelected(protocol.getOutput().shouldSave3DImageAsDV());
		// Passing false makes the combo show the protocol's stored channel rather than the one
		// left from the previously shown protocol.
		updateWavelengthSetupInfo(false);
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null)
			return;
		SegmentationParameters seg = protocol.getPlateMap().getSegmentationParameters();
		if (seg != null)
		{
			// a chosen channel is named by its wave index and its filter set, as a protocol file names it
			int selected = m_CellCountingChannelComboBox.getSelectedIndex();
			// Wave index and filter set are rewritten only when the selection differs, so an
			// unchanged channel keeps its stored filter set; no selection (-1) leaves both
			// untouched.
			if (selected >= 0 && selected != seg.getWave_index())
			{
				seg.setWave_index(selected);
				seg.setFilterset(protocol.getChannelLabel(selected));
			}
			// The cell count and force flag are written whenever segmentation parameters exist,
			// whether or not the channel changed.
			seg.setNumber_of_cells(((Number) m_NumberOfCellsSpinner.getValue()).intValue());
			seg.setForce_cell_count(m_ForceCellCountCheckBox.isSelected());
		}
		if (protocol.getOutput() != null)
			protocol.getOutput().setSave3DImageAsDV(m_Save3DAsDVCheckBox.isSelected());
	}

	public void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo)
	{
		scanSetupInfo.setShouldSave3DImageAsDeltaVisionFormat(m_Save3DAsDVCheckBox.isSelected());
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// With no protocol the index is -1, so the && below stops before protocol is dereferenced,
		// and the channel is cleared.
		int channel = protocol == null ? -1 : m_CellCountingChannelComboBox.getSelectedIndex();
		// The combo's index is passed to the wizard's getChannelSetupInfo as the channel number.
		if (channel >= 0 && channel < protocol.getWavelengths().size())
			scanSetupInfo.setCellCountingChannel(m_ParentInternalFrame.getChannelSetupInfo(channel));
		else
			scanSetupInfo.setCellCountingChannel(null);
	}

	/**
	 * The overlay box is not touched here, so it stays usable while the card is locked.
	 */
	private void _setEnabled(boolean enabled)
	{
		m_CellCountingChannelComboBox.setEnabled(enabled);
		m_NumberOfCellsSpinner.setEnabled(enabled);
		m_ForceCellCountCheckBox.setEnabled(enabled);
		m_Save3DAsDVCheckBox.setEnabled(enabled);
	}

	@Override
	public void lockUI()
	{
		_setEnabled(false);
	}

	@Override
	public void unlockUI()
	{
		_setEnabled(true);
	}
}
