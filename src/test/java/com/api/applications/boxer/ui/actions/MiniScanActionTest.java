/*
 * Runs two mini scans in a row in the shared running program and checks after each one that
 * exactly one more well was scanned and that all 96 wells carry selected fields again. A Swing
 * timer acknowledges every option-pane dialog and records its text, and an acquisition listener
 * records the well of each new-well scan start. Both lists are Vectors because the timer and the
 * acquisition events fill them while the test thread reads them. Each round polls until the
 * MINSCAN protocol is gone and the selection count is back to 96.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.icsconnector.data.WellInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
 * Two mini scans in a row in the running program: each scans the one field at the camera, and
 * after each the shared wells hold the protocol's selection again (all 96 wells of the shipped
 * protocol), so that the next mini scan and a full scan start from it.
 */
public class MiniScanActionTest
{
	@Test
	public void twoMiniScansInARowKeepTheProtocolsSelection() throws Exception
	{
		RunningProgram.window();
		final List<String> messages = new Vector<String>();
		// a message dialog is answered and recorded, so that a refused scan fails the test at once
		new Timer(200, e -> {
			for (Window w : Window.getWindows())
			{
				// Only showing JDialogs are searched, so a dialog that an earlier tick has already
				// hidden is neither answered nor recorded twice.
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? _pane(((JDialog) w).getContentPane()) : null;
				if (pane != null)
				{
					messages.add(String.valueOf(pane.getMessage()));
					pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
					w.setVisible(false);
				}
			}
		}).start();
		final List<String> wells = new Vector<String>();
		EventNotifier.addImgAcquisitionEventListener(e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL)
				wells.add(e.getCurrentWellInfo().getWellID());
		});
		// The listener is never removed, so the well count is cumulative: 1 is expected after scan
		// 1 and 2 after scan 2.
		for (int scan = 1; scan <= 2; scan++)
		{
			MiniScanAction action = new MiniScanAction();
			SwingUtilities.invokeAndWait(action::execute);
			assertTrue("mini scan " + scan + " did not start: " + messages, action.isStarted());
			int selected = 0;
			// Polls every 100 ms for at most 600 rounds, about a minute, and stops only when
			// MINSCAN is gone and all 96 wells are selected; after a timeout the assertions see
			// whatever the last poll counted.
			for (int i = 0; i < 600 && (ProtocolConfig.findProtocolByName("MINSCAN") != null || selected != 96); i++)
			{
				Thread.sleep(100);
				selected = 0;
				for (WellInfo well : WellInfoModel.getCurrentProtocolInstance().getWellInfoList())
					selected += well.hasSelectedFields() ? 1 : 0;
			}
			assertEquals("wells scanned " + wells, scan, wells.size());
			assertEquals("wells selected after mini scan " + scan, 96, selected);
		}
	}

	private static JOptionPane _pane(Container parent)
	{
		for (Component c : parent.getComponents())
		{
			// Searches depth-first in component order and descends into nested containers, so the
			// first JOptionPane found is returned, and null when there is none.
			JOptionPane found = c instanceof JOptionPane ? (JOptionPane) c : c instanceof Container ? _pane((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
