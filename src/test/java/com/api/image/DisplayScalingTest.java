/*
 * Builds a one-row image of five pixels from VALUES, written as two-byte shorts. It sets a display
 * minimum, maximum and gamma on a single ScalingProcessingAttributes and renders the image through
 * ImageUtil.downSampleImage. The resulting BufferedImage raster gives one grey level per pixel,
 * which the test compares against the expected linear window and gamma curve.
 */
package com.api.image;

import static org.junit.Assert.assertEquals;

import com.api.image.formats.ScannerImage;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.image.processing.readers.MemoryImageReader;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Display images as thumbnails and snapshots make them: ImageUtil.downSampleImage through ScalingProcessingAttributes. */
public class DisplayScalingTest
{
	/**
	 * The values sit around a 100 to 200 window: 0 below it, 100 and 200 on its ends, 150 in the
	 * middle and 300 above.
	 */
	private static final int[] VALUES = { 0, 100, 150, 200, 300 };

	private static BufferedImage _display(float min, float max, float gamma) throws Exception
	{
		final ScannerImage image = new ScannerImage(VALUES.length, 1, 1, 1, 1, 4);
		// The image has one channel, Z and time point, so frame (0, 0, 0) is its only buffer; it
		// is filled in place at offset i * 2 for value i.
		final byte[] data = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		for (int i = 0; i < VALUES.length; ++i) {
			image.getByteArrayIOObject().writeShort((short) VALUES[i], i * 2, data);
		}
		final ScalingProcessingAttributes pa = new ScalingProcessingAttributes();
		pa.setDisplayMin(min);
		pa.setDisplayMax(max);
		pa.setDisplayGamma(gamma);
		// The output size is the image's own 5 x 1, so each output pixel comes from exactly one
		// value.
		return ImageUtil.downSampleImage(image, VALUES.length, 1, -1, new ScalingProcessingAttributes[] { pa });
	}

	private static int[] _levels(BufferedImage img)
	{
		// Passing null lets the raster allocate the array; with a single band it holds one level
		// per pixel.
		return img.getRaster().getPixels(0, 0, img.getWidth(), 1, (int[]) null);
	}

	@Test
	public void valuesFromMinToMaxSpreadOverTheGreyLevelsWithTheGamma() throws Exception
	{
		final int[] levels = _levels(_display(100, 200, 1));
		// below the minimum black, above the maximum white, the middle half way
		assertEquals(0, levels[0]);
		assertEquals(0, levels[1]);
		// (150 - 100) / (200 - 100) = 0.5, and 0.5 * 255 = 127.5, which comes out as 128.
		assertEquals(128, levels[2]);
		assertEquals(255, levels[3]);
		assertEquals(255, levels[4]);
		// a gamma above one brightens the middle: (0.5) ^ (1 / 2) * 255
		assertEquals(180, _levels(_display(100, 200, 2))[2]);
	}
}
