/*
 * Builds a 3×1 image with grey values 0, 50 and 100 and hangs it on a canvas through a
 * DisplayScalingModel. It then reads back the drawn grey of the middle pixel after each of two
 * ways of changing the model's display range. The canvas must redraw from the model both when a
 * range is copied without events and when it is set with them.
 */
package com.api.tools.displayscaling;

import static org.junit.Assert.assertEquals;

import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.ui.components.ImageCanvas;

import org.junit.Test;

/** A viewer's canvas draws its image with the display range of the scaling model that holds it. */
public class ViewerDisplayScalingTest
{
	private static int _grey(ImageCanvas canvas, int x)
	{
		// The low byte of the packed RGB is the blue channel, which for a grey pixel is its grey
		// level.
		return canvas.getPixelRenderer().getBufferedImageFrame().getBufferedImage().getRGB(x, 0) & 0xFF;
	}

	@Test
	public void theCanvasFollowsTheModelsDisplayRange() throws Exception
	{
		final ScannerImage image = new ScannerImage(3, 1, 1, 1, 1, 4);
		final byte[] data = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		for (int i = 0; i < 3; ++i) {
			// Each value is written as a 16-bit short at byte offset 2 × i, giving 0, 50 and 100.
			image.getByteArrayIOObject().writeShort((short) (50 * i), i * 2, data);
		}
		final ImageCanvas canvas = new ImageCanvas(3, 1);
		final DisplayScalingModel model = new DisplayScalingModel("viewer");
		model.setImageCanvas(canvas);
		model.set5DImage(image);
		canvas.set5DImage(image, 100);

		// as ImageSaveAsAction copies a viewer's scaling into its off-screen panel, without events
		final DisplayScalingModel shown = new DisplayScalingModel("shown");
		shown.setDisplayMinMax(0, 0, 200, false);
		model.copyFrom(shown, false);
		// With a range of 0 to 200, the value 50 is a quarter of the way up, 255 × 50 / 200 =
		// 63.75, drawn as 64.
		assertEquals(64, _grey(canvas, 1));

		// as the scaling controls set it
		model.setDisplayMinMax(0, 0, 50, true);
		// A range of 0 to 50 puts the value 50 at its top, so it is drawn at full white, 255.
		assertEquals(255, _grey(canvas, 1));
	}
}
