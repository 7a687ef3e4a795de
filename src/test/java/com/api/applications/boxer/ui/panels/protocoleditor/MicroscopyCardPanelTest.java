/*
 * Edits the Channel Settings card of the shared program on the event thread and checks the current
 * protocol's first channel after each edit. The tests reach the card's table and table model
 * fields directly, and add a channel first when the protocol has none. The 3D tests start from
 * _a2DChannelAndNoZStack, which sets the first channel to 2D and resets the linked Z parameters.
 * One then switches to 3D through the model and the other through the cell editor's combo box.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.ui.components.ComboBoxItem;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Channel Settings card of the running program's protocol editor: a channel row edited in its
 * table changes the current protocol's channel (FITC named as its definition); a channel switched to 3D takes its Z stack from the
 * protocol's linked Z parameters; a channel switched to 3D in its Image cell keeps its own Z step.
 */
public class MicroscopyCardPanelTest
{
	@Test
	public void editingAChannelRowChangesTheProtocolsChannel() throws Exception
	{
		MicroscopyCardPanel card = RunningProgram.window().getProtocolEditorWizardUI().getMicroscopyCardPanel();
		SwingUtilities.invokeAndWait(() -> {
			if (ProtocolConfig.getCurrentProtocol().getWavelengths().isEmpty())
				card.m_MicroscopyTableModel.addRow(Wavelength.getDefaultWavelength());
			JTable table = card.m_MicroscopyTable;
			// Columns are looked up by header name; JTable.setValueAt takes view indexes, so this
			// still works if the columns are reordered.
			int exposure = table.getColumnModel().getColumnIndex("Exposure");
			table.setValueAt(0.25, 0, exposure);
			assertEquals(0.25, ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getExposure_sec(), 1e-9);
			// FITC chosen on an instrument with a polychroic changer is the defined FITC_525
			table.setValueAt("FITC", 0, table.getColumnModel().getColumnIndex("Excitation"));
			assertEquals("FITC_525", ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getName());
		});
	}

	@Test
	public void aChannelSwitchedTo3DInANewProtocolKeepsAZStep() throws Exception
	{
		MicroscopyCardPanel card = RunningProgram.window().getProtocolEditorWizardUI().getMicroscopyCardPanel();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			ZDimensionParameters params = _a2DChannelAndNoZStack(card);
			// Converted to a model index because the model's setValueAt is called directly, not
			// the table's.
			int image = card.m_MicroscopyTable.convertColumnIndexToModel(card.m_MicroscopyTable.getColumnModel().getColumnIndex("Image"));
			String threeD = ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_3D);
			card.m_MicroscopyTableModel.setValueAt(threeD, 0, image);
			Wavelength channel = protocol.getWavelengths().get(0);
			assertEquals(threeD, channel.getImageModeName());
			assertTrue("Z step " + channel.getZ_step_um(), channel.getZ_step_um() > 0);
			// With linked parameters, the channel's slice count and step must equal the protocol's
			// Z parameters; the step must also end up above zero even though the parameters were
			// set to step 0.
			assertEquals(channel.getNumZ_steps(), params.getNumber_of_slices());
			assertEquals(channel.getZ_step_um(), params.getStep_um(), 1e-9);
		});
	}

	@Test
	public void aChannelSwitchedTo3DInItsImageCellKeepsItsZStep() throws Exception
	{
		MicroscopyCardPanel card = RunningProgram.window().getProtocolEditorWizardUI().getMicroscopyCardPanel();
		SwingUtilities.invokeAndWait(() -> {
			_a2DChannelAndNoZStack(card);
			JTable table = card.m_MicroscopyTable;
			int image = table.getColumnModel().getColumnIndex("Image");
			Wavelength channel = ProtocolConfig.getCurrentProtocol().getWavelengths().get(0);
			// A step of 4 is set before the switch so the test can see that the switch keeps it.
			channel.setZ_step_um(4);

			// the user opens the row's Image cell and picks 3D in its list
			table.setRowSelectionInterval(0, 0);
			// editCellAt returns true only when editing started, and the editor component is then
			// the combo box the user picks from.
			assertTrue(table.editCellAt(0, image));
			String threeD = ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_3D);
			((JComboBox<?>) table.getEditorComponent()).setSelectedItem(new ComboBoxItem(threeD));
			assertEquals(threeD, channel.getImageModeName());
			assertEquals(4, channel.getZ_step_um(), 1e-9);
			// The switch must give three slices while keeping the 4 um step.
			assertEquals(3, channel.getNumZ_steps());
		});
	}

	/**
	 * The first channel 2D, and the linked Z parameters of a new protocol, which hold no Z stack
	 * yet: the parameters.
	 */
	private static ZDimensionParameters _a2DChannelAndNoZStack(MicroscopyCardPanel card)
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol.getWavelengths().isEmpty())
			card.m_MicroscopyTableModel.addRow(Wavelength.getDefaultWavelength());
		JTable table = card.m_MicroscopyTable;
		// The 2D name is written through the model, with the Image column converted from a view
		// index to a model index.
		card.m_MicroscopyTableModel.setValueAt(ImageModeConfig.IMAGE_TYPE_2D_STR, 0,
				table.convertColumnIndexToModel(table.getColumnModel().getColumnIndex("Image")));
		ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
		// One slice with step 0 is a linked Z setup that holds no stack, the starting state both
		// 3D tests need.
		params.setLinked(true);
		params.setNumber_of_slices(1);
		params.setStep_um(0);
		return params;
	}
}
