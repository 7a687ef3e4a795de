/*
 * Drives the running program through a two-pass scan and checks what each pass did. A helper
 * writes two protocol files into a temporary folder, opens the first through the File menu,
 * presses Scan and waits until two plate scans have finished or failed. While it waits, an
 * acquisition event listener records each pass's protocol name and the wells it started. The first
 * test works out from the first pass's results file which wells meet the minimum area, then
 * compares them with the second pass's wells. The second test turns automatic review off and
 * checks which stacks get results files when the scan and a later Run All analyse. The listener's
 * lists are shared with the test thread under the lock of the wells list.
 */
package com.api.applications.boxer.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The smart scan as the user runs it: a protocol whose analysis picks the wells of a review
 * protocol is opened and scanned. After the first pass and its analysis, the second pass must run
 * with the review protocol and image exactly the wells the analysis picked.
 */
public class ReviewScanManagerTest
{
	/**
	 * The MinimumArea written into the smart protocol's analysis parameters; the first test
	 * applies the same bound to the results file's third column, so the two must stay equal.
	 */
	private static final double MINIMUM_AREA = 3.25;
	/** Whether this JVM's program has its dialogs answered. */
	private static boolean s_Answering = false;

	/**
	 * Gives each test a new folder for its protocol files and stacks, deleted after the test.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void secondPassImagesTheWellsTheAnalysisPicked() throws Exception
	{
		final List<String> protocols = new ArrayList<String>();
		final List<List<String>> wells = new ArrayList<List<String>>();
		// Both lists are filled by the listener on another thread, so they are read only inside
		// the synchronized block below.
		File firstStack = _scanSmartProtocol(RunningProgram.window(), protocols, wells);

		// the wells whose area above the threshold the first pass's results give as at least the minimum
		HashSet<String> picked = new HashSet<String>();
		// Results sit beside the stack as its path plus ".1.csv"; the first line is skipped as a
		// header, and each row is split on commas, with the well ID in the first cell and the area
		// in the third.
		List<String> results = Files.readAllLines(new File(firstStack.getPath() + ".1.csv").toPath(), StandardCharsets.UTF_8);
		for (String line : results.subList(1, results.size()))
		{
			String[] cells = line.split(",");
			// The bound is inclusive: a row whose third cell is 3.25 is picked, one with 3.2 is
			// not.
			if (Double.parseDouble(cells[2]) >= MINIMUM_AREA)
				picked.add(cells[0]);
		}
		synchronized (wells)
		{
			assertEquals("[Smart, Review]", protocols.toString());
			// The six wells the smart protocol leaves in: the 2 x 2 corner A01, A02, B01, B02 plus
			// the diagonal C03 and D04 (A01 and B02 belong to both).
			assertEquals(new HashSet<String>(List.of("A01", "A02", "B01", "B02", "C03", "D04")), new HashSet<String>(wells.get(0)));
			// Requiring between one and five picked wells keeps the final comparison meaningful,
			// since neither an empty second pass nor one of all six wells would show that any
			// picking took place.
			assertTrue(results.toString(), picked.size() > 0 && picked.size() < 6);
			assertEquals(picked, new HashSet<String>(wells.get(1)));
			// Sets drop duplicates, so the sizes are compared too, which fails if the second pass
			// imaged any well twice.
			assertEquals(picked.size(), wells.get(1).size());
		}
	}

	/**
	 * A stack shown in Results, then the smart scan without Review at its end (the box unticked in
	 * an earlier Run): the analysis runs on the stack the first pass acquired and writes its
	 * results beside it, and the stack shown keeps no results of that run. Back in Results, still
	 * showing that stack, Run All with the smart protocol's analysis (the protocol opened again)
	 * analyses the stack shown and shows its wells, and the acquired stacks keep their results.
	 */
	@Test
	public void smartScanWithoutReviewAnalysesTheStackItAcquired() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File shown = TestImageStacks.write(m_Folder.newFolder("shown"), "shown", 1, "A - 1", "B - 2");
		SwingUtilities.invokeAndWait(() -> {
			window.displayAnalysisModeUI();
			OpenImageStackFileAction.exec(shown, true);
		});
		File firstStack;
		// The preference is changed for the scan only and restored in finally, so other tests in
		// the same program see it on again even if the scan fails.
		BoxerPreferences.getSharedInstance().setAutoDisplayReviewMode(false);
		try
		{
			firstStack = _scanSmartProtocol(window, new ArrayList<String>(), new ArrayList<List<String>>());
		}
		finally
		{
			BoxerPreferences.getSharedInstance().setAutoDisplayReviewMode(true);
		}
		assertTrue("no results beside the acquired stack", new File(firstStack.getPath() + ".1.csv").isFile());
		assertFalse("the stack shown in Results was analysed", new File(shown.getPath() + ".1.csv").exists());

