/*
 * Drives the shared AcquisitionSessionManager with the main window running. The first test makes a
 * protocol current and starts an image stack from it on the Swing thread, then reads the copy held
 * by ImageStackShared. The second test sends time series events under a default time zone two
 * hours east of UTC. It checks that the elapsed time of a pass is measured from T0 without an
 * offset from the time zone.
 */
package com.api.applications.boxer.data.imagestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image stack that a scan starts from the current protocol, and the times of its time series. */
public class AcquisitionSessionManagerTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		// Runs once, before either test, so the window exists while the manager is used.
		RunningProgram.window();
	}

	/**
	 * The scan's stack holds a copy of the current protocol, from which the CellProfiler export
	 * and the stack's file take the output options.
	 */
	@Test
	public void theScansStackKeepsTheProtocolsOutputOptions() throws Exception
	{
		// invokeAndWait blocks until the block has run on the Swing thread, so the assertions
		// below see the stack it started.
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			protocol.getOutput().setSaveAsCellProfiler(true);
			protocol.getOutput().setSave3DImageAsDV(true);
			// Made current before the stack is started, because the stack takes its copy from the
			// current protocol.
			ProtocolConfig.setCurrentProtocol(protocol);
			AcquisitionSessionManager.getSharedInstance().initializeImageStack("", "", "SCRATCH", "", "", false);
		});
		AcquisitionProtocol scanned = ImageStackShared.getSharedInstance().getProtocol();
		assertTrue(scanned.getOutput().shouldSaveAsCellProfiler());
		assertTrue(scanned.getOutput().shouldSave3DImageAsDV());
	}

	/** On a machine two hours east of UTC, a pass that starts right after T0 is at about 0 ms. */
	@Test
	public void aTimeSeriesPassStartedAtT0IsAtNoElapsedTimeOutsideUTC() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is shared by the whole JVM, so it is set here and restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try
		{
			AcquisitionSessionManager manager = AcquisitionSessionManager.getSharedInstance();
			manager.initializeImageStack("", "", "SCRATCH", "", "", false);
			// The T0 event must come before the scan start event, since the pass time is measured
			// from T0.
			manager.evtImgAcqusition(new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0, 3));
			manager.evtImgAcqusition(new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_START, 3));
			// The tolerance is 60,000 ms; a two-hour shift, 7,200,000 ms, would fail it.
			assertEquals(0, manager.getPlateScanDT(), 60000);
		}
		finally
		{
			// Restored even if the assertion fails, so later tests run in the machine's own zone.
			TimeZone.setDefault(zone);
		}
	}
}
