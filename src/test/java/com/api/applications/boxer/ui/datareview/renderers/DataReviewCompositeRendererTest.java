package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data review explorer that the running program's window shows: a scan shown in Review clears
 * and locks it while it runs, the end of a scan unlocks its tool bar, and an opened image's title
 * goes to the window that holds it.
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
			explorer.getToolbar().lockUI();
			assertFalse(explorer.getToolbar().getContrastControl().isEnabled());

			window.evtImgAcqusition(new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED, 0));
			assertTrue(explorer.getToolbar().getContrastControl().isEnabled());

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
		ImageStackConfig.loadFile(xdce);
		SwingUtilities.invokeAndWait(() -> window.getActiveImageExplorer().getDataReviewModel().setDRIWFZTIndices(ImageStackConfig.getOpenedImageStack(), "A01", 0, 0, 0));
		final List<String> explorerAtFirstWell = new Vector<String>();
		ProgramDriver.scanToFirstWellThenStop(window, "SCAN:", () -> {
			DataReviewCompositeRenderer explorer = window.getActiveImageExplorer();
			explorerAtFirstWell.add(explorer.getDataReviewModel().getDRImageStack() + ", enabled " + explorer.getToolbar().getContrastControl().isEnabled());
		});

		assertEquals("[null, enabled false]", explorerAtFirstWell.toString());
		SwingUtilities.invokeAndWait(() -> assertTrue(window.getActiveImageExplorer().getToolbar().getContrastControl().isEnabled()));
	}
}
