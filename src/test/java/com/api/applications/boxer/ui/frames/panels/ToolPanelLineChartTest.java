/*
 * Fills a 40 x 40 single-plane image with the value 100. It then asks ToolPanelLineChart, on the
 * event thread, for the profile of a horizontal line of width 2 across the image. Every sample
 * must come out as 100, so averaging in the side lines must not shift or dilute the value.
 */
package com.api.applications.boxer.ui.frames.panels;

import static org.junit.Assert.assertEquals;

import com.api.framework.geometry.Point4D;
import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;

import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The line profile tool averages the intensity over the parallel lines of its width. */
public class ToolPanelLineChartTest
{
	@Test
	public void aProfileOfEvenWidthOverAUniformImageShowsThatImagesIntensity() throws Exception
	{
		final ScannerImage image = new ScannerImage(40, 40, 1, 1, 1, 4);
		byte[] frame = image.getFrameData(0, 0, 0);
		// The loop steps by 2 because each pixel takes two bytes; writeUShort puts 100 into every
		// pixel of the frame.
		for (int pos = 0; pos < frame.length; pos += 2)
			image.getByteArrayIOObject().writeUShort(100, pos, frame);
		image.setFrameData(0, 0, 0, frame);

		// A one-element array lets the lambda, which may only capture effectively final locals,
		// hand the result back to the test thread.
		final float[][][][] profiles = new float[1][][][];
		SwingUtilities.invokeAndWait(() -> {
			ToolPanelLineChart chart = new ToolPanelLineChart();
			// width 2 samples the centre line and one line on each side of it
			profiles[0] = chart._getLineProfilesFromImage(Collections.<FiveDImage>singletonList(image),
					new Point4D(10, 20, 0, 0), new Point4D(30, 20, 0, 0), 2);
		});

		// Takes the intensities of the first profile of the only image.
		float[] intensity = profiles[0][0][0];
		// From x 10 to x 30 there are 20 samples, one per pixel step.
		assertEquals(20, intensity.length);
		for (float value : intensity)
			assertEquals(100f, value, 0.001f);
	}
}
