/*
 * Opens the running program, clears the polychroic of the current protocol, builds an Add Channel
 * menu, and refreshes its channels the way the menu does before it is shown. The first entry must
 * be DAPI and enabled, so the wavelengths are offered even without a polychroic.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.panels.RunningProgram;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Add Channel menu of the running program, which has a polychroic changer: it offers the
 * defined wavelengths also for a protocol that has no polychroic.
 */
public class UserDefinedWavelengthPopupMenuTest
{
	@Test
	public void theMenuOffersTheWavelengthsForAProtocolWithoutAPolychroic() throws Exception
	{
		// Called for its effect alone: the running program and its current protocol exist before
		// the protocol is changed.
		RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			ProtocolConfig.getCurrentProtocol().setPolychroic(null);
			UserDefinedWavelengthPopupMenu menu = new UserDefinedWavelengthPopupMenu(null);
			// as the menu does each time it is about to be shown
			menu.updateDefinedChannels();
			// The cast expects the menu's first component to be a JMenuItem.
			JMenuItem first = (JMenuItem) menu.getComponent(0);
			assertEquals("DAPI", first.getText());
			assertTrue(first.isEnabled());
		});
	}
}
