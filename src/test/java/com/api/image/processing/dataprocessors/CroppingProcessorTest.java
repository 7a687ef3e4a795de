/*
 * Checks that a CroppingProcessor's destination image takes the crop's size, and takes the
 * source's size again once the crop is cleared and the processor is reinitialized from that
 * source.
 */
package com.api.image.processing.dataprocessors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;

import org.junit.Test;

/**
 * The size of the image a CroppingProcessor serves, as its crop is set and taken away.
 */
public class CroppingProcessorTest
{
	private static ScannerImage _image(int cols, int rows) throws Exception
	{
		ScannerImage image = new ScannerImage(cols, rows, 1, 1, 1, 4);
		image.setImageWidth(cols);
		image.setImageHeight(rows);
		return image;
	}

	@Test
	public void clearedCropGivesTheSourceSizeBackOnReinitializing() throws Exception
	{
		ScannerImage source = _image(64, 48);
		CroppingProcessor processor = new CroppingProcessor();
		processor.setSourceImage(source);
		// With inclusive bounds, columns 10 to 29 give a width of 20 and rows 5 to 34 a height of
		// 30.
		assertTrue(processor.crop(10, 5, 29, 34));
		FiveDImage dest = processor.getDestinationImage();
		assertEquals(20, dest.getImageWidth());
		assertEquals(30, dest.getImageHeight());

		processor.clearCrop();
		// The same dest object is passed back, so the checks below read the size that
		// reinitializing writes into it.
		assertTrue(processor.reinitializeFromSource(source, dest));
		assertEquals(64, dest.getImageWidth());
		assertEquals(48, dest.getImageHeight());
	}
}
