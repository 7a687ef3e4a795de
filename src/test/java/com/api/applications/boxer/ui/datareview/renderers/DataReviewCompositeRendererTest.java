/*
 * Drives the running window's data review explorer through scan events and user actions, and
 * checks its toolbar's contrast control and the stack it shows. Stack files are written into a
 * TemporaryFolder with TestImageStacks, loaded through ImageStackConfig, and handed to the
 * explorer's model on the event thread. The scan tests let ProgramDriver click through dialogs
 * while the test polls, and they read UI state only inside invokeAndWait. The refusal test swaps
 * in a protocol with every well excluded and reopens the shipped Default.xaqp afterwards, so later
 * tests in the same program see the usual protocol.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.dialogs.AcquisitionSessionDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data review explorer that the running program's window shows: a scan shown in Review clears
 * and locks it while it runs, a scan that its checks refuse leaves it as it was, the end of a scan
 * unlocks its tool bar, and an opened image's title goes to the window that holds it.
 */
public class DataReviewCompositeRendererTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void aScanEndUnlocksTheExplorerAndAnImageTitleReachesTheWindow() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			DataReviewCompositeRenderer explorer = window.getActiveImageExplorer();
			// Locking first gives the cancel event something to undo; the next assertion checks
			// that the lock took.
			explorer.getToolbar().lockUI();
			assertFalse(explorer.getToolbar().getContrastControl().isEnabled());

			// A cancelled plate scan must unlock the toolbar just as a finished one does; the
			// event is built from its id and 0.
			window.evtImgAcqusition(new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED, 0));
			assertTrue(explorer.getToolbar().getContrastControl().isEnabled());

			// Only the suffix after ": " is checked, because the window adds its own text before
			// the image title.
			explorer.updateFrameTitle("TIFF Image: cells");
			assertTrue(window.getTitle(), window.getTitle().endsWith(": TIFF Image: cells"));
		});
	}

	/**
	 * From the first well of a scan shown in Review, the explorer shows no image and its tool bar
	 * is locked; Stop unlocks it.
	 */
	@Test
	public void aScanShownInReviewClearsAndLocksTheExplorerUntilItStops() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		// the explorer shows a field, as a double click in the plate overview has it do
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "shown", 1, "A - 1");
		// Loading makes the file the opened stack; the next line hands that stack to the model
		// with well A01 and the remaining indices 0.
		ImageStackConfig.loadFile(xdce);
		SwingUtilities.invokeAndWait(() -> window.getActiveImageExplorer().getDataReviewModel().setDRIWFZTIndices(ImageStackConfig.getOpenedImageStack(), "A01", 0, 0, 0));
		// Collects what the callback sees at the first well. The expected "[null, enabled false]"
		// means the stack was cleared and the control was locked.
		final List<String> explorerAtFirstWell = new Vector<String>();
		ProgramDriver.scanToFirstWellThenStop(window, "SCAN:", () -> {
			DataReviewCompositeRenderer explorer = window.getActiveImageExplorer();
			explorerAtFirstWell.add(explorer.getDataReviewModel().getDRImageStack() + ", enabled " + explorer.getToolbar().getContrastControl().isEnabled());
		});

		assertEquals("[null, enabled false]", explorerAtFirstWell.toString());
		// After scanToFirstWellThenStop returns, the Stop must have re-enabled the control.
		SwingUtilities.invokeAndWait(() -> assertTrue(window.getActiveImageExplorer().getToolbar().getContrastControl().isEnabled()));
	}

	/**
	 * A protocol with every well excluded is opened and scanned: the scan is refused ("At least one
	 * field needs to be selected.") and the explorer still shows its stack, its tool bar enabled.
	 */
	@Test
	public void aScanRefusedByItsChecksLeavesTheExplorerAsItWas() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "shown", 1, "A - 1");
		ImageStackConfig.loadFile(xdce);
		SwingUtilities.invokeAndWait(() -> window.getActiveImageExplorer().getDataReviewModel().setDRIWFZTIndices(ImageStackConfig.getOpenedImageStack(), "A01", 0, 0, 0));
		// The shipped protocol is read and written as ISO-8859-1, which maps each byte to one char
		// and back, so every byte survives the round trip whatever the file's real encoding.
		String shipped;
		try (InputStream in = getClass().getResourceAsStream("/protocols/Default.xaqp"))
		{
			shipped = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		StringBuilder excludes = new StringBuilder("<PlateMap><AcquisitionMap>");
		// 8 rows by 12 columns gives 96 Exclude elements, one for every well of the plate.
		for (int row = 1; row <= 8; row++)
			for (int col = 1; col <= 12; col++)
				excludes.append("<Exclude row=\"" + row + "\" col=\"" + col + "\"/>");
		File noWells = m_Folder.newFile("NoWells.xaqp");
		// The excludes go in as a new AcquisitionMap right before the rest of the PlateMap.
		// String.replace changes every "<PlateMap>" occurrence, so the shipped file is expected to
		// hold just one.
		Files.write(noWells.toPath(), shipped.replace("<PlateMap>", excludes + "</AcquisitionMap>").getBytes(StandardCharsets.ISO_8859_1));

		// its messages answered; Run clicked once, as its warnings and refusal come in dialogs over it
		ProgramDriver.answerDialogs("REFUSED:", null);
		// Set before Open is clicked, because the Open menu item takes its file from s_ChosenFile.
		ProgramDriver.s_ChosenFile = noWells;
		SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
		final AcquisitionSessionDialog run = AcquisitionSessionDialog.getSharedInstance(null);
		// invokeLater rather than invokeAndWait, so the test thread is not held if the click opens
		// a modal dialog.
		SwingUtilities.invokeLater(() -> ProgramDriver.find(window, AbstractButton.class, "Scan").doClick());
		// Polls up to 300 times 100 ms, about 30 s, for the Run dialog to show.
		for (int i = 0; i < 300 && !run.isShowing(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeLater(() -> ProgramDriver.find(run, AbstractButton.class, "Run").doClick());
		final List<String> explorer = new Vector<String>();
		// Polls for up to about 30 s. A record is added only after the Run dialog has closed and
		// the status label ends with the refusal text, so an empty list at the end means the
		// refusal never showed.
		for (int i = 0; i < 300 && explorer.isEmpty(); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				DataReviewCompositeRenderer shown = window.getActiveImageExplorer();
				if (!run.isShowing() && ProgramDriver.find(window, IUIStatusLabel.class, null).getText().endsWith("At least one field needs to be selected."))
					explorer.add((shown.getDataReviewModel().getDRImageStack() == ImageStackConfig.getOpenedImageStack()) + ", enabled " + shown.getToolbar().getContrastControl().isEnabled());
			});
		}
		// the protocol of the other tests, the shipped one, again
		ProgramDriver.s_ChosenFile = m_Folder.newFile("Default.xaqp");
		Files.write(ProgramDriver.s_ChosenFile.toPath(), shipped.getBytes(StandardCharsets.ISO_8859_1));
		SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
		ProgramDriver.s_ChosenFile = null;

		assertEquals("[true, enabled true]", explorer.toString());
	}
}
