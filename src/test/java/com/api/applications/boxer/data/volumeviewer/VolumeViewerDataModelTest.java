package com.api.applications.boxer.data.volumeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.VolumeRenderer;
import com.api.applications.boxer.data.imagestack.TestImageStacks;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sub-region of the volume viewer on an image stack whose images are wider than high. */
public class VolumeViewerDataModelTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void theRegionOfAWideImageIsClippedToItsWidthAndHeight() throws Exception
	{
		TemporaryHome.use();
		File xdce = TestImageStacks.write(m_Tmp.getRoot(), "Wide", 4, "B - 2");
		// the same stack with images 96 pixels wide and 64 high
		for (File tif : m_Tmp.getRoot().listFiles())
			if (tif.getName().endsWith(".tif"))
				ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_USHORT_GRAY), "tif", tif);
		new VolumeRenderer.VolumeRendererApplication("Cell DIVE", "cell_dive");

		VolumeViewerDataModel model = new VolumeViewerDataModel();
		final CountDownLatch views = new CountDownLatch(1);
		model.addPropertyChangeListener(e -> {
			if ("Finished creating views".equals(e.getOldValue()))
				views.countDown();
		});
		model.loadImageStack(xdce, true, true);
		assertTrue(views.await(60, TimeUnit.SECONDS));

		assertEquals(new Rectangle(0, 0, 96, 64), model.getFullSize());
		// the whole image chosen as the region
		model.setROI(new Rectangle(0, 0, 96, 64));
		assertEquals(new Rectangle(0, 0, 96, 64), model.getROI());
		// a region 32 high moved to centre 60 stays inside the image's 64 rows
		model.setROIHeight(32);
		model.setROICenterY(60);
		assertEquals(new Rectangle(0, 44, 96, 20), model.getROI());
	}
}
