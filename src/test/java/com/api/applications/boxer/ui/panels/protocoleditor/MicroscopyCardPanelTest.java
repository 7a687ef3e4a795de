package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.panels.RunningProgram;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Channel Settings card of the running program's protocol editor: a channel row edited in its
 * table changes the current protocol's channel.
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
			int exposure = table.getColumnModel().getColumnIndex("Exposure");
			table.setValueAt(0.25, 0, exposure);
			assertEquals(0.25, ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getExposure_sec(), 1e-9);
		});
	}
}
