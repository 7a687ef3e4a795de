package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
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
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		EventNotifier.addImgAcquisitionEventListener(e -> {
			DataReviewCompositeRenderer explorer = window.getActiveImageExplorer();
			if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL && started.getCount() > 0)
			{
				explorerAtFirstWell.add(explorer.getDataReviewModel().getDRImageStack() + ", enabled " + explorer.getToolbar().getContrastControl().isEnabled());
				started.countDown();
			}
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED)
				cancelled.countDown();
		});
		// the Run dialog is run, Stop's question answered Yes
		ProgramDriver.answerDialogs("SCAN:", "Run");
		SwingUtilities.invokeAndWait(() -> ProgramDriver.find(window, AbstractButton.class, "Scan").doClick());
		assertTrue("the scan did not start", started.await(60, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> ProgramDriver.find(window, AbstractButton.class, "Stop").doClick());
		assertTrue("the scan did not stop", cancelled.await(60, TimeUnit.SECONDS));

		assertEquals("[null, enabled false]", explorerAtFirstWell.toString());
		SwingUtilities.invokeAndWait(() -> assertTrue(window.getActiveImageExplorer().getToolbar().getContrastControl().isEnabled()));
	}
}
