package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The data review explorer that the running program's window shows: the end of a scan unlocks its
 * tool bar, and an opened image's title goes to the window that holds it.
 */
public class DataReviewCompositeRendererTest
{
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
}
