package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Auto Offset refuses an objective that cannot laser autofocus through the plate: the objective
 * the protocol selects, which the measurement mounts, not the one mounted before it starts.
 */
public class AutoOffsetButtonTest
{
	@Test
	public void theSelectedObjectiveIsCheckedAgainstThePlate() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final AutoOffsetButton button = ProgramDriver.find(window.getContentPane(), AutoOffsetButton.class, null);
		assertNotNull(button);
		// laser autofocus only, with the 40X (working distance 250 um) selected
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		protocol.getLaserAutoFocus().setEnabled(true);
		protocol.getSoftwareAutofocus().setEnabled(false);
		SwingUtilities.invokeAndWait(() -> BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().setSelectedLenById(3));
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> { });
		assertEquals(3, ScanManager.getSharedInstance().getCurrentLens().getId());
		// then the plate's bottom becomes 1 mm thick, and the 10X (4 mm) is mounted
		((Plate) protocol.getDevice()).setBottomThickness_um(1000);
		ScanManager.getSharedInstance().setLensPosByID(1);
		assertEquals(1, ScanManager.getSharedInstance().getCurrentLens().getId());

		SwingUtilities.invokeLater(() -> button.actionPerformed(null));
		JDialog shown = null;
		for (int i = 0; i < 300 && shown == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains("Auto Offset"))
					shown = (JDialog) w;
			}
		}
		assertNotNull("a dialog of Auto Offset, after " + ProgramDriver.dialogs(), shown);
		assertEquals("Auto Offset Problem", shown.getTitle());
		final JOptionPane message = ProgramDriver.find(shown.getContentPane(), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> message.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
	}
}
