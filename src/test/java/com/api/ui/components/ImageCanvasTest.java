/*
 * Checks ImageCanvas on three points. Setting an image at a new zoom tells the action listeners
 * that zoom as the command. Canvas points map to image pixels around the centred image position at
 * that zoom. A stored frame is drawn flipped along Y.
 */
package com.api.ui.components;

import static org.junit.Assert.assertEquals;

import com.api.image.formats.ScannerImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The viewer canvas: its mapping from canvas points to image pixels and how it draws pixels. */
public class ImageCanvasTest
{
	@Test
	public void canvasTellsItsZoomAndMapsCanvasPointsAroundTheCentreAtIt() throws Exception
	{
		ImageCanvas canvas = new ImageCanvas(200, 100);
		final List<String> told = new ArrayList<String>();
		canvas.addActionListener(e -> told.add(e.getActionCommand()));
		canvas.set5DImage(new ScannerImage(100, 80, 1, 1, 1, 4), 100);
		canvas.set5DImage(canvas.get5DImage(), 200);
		// The last action command is the zoom just set, as text.
		assertEquals("200", told.get(told.size() - 1));
		canvas.setImagePosition(50, 40);
		Point[] p = canvas.getImagePointsFromCanvasPoint(0, 0);
		// At 200 % a canvas pixel is half an image pixel. Canvas (0, 0) lies 100 and 50 canvas
		// pixels from the centre of the 200×100 canvas, which is 50 and 25 image pixels from (50,
		// 40), giving (0, 15).
		assertEquals(new Point(0, 15), p[0]);
		p = canvas.getImagePointsFromCanvasPoint(-100, 0);
		// 100 more canvas pixels to the left are 50 more image pixels, x = −50, outside the image.
		assertEquals(new Point(-50, 15), p[0]);
		// The second point keeps x at 0 although the first point has left the image.
		assertEquals(new Point(0, 15), p[1]);
	}

	@Test
	public void canvasDrawsAnImageInvertedAlongYTopRowFirst() throws Exception
	{
		// A scanner image is inverted along Y: its first stored row is the bottom row.
		ScannerImage image = new ScannerImage(1, 2, 1, 1, 1, 4);
		byte[] frame = image.getFrameData(0, 0, 0);
		// Only the first pixel of the first stored row gets a value; the other row stays 0.
		image.getByteArrayIOObject().writeUShort(3000, 0, frame);
		image.setFrameData(0, 0, 0, frame);

		ImageCanvas canvas = new ImageCanvas(1, 2);
		canvas.set5DImage(image, 100);
		BufferedImage drawn = canvas.getPixelRenderer().getBufferedImageFrame().getBufferedImage();
		// The first stored row appears on the canvas's bottom row, drawn white, while the top row
		// is black.
		assertEquals(0xFFFFFF, drawn.getRGB(0, 1) & 0xFFFFFF);
		assertEquals(0, drawn.getRGB(0, 0) & 0xFFFFFF);
	}
}