		byte[] firstResults = Files.readAllBytes(new File(firstStack.getPath() + ".1.csv").toPath());
		// Taken after both passes have ended, this is the session's destination at that point,
		// which the last assertion expects to stay without results.
		final File secondStack = AcquisitionSessionManager.getSharedInstance().getXdceDestinationFile();
		// Sets the file the Open dialog answers with, and clears it right after so later dialogs
		// are not answered with it.
		ProgramDriver.s_ChosenFile = new File(m_Folder.getRoot(), "Smart.xaqp");
		SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
		ProgramDriver.s_ChosenFile = null;
		final JTable[] table = new JTable[1];
		SwingUtilities.invokeAndWait(() -> {
			window.displayAnalysisModeUI();
			ProgramDriver.find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run All").doClick();
		});
		// Polls up to 600 times at 100 ms, about a minute, until a results table is showing and
		// the shown stack's results file exists; the table is looked up on the event thread.
		for (int i = 0; i < 600 && (table[0] == null || !new File(shown.getPath() + ".1.csv").isFile()); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> table[0] = ProgramDriver.find((Container) BoxerAppWindow.getAnalysisUI(), JTable.class, null));
		}
		assertTrue("no results beside the stack shown", new File(shown.getPath() + ".1.csv").isFile());
		assertEquals(2, table[0].getRowCount());
		assertEquals(new HashSet<Object>(List.of("A01", "B02")), new HashSet<Object>(List.of(table[0].getValueAt(0, 0), table[0].getValueAt(1, 0))));
		// Byte-for-byte equality shows that Run All did not rewrite the first pass's results.
		assertArrayEquals(firstResults, Files.readAllBytes(new File(firstStack.getPath() + ".1.csv").toPath()));
		assertFalse("the second pass's stack was analysed", new File(secondStack.getPath() + ".1.csv").exists());
	}

	/**
	 * Opens a protocol of six wells whose shipped ImageThresholding analysis picks the wells of a
	 * review protocol of the whole plate (it has no AcquisitionMap), and scans it through Scan and
	 * Run until both passes end; the name of each pass's protocol and the wells it imaged are
	 * added to the lists. Returns the first pass's stack.
	 */
	private File _scanSmartProtocol(BoxerAppWindow window, final List<String> protocols, final List<List<String>> wells) throws Exception
	{
		// Both files sit in the test's folder; the smart protocol refers to the review protocol by
		// its absolute path.
		File review = new File(m_Folder.getRoot(), "Review.xaqp");
		File smart = new File(m_Folder.getRoot(), "Smart.xaqp");
		Files.write(review.toPath(), _protocol("Review", "<PlateMap>", "").getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder excludes = new StringBuilder("<PlateMap><AcquisitionMap>");
		// Excludes every well of the 8 x 12 plate except rows 1-2 by columns 1-2 and the diagonal
		// (1,1) to (4,4), leaving six wells; for example, row 3 column 3 stays in while row 3
		// column 4 is excluded.
		for (int row = 1; row <= 8; row++)
			for (int col = 1; col <= 12; col++)
				if (!(row <= 2 && col <= 2) && !(row == col && row <= 4))
					excludes.append("<Exclude row=\"" + row + "\" col=\"" + col + "\"/>");
		// Attributes that turn review and analysis on and point at the review file, then one
		// Analysis child with the threshold and minimum area; the text closes the
		// ReviewScanProtocol element that _protocol opens.
		String analysis = " activeAnalyses=\"ImageThresholding.1\" reviewScanProtocol=\"" + review.getAbsolutePath()
				+ "\" use=\"true\" useAnalysis=\"true\"><Analysis Parameters=\"ClassName=ImageThresholding;InstanceName=1;Threshold=1000;MinimumArea="
				+ MINIMUM_AREA + "\"/></ReviewScanProtocol>";
		Files.write(smart.toPath(), _protocol("Smart", excludes + "</AcquisitionMap>", analysis).getBytes(StandardCharsets.ISO_8859_1));

		final File[] firstStack = new File[1];
		final CountDownLatch passes = new CountDownLatch(2);
		// Runs for every acquisition event; this registration is never undone, so once the count
		// has reached zero the listener returns at once in later tests.
		EventNotifier.addImgAcquisitionEventListener(e -> {
			synchronized (wells)
			{
				if (passes.getCount() == 0)
					return;
				// A plate scan start opens a new entry, and each new well is added to the latest
				// entry, so a well event before any start would fail on the empty list.
				if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED)
				{
					protocols.add(ProtocolConfig.getCurrentProtocol().getNameP());
					wells.add(new ArrayList<String>());
				}
				else if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL)
					wells.get(wells.size() - 1).add(e.getCurrentWellInfo().getWellID());
				else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED || e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED)
				{
					// The first pass to finish or fail records the session's destination file,
					// which is the first pass's stack.
					if (firstStack[0] == null)
						firstStack[0] = AcquisitionSessionManager.getSharedInstance().getXdceDestinationFile();
					passes.countDown();
				}
			}
		});
		// The flag keeps the dialog answering from being set up more than once in this JVM, whose
		// program all tests share.
		if (!s_Answering)
			ProgramDriver.answerDialogs("", "Run");
		s_Answering = true;
		ProgramDriver.s_ChosenFile = smart;
		SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
		ProgramDriver.s_ChosenFile = null;
		SwingUtilities.invokeAndWait(() -> ProgramDriver.find(window, AbstractButton.class, "Scan").doClick());
		// Waits at most 150 seconds for both passes to end; on timeout the assertion message lists
		// the wells seen and the dialogs shown.
		boolean ended = passes.await(150, TimeUnit.SECONDS);
		synchronized (wells)
		{
			assertTrue("passes: " + wells + " " + ProgramDriver.dialogs(), ended);
			return firstStack[0];
		}
	}

	/** The shipped protocol under the name, with the plate map start and the Smart Scan settings replaced. */
	private static String _protocol(String name, String plateMap, String reviewScan) throws Exception
	{
		// Reads the shipped default protocol from the classpath as ISO-8859-1, so every byte maps
		// to one char and writing back with the same charset changes nothing but the replacements.
		try (InputStream in = ReviewScanManagerTest.class.getResourceAsStream("/protocols/Default.xaqp"))
		{
			// Renames the protocol, swaps the instrument name and replaces every <PlateMap> start
			// tag with the given text, for example one followed by an AcquisitionMap.
			String xml = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("name=\"Default\"", "name=\"" + name + "\"")
					.replace("IN Cell Analyzer 2200", "Cell DIVE").replace("<PlateMap>", plateMap);
			// An empty reviewScan keeps the shipped settings; otherwise the first self-closing
			// ReviewScanProtocol element becomes an open tag with the given attributes and body,
			// which must close the element itself.
			return reviewScan.isEmpty() ? xml : xml.replaceFirst("<ReviewScanProtocol [^>]*/>", "<ReviewScanProtocol" + reviewScan);
		}
	}
}
