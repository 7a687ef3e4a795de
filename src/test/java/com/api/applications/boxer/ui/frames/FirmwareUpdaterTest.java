/*
 * Runs firmware updaters against a copy of StandInController's file tree in a temporary folder,
 * connecting to localhost. Each test checks the result flag, the version file written into the
 * copied tree and the updater's report text. _setFirmwareFile applies the file filter for the
 * product name given to the constructor and must accept the file before _updateFirmware runs. The
 * report is read once the event queue has drained, and each updater is disposed at the end.
 */
package com.api.applications.boxer.ui.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.icsconnector.utils.StandInController;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The firmware updaters, run against the stand-in controller: the file filter of the product, the
 * update command, the confirmation and the version read back.
 */
public class FirmwareUpdaterTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void theCameraUpdateRunsOnTheControllerAndReportsTheNewVersion() throws Exception
	{
		// useCopyIn returns the root of the copied tree; version files are read back from it by
		// relative path.
		File controller = StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		File firmware = _firmwareFile("001_test.ppg", "camera firmware");
		PCOFirmwareUpdater updater = new PCOFirmwareUpdater("Cell DIVE");
		// true only if the file passes the filter, so the update below has a file to send.
		assertTrue(updater._setFirmwareFile(firmware));

		assertTrue(updater._updateFirmware("localhost"));

		// The new version is the file name without its .ppg extension: 001_test.ppg gives
		// 001_test.
		assertEquals("001_test", StandInController.readValue(controller, "usr/local/softWoRx/firmware/camera_fw_version"));
		String report = _report(updater);
		// The report names both the version read before the update and the one read after it.
		assertTrue(report, report.contains("Installed sCMOS Camera firmware: PCO-01.00"));
		assertTrue(report, report.contains("Installed sCMOS Camera firmware now: 001_test"));
		updater.dispose();
	}

	@Test
	public void anUnconfirmedUpdateFailsWhenTheVersionReadBackIsUnchanged() throws Exception
	{
		File controller = StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		// an empty file: the camera's programmer cannot read it and the installed version stays
		File firmware = _firmwareFile("001_empty.ppg", "");
		PCOFirmwareUpdater updater = new PCOFirmwareUpdater("Cell DIVE");
		assertTrue(updater._setFirmwareFile(firmware));

		// false because the version read back after the update equals the one before.
		assertFalse(updater._updateFirmware("localhost"));

		// The version file keeps its earlier value.
		assertEquals("PCO-01.00", StandInController.readValue(controller, "usr/local/softWoRx/firmware/camera_fw_version"));
		assertTrue(_report(updater).contains("firmware version did not change"));
		updater.dispose();
	}

	@Test
	public void anUpdateWithoutTheDevicesConfirmationFails() throws Exception
	{
		File controller = StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		// an empty file: the IO board's update program refuses it and prints no confirmation
		File firmware = _firmwareFile("BlinkIO_2.hex", "");
		IOBoard2FirmwareUpdater updater = new IOBoard2FirmwareUpdater("Cell DIVE");
		assertTrue(updater._setFirmwareFile(firmware));

		// false because the device's output holds no confirmation.
		assertFalse(updater._updateFirmware("localhost"));

		assertEquals("BlinkIO_1.0", StandInController.readValue(controller, "usr/local/softWoRx/firmware/ioboard_fw_version"));
		assertTrue(_report(updater).contains("did not confirm the update"));
		updater.dispose();
	}

	@Test
	public void onlyTheFilesOfTheProductsFilterAreTaken() throws Exception
	{
		Nanomotion3FirmwareUpdater listed = new Nanomotion3FirmwareUpdater("Cell DIVE");
		// The product's filter takes names of its own device and refuses another device's file,
		// though both end in .hex.
		assertTrue(listed._setFirmwareFile(_firmwareFile("N3Box_7.hex", "x")));
		assertFalse(listed._setFirmwareFile(_firmwareFile("BlinkIO_7.hex", "x")));
		// a product that is not listed takes any .hex file
		Nanomotion3FirmwareUpdater other = new Nanomotion3FirmwareUpdater("Other");
		// For an unlisted product only the extension counts: .hex is accepted and .ppg refused.
		assertTrue(other._setFirmwareFile(_firmwareFile("any.hex", "x")));
		assertFalse(other._setFirmwareFile(_firmwareFile("any.ppg", "x")));
		PCOFirmwareUpdater camera6000 = new PCOFirmwareUpdater("IN Cell Analyzer 6000");
		// For this product the filter tells .ppg files apart by their number prefix: 001_ is
		// refused and 002_ accepted.
		assertFalse(camera6000._setFirmwareFile(_firmwareFile("001_a.ppg", "x")));
		assertTrue(camera6000._setFirmwareFile(_firmwareFile("002_a.ppg", "x")));
		listed.dispose();
		other.dispose();
		camera6000.dispose();
	}

	private File _firmwareFile(String name, String content) throws Exception
	{
		// Written at the temporary folder root; a later call with the same name overwrites the
		// file.
		File f = new File(m_Tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private static String _report(Container frame) throws Exception
	{
		// An empty task run with invokeAndWait returns only after everything queued on the event
		// thread before it, so text the updater queued there is in place.
		SwingUtilities.invokeAndWait(() -> { });
		// Reads the first JTextArea in the frame.
		return ProgramDriver.find(frame, JTextArea.class, null).getText();
	}
}
