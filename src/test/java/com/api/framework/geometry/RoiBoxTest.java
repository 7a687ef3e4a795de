/*
 * Checks how RoiBox maps positions within the region back to image indexes for time, Z and
 * channels, and how its inclusive bounds give the sizes.
 */
package com.api.framework.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The region of interest that saving and deconvolution crop images with. */
public class RoiBoxTest
{
	@Test
	public void mapsRegionIndexesBackToImageIndexes()
	{
		RoiBox roi = new RoiBox(0, 0, 99, 49, 0, 9, 2, 4, new boolean[] { false, true, false, true });
		// The bounds are inclusive, so 0..99 spans 100 pixels.
		assertEquals(100, roi.getWidth());
		assertEquals(3, roi.getNumTimePoints());
		// The results show a time range of 2..4: three time points, and region index 1 maps to
		// time point 3.
		assertEquals(3, roi.getTimePointFromIndex(1));
		assertEquals(2, roi.getNumEnabledChannels());
		// Enabled channels are 1 and 3, so enabled index 1 is image channel 3. Index 2 is past the
		// two enabled channels and gives -1.
		assertEquals(3, roi.getEnabledImageChannelIndex(1));
		assertEquals(-1, roi.getEnabledImageChannelIndex(2));
		assertEquals(1, roi.getEnabledIndexFromChannelIndex(3));
		assertEquals(-1, roi.getEnabledIndexFromChannelIndex(2));

		roi.setLeft(8);
		roi.setRight(91);
		roi.setMinZ(4);
		roi.setMaxZ(4);
		// 91 - 8 + 1 = 84. Equal Z bounds leave one section, and index 0 maps to Z 4.
		assertEquals(84, roi.getWidth());
		assertEquals(1, roi.getNumZSections());
		assertEquals(4, roi.getZSectionFromIndex(0));
	}
}
