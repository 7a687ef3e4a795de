/*
 * Checks the volume viewer end to end. A 3D image stack is written to a temporary folder, and the
 * viewer dialog is opened and closed once on the Swing thread. The stack is then loaded into a
 * data model, whose status events release a latch once the views exist. The test checks the
 * channel data, the overview image and the front view against the ball that TestImageStacks draws
 * in every slice.
 */
package com.api.applications.boxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.ui.dialogs.volumeviewer.VolumeViewerDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The volume renderer: its viewer opens with no image stack, and an image stack acquired in 3D,
 * opened as the viewer's Open button does, is read and turned into views of the volume.
 */
public class VolumeRendererTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void aChosenImageStackIsShownAsAVolume() throws Exception
	{
		// Called before the stack is written or the application object is built, so both run under
		// the temporary home.
		TemporaryHome.use();
		// 8 Z slices of one well; each slice is a 64 x 64 ball around (32, 32), and the ball has a
		// radius of at least about 4.7 pixels even in the outer slices.
		File xdce = TestImageStacks.write(m_Tmp.getRoot(), "Volume", 8, "B - 2");
		// Built only for the side effects of its constructor; the instance is not kept.
		new VolumeRenderer.VolumeRendererApplication("Cell DIVE", "cell_dive");
		// the viewer as the program opens it, before any image stack is chosen
		SwingUtilities.invokeAndWait(() -> new VolumeViewerDialog(null).dispose());

		VolumeViewerDataModel model = new VolumeViewerDataModel();
		// A latch is used because the property change may be fired on another thread than the
		// test's; it opens on the first matching status.
		CountDownLatch views = new CountDownLatch(1);
		model.addPropertyChangeListener(e -> {
			// the status text is the event's first value
			if ("Finished creating views".equals(e.getOldValue()))
				views.countDown();
		});
		// The two boolean arguments are passed as the viewer's Open button would pass them.
		model.loadImageStack(xdce, true, true);
		// await gives false after 60 seconds, which fails the test instead of hanging it when the
		// status never comes.
		assertTrue(views.await(60, TimeUnit.SECONDS));

		// One entry for each of the 8 Z slices the stack was written with.
		assertEquals(8, model.getChannelData(0).length);
		// the overview: every 4th pixel of the field, the ball bright on the dark ground
		BufferedImage overview = model.getNavigationImage();
		// 64 field pixels sampled every 4th give 16.
		assertEquals(16, overview.getWidth());
		// Overview (8, 8) is field pixel (32, 32), the ball's centre, which is inside the ball in
		// every slice.
		assertTrue(_brightness(overview, 8, 8) > 200);
		// Overview (0, 0) is the field's corner, about 45 pixels from the centre, outside the
		// ball's largest radius of 24.
		assertTrue(_brightness(overview, 0, 0) < 60);
		// the view from the front: the region in the middle of the field, inside the ball
		BufferedImage front = model.getBufferedImage(0);
		// The front view covers exactly the region of interest's width.
		assertEquals(model.getROI().width, front.getWidth());
		assertTrue(_brightness(front, 8, 8) > 200);
	}

	/** The largest of the pixel's colour components: the channel has a colour of its own. */
	private static int _brightness(BufferedImage image, int x, int y)
	{
		// getRGB gives packed ARGB, alpha in the top byte.
		int rgb = image.getRGB(x, y);
		// Shifts bind before &, so each term is one 8-bit component; 0xFF20C040 gives red 32,
		// green 192 and blue 64, so the result is 192.
		return Math.max(rgb >> 16 & 0xff, Math.max(rgb >> 8 & 0xff, rgb & 0xff));
	}
}
