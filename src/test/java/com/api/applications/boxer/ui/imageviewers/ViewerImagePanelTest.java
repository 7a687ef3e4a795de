/*
 * Drives real viewer panels on the event thread. The first test uses ShownViewer to check zoom to
 * fit and the mapping from canvas points to image pixels. The others build a ColorViewerImagePanel
 * or SingleChannelViewerImagePanel over a DataReviewViewerModel and check what stays shown or
 * drawn as the model moves to another time point, well, colour or channel. _dapiAndFitc writes and
 * opens the stacks, and _drawn reads back what the canvas rendered.
 */
package com.api.applications.boxer.ui.imageviewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.ui.datareview.models.DataReviewByChannelProxyModel;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.RGBColorTableModel;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.image.ImageMouseAdapter;
import com.api.image.ImageMouseEvent;
import com.api.image.formats.ScannerImage;
import com.api.tools.displayscaling.ColorDisplayScalingModel;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's zoom to fit, and the image pixel that a point of its canvas shows; the colour
 * viewer's channels at another time point and in another well, and the colour chosen for one.
 */
public class ViewerImagePanelTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void zoomFitsTheImageAndCanvasPointsMapToImagePixels() throws Exception
	{
		// A one-element holder lets the anonymous listener record the last event for the
		// assertions that follow each dispatch.
		final ImageMouseEvent[] heard = new ImageMouseEvent[1];
		ShownViewer.use(panel -> {
			ScannerImage image = new ScannerImage(800, 300, 1, 1, 1, 4);
			// 400 x 300 of canvas over 800 x 300 of image: the width limits the zoom to 50 %.
			assertEquals(50, panel.determineZoomToFitScale(image));
			// Setting the image centres the view on the image's own centre.
			panel.set5DImage(image);
			assertEquals(new Point(image.getCenterX(), image.getCenterY()), panel.getImageCenterPoint());

			panel.addImageMouseListener(new ImageMouseAdapter() {
				@Override
				public void mousePressed(ImageMouseEvent e) {
					heard[0] = e;
				}
			});
			// The scale is in percent, as the 50 from zoom to fit shows.
			panel.setScale(200);
			panel.setImageCenterPoint(100, 50);
			// At 200 % the canvas middle (200, 150) shows pixel (100, 50); 10 screen pixels
			// left and 4 up are 5 and 2 image pixels.
			panel.getImageCanvas().dispatchEvent(new MouseEvent(panel.getImageCanvas(), MouseEvent.MOUSE_PRESSED,
				0L, 0, 190, 146, 1, false, MouseEvent.BUTTON1));
			// dispatchEvent delivers the event synchronously on this thread, so heard[0] is
			// already set: 100 - 10 / 2 = 95 and 50 - 4 / 2 = 48.
			assertEquals(95, heard[0].getImageX());
			assertEquals(48, heard[0].getImageY());
			// A point left of the image is kept to its first column.
			panel.setImageCenterPoint(0, 50);
			// Canvas x 10 is 190 screen pixels left of the middle 200, which at 200 % is 95 image
			// pixels left of column 0, giving -95.
			panel.getImageCanvas().dispatchEvent(new MouseEvent(panel.getImageCanvas(), MouseEvent.MOUSE_PRESSED,
				0L, 0, 10, 150, 1, false, MouseEvent.BUTTON1));
			// The raw coordinate is not clamped, so a caller that needs a pixel inside the image
			// must read the constrained one.
			assertEquals(-95, heard[0].getImageX());
			assertEquals(0, heard[0].getConstrainedImageX());
		});
	}

	@Test
	public void aTimePointOfAScheduleWithNoWavesKeepsTheChannelsShown() throws Exception
	{
		TemporaryHome.use();
		// The panel and model are Swing objects, so the test runs on the event thread and turns
		// checked exceptions into AssertionError so that they fail the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				// two points, as the Time Series card makes them: the schedule has no Waves
				AcquisitionProtocol protocol = new AcquisitionProtocol(false);
				// The schedule is enabled with two time points, so time index 1 exists.
				TimeSchedule schedule = protocol.getPlateMap().getTimeSchedule();
				schedule.setEnabled(true);
				schedule.getTimes().addTimePoint(new TimePoint(protocol, 0, 0));
				schedule.getTimes().addTimePoint(new TimePoint(protocol, 1, 60000));
				// The stack has the protocol but an empty Images element.
				ImageStack stack = new ImageStack();
				stack.setProtocol(protocol);
				stack.setImagesElement(new Images());
				DataReviewViewerModel model = new DataReviewViewerModel();
				ColorViewerImagePanel panel = new ColorViewerImagePanel(null, model);
				model.setDRImageStack(stack);
				ScannerImage image = new ScannerImage(8, 8, 1, 2, 2, 4);
				// Channel 0 hidden and channel 1 shown make an uneven mix, so a reset to defaults
				// would be seen.
				image.setChannelEnabled(0, false);
				image.setChannelEnabled(1, true);
				panel.set5DImage(image);
				// Captured before the time change and compared with whatever image the panel holds
				// afterwards.
				boolean[] shown = image.getChannelEnabledArray();

				// Moving to the second time point must keep the enabled channels as they were.
				model.setDRTimeIndex(1);
				assertArrayEquals(shown, panel.get5DImage().getChannelEnabledArray());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aChannelTurnedOffStaysOffInWhatIsDrawnAfterAWellChange() throws Exception
	{
		// two wells whose DAPI and FITC images are alike
		ImageStack stack = _dapiAndFitc("A - 1", "A - 2");
		SwingUtilities.invokeAndWait(() -> {
			try {
				DataReviewViewerModel model = new DataReviewViewerModel();
				ColorViewerImagePanel panel = new ColorViewerImagePanel(null, model);
				// Loads well A - 1 into the model the panel listens to, so the panel has an image
				// before its channels are changed.
				model.setDRIWFZTIndices(stack, "A - 1", 0, 0, 0);
				// FITC turned off as the channel table does it
				panel.get5DImage().setChannelsEnabled(new boolean[] { true, false });
				((ColorDisplayScalingModel) panel.getDisplayScalingModel()).refresh();
				// The pixels drawn with FITC off become the reference. The other well's images are
				// alike, so any difference there means FITC came back.
				int[] shown = _drawn(panel);

				// Only the well changes; the other indices stay as set.
				model.setDRWellId("A - 2");
				assertArrayEquals("drawn in A - 2", shown, _drawn(panel));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aColourChosenForAChannelInTheTableIsDrawn() throws Exception
	{
		ImageStack stack = _dapiAndFitc("A - 1");
		SwingUtilities.invokeAndWait(() -> {
			try {
				DataReviewViewerModel model = new DataReviewViewerModel();
				ColorViewerImagePanel panel = new ColorViewerImagePanel(null, model);
				model.setDRIWFZTIndices(stack, "A - 1", 0, 0, 0);
				// the channel table as the tool bar gives it the viewer
				ColorImageWavelengthColorMapSetupPanel chooser = new ColorImageWavelengthColorMapSetupPanel(null);
				chooser.setModel((ColorDisplayScalingModel) panel.getDisplayScalingModel());
				chooser.setImageCanvas(panel.getImageCanvas());
				// The chooser's table is where a user picks colours, so editing it follows the
				// same path as a click.
				JTable table = ProgramDriver.find(chooser, JTable.class, null);

				// R clicked for DAPI, which was blue
				table.changeSelection(0, RGBColorTableModel.COLUMN_RED, false, false);
				// Starting and then stopping the edit commits the cell, as a click on the R box
				// would, changing DAPI's colour in the model.
				table.editCellAt(0, RGBColorTableModel.COLUMN_RED);
				table.getCellEditor().stopCellEditing();
				// ORing every drawn pixel keeps any bit set anywhere, so red anywhere passes and
				// blue must be absent from every pixel.
				int all = 0;
				for (int p : _drawn(panel))
					all |= p;
				assertTrue("red drawn", (all & 0xff0000) != 0);
				// 0xff masks the blue byte of the packed RGB. DAPI was blue, so zero here means
				// red replaced it rather than being added to it.
				assertEquals("blue drawn", 0, all & 0xff);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aChannelPanelScalesItsImageByItsOwnChannel() throws Exception
	{
		ImageStack stack = _dapiAndFitc("A - 1");
		// DAPI far brighter than FITC, as the stack's XDCE gives each image's range; the images
		// of A01 found on disk, as the overview finds them
		stack.findImagesByWellAndField("A01", 0);
		// Wave index 0 is DAPI and 1 is FITC, in the order passed to _dapiAndFitc. The ranges 5000
		// to 9000 and 100 to 1000 do not overlap, so a range taken from the wrong channel fails
		// the asserts.
		for (Image image : stack.getImagesElement().getImageSet()) {
			image.setMinInten(image.getWaveIndex() == 0 ? 5000 : 100);
			image.setMaxInten(image.getWaveIndex() == 0 ? 9000 : 1000);
		}
		SwingUtilities.invokeAndWait(() -> {
			try {
				// the FITC panel of a colour viewer's channel strip
				DataReviewViewerModel model = new DataReviewViewerModel();
				// A proxy over the shared model that presents only channel index 1, under the
				// label given.
				DataReviewByChannelProxyModel fitc = new DataReviewByChannelProxyModel(model);
				fitc.setDRChannelIndex(1, "FITC | FITC");
				SingleChannelViewerImagePanel panel = new SingleChannelViewerImagePanel(null, fitc, null, null);
				// The indices are set after the panel exists, so the panel takes its scaling from
				// the model's change.
				model.setDRIWFZTIndices(stack, "A01", 0, 0, 0);

				// The expected values are FITC's own 100 and 1000; DAPI's 5000 or 9000 would mean
				// the panel scaled by the wrong channel.
				assertEquals(100f, panel.getDisplayScalingModel().getUiMin(0), 0f);
				assertEquals(1000f, panel.getDisplayScalingModel().getUiMax(0), 0f);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A stack of DAPI and FITC images in the wells given, opened in a home of its own. */
	private ImageStack _dapiAndFitc(String... wells) throws Exception
	{
		// Called before the stack is written and loaded, as in the other tests that open stacks.
		TemporaryHome.use();
		// loadFile opens the written XDCE, and getOpenedImageStack then returns that stack, so the
		// two calls must stay in this order.
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "stack", new String[] { "DAPI", "FITC" }, 1, wells), true);
		return ImageStackConfig.getOpenedImageStack();
	}

	/** The pixels the panel's canvas has drawn. */
	private static int[] _drawn(ViewerImagePanel panel)
	{
		BufferedImage frame = panel.getImageCanvas().getPixelRenderer().getBufferedImageFrame().getBufferedImage();
		// With the scan size equal to the width, getRGB returns the whole frame row by row as
		// packed ARGB ints, so two calls give arrays that compare element by element.
		return frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth());
	}
}
