/*
 * Exercises the Review plate overview with small stacks that TestImageStacks writes and
 * ImageStackConfig loads as the opened stack. The three tests cover the heat map legend's
 * statistics, a Thumbnails scan start on a fresh model, and the field popup of a clicked well.
 * Stacks are loaded on the test thread, while model changes and reads happen inside invokeAndWait.
 * The legend's private m_Scale field is read through reflection, and the pointed row and column
 * fields are set directly to place the mouse over a well.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.events.LclPlateIndexEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewOverviewModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ImageViewerPanel;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.scripting.impl.JyHeatMapScale;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The running program's plate overview in Review: the heat map's legend gives the mean and the
 * standard deviation of the values of the images it shows; a scan's start reaches an overview
 * that has shown no stack; the field popup of a clicked well shows its fields.
 */
public class DataReviewPlateOverviewRendererTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void theHeatMapLegendCountsEachWellOnce() throws Exception
	{
		RunningProgram.window();
		// Two well labels, A - 1 and A - 2; the loop below gives their images mean intensities 150
		// and 250.
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "twoWells", 1, "A - 1", "A - 2"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		// Intensities are set on the image objects before the model receives the stack, so the
		// heat map reads these values.
		for (Image image : stack.getImagesElement().getImageSet())
			image.setMeanInten(image.getWellLabel().equals("A - 1") ? 150 : 250);
		final String[] legend = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			DataReviewOverviewModel model = (DataReviewOverviewModel) BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel();
			model.setDRImageStack(stack);
			model.setDRChannelIndex(0, "DAPI", false);
			model.setDisplayAllFields(false);
			model.setMapType("Mean Intensity");
			DataReviewPlateOverviewRenderer plate = BoxerAppWindow.getDataReviewOverviewRenderer().getPlateIndexPanel();
			// Rescales with null arguments; the legend is then read from the private m_Scale
			// field.
			plate.rescaleHeatMap(null, null);
			try
			{
				Field scale = DataReviewPlateOverviewRenderer.class.getDeclaredField("m_Scale");
				scale.setAccessible(true);
				legend[0] = ((JyHeatMapScale) scale.get(plate)).getMainLabel();
			}
			catch (ReflectiveOperationException e)
			{
				// Turns a reflection failure into an AssertionError, because the Runnable lambda
				// cannot throw checked exceptions.
				throw new AssertionError(e);
			}
		});

		// 150 and 250: mean 200, sample standard deviation 70.71
		assertTrue(legend[0], legend[0].endsWith("Mean Intensity: 200.00 +/- 70.71"));
	}

	/**
	 * A scan started with the Thumbnails map chosen before Review showed any stack hands its stack
	 * to the overview at its start, which then has no wells yet: the scan starts.
	 */
	@Test
	public void aScanStartsWithThumbnailsChosenBeforeAnyStackWasShown() throws Exception
	{
		RunningProgram.window();
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "scan", 1, "A - 1"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		SwingUtilities.invokeAndWait(() -> {
			// A new model and renderer, not the window's, so this overview has never shown a
			// stack. The test has no assertion: it passes as long as these calls throw nothing.
			DataReviewOverviewModel model = new DataReviewOverviewModel();
			new DataReviewPlateOverviewRenderer(model);
			model.setMapType("Thumbnails");
			// as AcquisitionSessionManager.startAcquisitionSession does
			model.setDRIWFZTIndices(stack, "A01", 0, 0, 0);
		});
	}

	/**
	 * A click on a well whose thumbnails were never made opens the field popup with that well's
	 * field shown: the thumbnail is made for it.
	 */
	@Test
	public void aClickOnAWellShowsItsFieldBeforeItsThumbnailWasMade() throws Exception
	{
		RunningProgram.window();
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "clicked", 1, "A - 1"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		final ImageViewerPanel[] popup = new ImageViewerPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			DataReviewOverviewRenderer overview = BoxerAppWindow.getDataReviewOverviewRenderer();
			overview.getDataReviewModel().setDRImageStack(stack);
			// Takes the first scanned well of the stack; with a single well label that well is A -
			// 1.
			ScannedWellInfo well = stack.retrieveScannedWellsFromImageStack2().values().iterator().next();
			DataReviewPlateOverviewRenderer plate = overview.getPlateIndexPanel();
			// the well under the mouse, and the event an Alt click on it sends
			plate.m_CurrentPointedRow = 1;
			plate.m_CurrentPointedCol = 1;
			plate.LocalPlateIndexEvents.notifyListeners(new LclPlateIndexEvent(plate, LclPlateIndexEvent.EID_WELL_SINGLE_CLICK, well));
			// The popup is the visible JDialog whose first content component is an
			// ImageViewerPanel. If none shows, popup[0] stays null and the assertion after the
			// block throws NullPointerException.
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof ImageViewerPanel)
					popup[0] = (ImageViewerPanel) ((JDialog) w).getContentPane().getComponent(0);
		});
		// the popup marks each field it has a thumbnail for
		assertEquals(1, popup[0].getScannedWellInfo().getScannedFields()[0]);
	}
}
