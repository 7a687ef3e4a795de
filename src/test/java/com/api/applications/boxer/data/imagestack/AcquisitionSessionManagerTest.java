package com.api.applications.boxer.data.imagestack;

import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.panels.RunningProgram;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image stack that a scan starts from the current protocol. */
public class AcquisitionSessionManagerTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		RunningProgram.window();
	}

	/**
	 * The scan's stack holds a copy of the current protocol, from which the CellProfiler export
	 * and the stack's file take the output options.
	 */
	@Test
	public void theScansStackKeepsTheProtocolsOutputOptions() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			protocol.getOutput().setSaveAsCellProfiler(true);
			protocol.getOutput().setSave3DImageAsDV(true);
			ProtocolConfig.setCurrentProtocol(protocol);
			AcquisitionSessionManager.getSharedInstance().initializeImageStack("", "", "SCRATCH", "", "", false);
		});
		AcquisitionProtocol scanned = ImageStackShared.getSharedInstance().getProtocol();
		assertTrue(scanned.getOutput().shouldSaveAsCellProfiler());
		assertTrue(scanned.getOutput().shouldSave3DImageAsDV());
	}

}
