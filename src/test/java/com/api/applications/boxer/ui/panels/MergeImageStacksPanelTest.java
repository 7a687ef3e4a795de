/*
 * Writes two test stacks in separate folders, a with wells A - 1 and B - 1 and b with A - 1. It
 * merges them with MergeImageStacksPanel.mergeImageStacks into a third folder under the name
 * Merged. It then opens the returned file as the current stack and checks its images and protocol.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two image stacks of the same protocol merge into one stack that holds the images of both,
 * copied beside it (a name that is taken gets " (2)"), and reads as an image stack.
 */
public class MergeImageStacksPanelTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void twoStacksOfOneProtocolMergeIntoOne() throws Exception
	{
		TemporaryHome.use();
		File a = TestImageStacks.write(m_Tmp.newFolder("a"), "a", 1, "A - 1", "B - 1");
		File b = TestImageStacks.write(m_Tmp.newFolder("b"), "b", 1, "A - 1");

		// The returned file is the merged stack, and its folder receives the copied images.
		File merged = MergeImageStacksPanel.mergeImageStacks(Arrays.asList(a, b), m_Tmp.newFolder("merged"), "Merged");

		ImageStackConfig.loadFile(merged, true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		// 2 images from a plus 1 from b: every image is kept, including the second A - 1.
		assertEquals(3, stack.getImagesElement().getImageSet().size());
		for (Image image : stack.getImagesElement().getImageSet())
			assertTrue(image.getFilename(), new File(merged.getParentFile(), image.getFilename()).isFile());
		// Both stacks have a file for A - 1; the second copy takes the " (2)" suffix before the
		// extension instead of overwriting the first.
		assertTrue(new File(merged.getParentFile(), "A - 1(z 1) (2).tif").isFile());
		// The merged protocol keeps DAPI as the first wavelength's emission filter.
		assertEquals("DAPI", stack.getProtocol().getWavelengths().get(0).getEmFilterName());
	}
}
