/*
 * Tests the state recorder's ZIP step by building an IncellStateRecorder, reaching its tree panel
 * and running its Zipper worker on a set of chosen files. The first test checks the archive's
 * entries and their text. The second checks that a missing file leaves a failure message in the
 * panel's status label and no archive. The third checks that creating and disposing a recorder
 * leaves the program's latest log intact. Each test calls TemporaryHome.use first.
 */
package com.api.applications.boxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.panels.StateRecorderTreePanel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.icsconnector.utils.StandInController;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log capture: the chosen files, the comment as README.txt and the instrument's ICS log
 * (fetched over SSH/SCP from the stand-in controller) go into one ZIP.
 */
public class IncellStateRecorderTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void theZipHoldsTheChosenFilesTheCommentAndTheInstrumentLog() throws Exception
	{
		TemporaryHome.use();
		StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		File chosen = m_Tmp.newFile("chosen.txt");
		Files.write(chosen.toPath(), "chosen file".getBytes());
		File zip = new File(m_Tmp.getRoot(), "capture.zip");

		IncellStateRecorder recorder = new IncellStateRecorder("Cell DIVE");
		StateRecorderTreePanel panel = recorder.m_TreePanel;
		// The panel's first text area holds the comment that is expected back as README.txt.
		ProgramDriver.find(panel, JTextArea.class, null).setText("what happened");
		HashSet<String> files = new HashSet<String>();
		files.add(chosen.getAbsolutePath());
		StateRecorderTreePanel.Zipper zipper = panel.new Zipper(zip.getAbsolutePath(), files, false, true);
		zipper.execute();
		// get blocks until the background work finishes and rethrows any failure from it, so the
		// archive is complete before it is opened.
		zipper.get();
		recorder.dispose();

		try (ZipFile z = new ZipFile(zip))
		{
			TreeSet<String> names = new TreeSet<String>();
			// The names are collected into a sorted set, so the check does not depend on the order
			// of entries in the archive.
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				names.add(e.getName());
			assertEquals("[README.txt, chosen.txt, ics_log_CD000001_active.txt]", names.toString());
			assertEquals("what happened", new String(z.getInputStream(z.getEntry("README.txt")).readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(new String(z.getInputStream(z.getEntry("ics_log_CD000001_active.txt")).readAllBytes(), StandardCharsets.UTF_8).contains("ICS started"));
		}
	}

	@Test
	public void aChosenFileThatIsGoneFailsTheZipAndLeavesNoArchive() throws Exception
	{
		TemporaryHome.use();
		File zip = new File(m_Tmp.getRoot(), "capture.zip");
		IncellStateRecorder recorder = new IncellStateRecorder("Cell DIVE");
		StateRecorderTreePanel panel = recorder.m_TreePanel;
		HashSet<String> files = new HashSet<String>();
		// checked in the tree, then deleted before Zip was pressed
		files.add(new File(m_Tmp.getRoot(), "removed.txt").getAbsolutePath());
		StateRecorderTreePanel.Zipper zipper = panel.new Zipper(zip.getAbsolutePath(), files, false, false);
		// the state turns DONE on the event thread after done() has run there
		CountDownLatch finished = new CountDownLatch(1);
		// The test waits for DONE here instead of calling get, because the status label is
		// expected to be set in done() and get does not wait for done().
		zipper.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE)
				finished.countDown();
		});
		zipper.execute();
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// The status label is the component in the SOUTH slot of the panel's BorderLayout.
		String status = ((JLabel) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
		recorder.dispose();

		assertEquals("Failed to create " + zip.getAbsolutePath(), status);
		assertFalse(zip.exists());
	}

	@Test
	public void theProgramsLatestLogIsKeptForTheZip() throws Exception
	{
		TemporaryHome.use();
		// the log of the program's last session, which the tree offers as the latest session
		File log = new File(BoxerUtil.getSharedInstance().getLogFolder("Cell DIVE"), "INCellAnalyzer_log.txt");
		Files.write(log.toPath(), "the program's last session\n".getBytes());

		// Creating and disposing the recorder is all the test does; the check then reads the log's
		// first line.
		new IncellStateRecorder("Cell DIVE").dispose();

		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("the program's last session"));
	}
}
