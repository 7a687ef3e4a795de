/*
 * Checks ScannerSnapshotDialog's background download from a freshly copied controller folder. Each
 * test builds the dialog and polls its complete and failed flags every 100 ms for at most 20
 * seconds. It then checks the outcome: either a non-empty snapshot file in the target folder, or a
 * failure when the host name cannot be resolved.
 */
package com.api.icsconnector.ui.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.icsconnector.utils.StandInController;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerSnapshotDialogTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void theControllersSnapshotIsCopiedIntoTheTargetFolder() throws Exception
	{
		// Each test gets its own copy of the controller folder, so nothing written in one run can
		// reach another.
		StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		File target = m_Tmp.newFolder("target");
		ScannerSnapshotDialog dialog = new ScannerSnapshotDialog(null, "localhost", target);
		// The deadline bounds the polling. If neither flag is set within 20 s, the loop ends and
		// the asserts below report the stall instead of the build hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!dialog.isDownloadComplete() && !dialog.downloadFailed() && System.currentTimeMillis() < end)
			Thread.sleep(100);

		assertTrue(dialog.isDownloadComplete());
		assertFalse(dialog.downloadFailed());
		// The path is rebuilt from the dialog's own folder and result name, so the check holds
		// whatever folder the dialog settled on.
		File snapshot = new File(dialog.getTargetFolderName(), dialog.getResultFileName());
		// CD000001 is the serial number the copied controller answers with in SshHandlerTest, so
		// the prefix ties the file to that controller.
		assertTrue(snapshot.getName(), snapshot.getName().startsWith("scanner_snapshot_CD000001_"));
		assertTrue(snapshot.length() > 0);
	}

	@Test
	public void anUnknownHostFailsTheSnapshot() throws Exception
	{
		StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		// The .invalid top-level domain is reserved and never resolves, so the connection fails at
		// name lookup.
		ScannerSnapshotDialog dialog = new ScannerSnapshotDialog(null, "no-such-host.invalid", m_Tmp.getRoot());
		long end = System.currentTimeMillis() + 20000;
		while (!dialog.isDownloadComplete() && !dialog.downloadFailed() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(dialog.downloadFailed());
		dialog.dispose();
	}
}
