/*
 * Tests DefaultJyAnalysis through MeanAnalysis, a subclass whose analyzeImage records each image's
 * only pixel as "Mean". Its input is an in-memory stack built from anonymous IJyImageStackImage,
 * IJySettings and IJyImageStack objects. One test round-trips the parameter string between two
 * instances and checks what values that fail to parse leave behind. The other runs
 * processImageStack over the whole stack and over a single well, checking the row list and the
 * per-well averages for the chosen channel.
 */
package com.api.scripting.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.api.image.FiveDImage;
import com.api.scripting.IJyCamera;
import com.api.scripting.IJyChannel;
import com.api.scripting.IJyImage;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.IJyResults;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyTimeSchedule;
import com.api.scripting.IJyWell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DefaultJyAnalysisTest
{
	/** Adds each image's mean as "Mean". */
	private static class MeanAnalysis extends DefaultJyAnalysis
	{
		/**
		 * Three kinds of parameter: a wavelength, an integer with default 5, and an enumeration of
		 * "fast" and "slow".
		 */
		MeanAnalysis()
		{
			super("MeanAnalysis", "Mean & more");
			addParameter("Channel", "Channel", new JyWavelengthParameter(null, true));
			addParameter("Level", "Level", Integer.valueOf(5));
			addParameter("Mode", "Mode", new JyEnumerationParameter(new String[] { "fast", "slow" }));
		}

		@Override
		public void analyzeImage(IJyImage image, IJyResults results)
		{
			// The fake images are 1 x 1, so [0][0] is their only pixel.
			results.addValue("Mean", image.getRawDataInt()[0][0]);
		}
	}

	/**
	 * A 1 x 1 image at field, time and Z 0 whose one pixel is the given mean; asScannerImage and
	 * getRawDataShort return null, so the analysis must only call getRawDataInt.
	 */
	private static IJyImageStackImage _image(final String well, final int channel, final double mean)
	{
		return new IJyImageStackImage()
		{
			public String getWellId() { return well; }
			public int getFieldIndex() { return 0; }
			public int getChannelIndex() { return channel; }
			public int getTimeIndex() { return 0; }
			public int getZIndex() { return 0; }
			public FiveDImage asScannerImage() { return null; }
			public int getColumns() { return 1; }
			public int getRows() { return 1; }
			// The cast truncates, so the test passes only whole-number means.
			public int[][] getRawDataInt() { return new int[][] { { (int) mean } }; }
			public short[][] getRawDataShort() { return null; }
		};
	}

	private static IJyImageStack _stack(final IJyImageStackImage... images)
	{
		final IJySettings settings = new IJySettings()
		{
			public List<IJyChannel> getChannels() { return null; }
			// Channel index 0 is named DAPI and index 1 FITC.
			public List<String> getChannelNames() { return Arrays.asList("DAPI", "FITC"); }
			public List<Integer> getFields() { return null; }
			public IJyTimeSchedule getTimeSchedule() { return null; }
			public IJyCamera getCamera() { return null; }
		};
		return new IJyImageStack()
		{
			public IJySettings getSettings() { return settings; }
			public List<IJyImageStackImage> getImages() { return Arrays.asList(images); }
			// Keeps the images of one well in their given order.
			public List<IJyImageStackImage> getImages(String wellId)
			{
				List<IJyImageStackImage> list = new ArrayList<IJyImageStackImage>();
				for (IJyImageStackImage image : images)
					if (image.getWellId().equals(wellId))
						list.add(image);
				return list;
			}
			public String getFilename() { return null; }
			public double getPixelSizeX() { return 1; }
			public double getPixelSizeZ() { return 1; }
			// A01 and B02 are always listed as scanned, whatever images exist.
			public List<IJyWell> getScannedWells()
			{
				List<IJyWell> wells = new ArrayList<IJyWell>();
				for (final String id : new String[] { "A01", "B02" })
					wells.add(new IJyWell()
					{
						public String getWellId() { return id; }
					});
				return wells;
			}
		};
	}

	@Test
	public void paramsRoundTripAndBadValuesKeepTheirDefaults()
	{
		MeanAnalysis analysis = new MeanAnalysis();
		analysis.setInstanceName("3");
		((JyEnumerationParameter) analysis.getParameter("Mode")).setValue("slow");
		((JyWavelengthParameter) analysis.getParameter("Channel")).setWavelength("DAPI | DAPI");

		// "ClassName" and "Name" come from the two strings given to the constructor.
		HashMap<String, String> params = DefaultJyAnalysis.toParams(analysis.getParams());
		assertEquals("MeanAnalysis", params.get("ClassName"));
		assertEquals("Mean & more", params.get("Name"));

		MeanAnalysis copy = new MeanAnalysis();
		copy.setParams(analysis.getParams());
		// Equal strings show the round trip loses nothing.
		assertEquals(analysis.getParams(), copy.getParams());

		// "high" is not an integer, "medium" is not an allowed mode, Unknown names no parameter,
		// and Channel is left empty.
		copy.setParams("Level=high;Mode=medium;Unknown=1;Channel=");
		assertEquals(Integer.valueOf(5), copy.getParameter("Level"));
		// Mode keeps "slow", the value copied in above, not the enumeration's first entry.
		assertEquals("slow", copy.getParameter("Mode").toString());
		// An empty Channel does not keep the old wavelength; it clears it to null.
		assertNull(((JyWavelengthParameter) copy.getParameter("Channel")).getWavelength());
	}

	@Test
	public void imageStackRunsGiveOneRowPerWellForTheChosenChannel()
	{
		MeanAnalysis analysis = new MeanAnalysis();
		// A01 has channel 0 means 10 and 20 and channel 1 mean 99; B02 has only a channel 1 image
		// with mean 7.
		IJyImageStack stack = _stack(_image("A01", 0, 10), _image("A01", 0, 20), _image("A01", 1, 99), _image("B02", 1, 7));

		IJyResults results = analysis.processImageStack(stack, null, null);
		assertEquals(Arrays.asList("A01", "B02"), results.getRows());
		// With no channel chosen, all of A01's images are averaged: (10 + 20 + 99) / 3 = 43.
		assertEquals(43.0, results.getValue("A01", "Mean"), 1e-9);

		((JyWavelengthParameter) analysis.getParameter("Channel")).setWavelength("DAPI");
		// One well at a time keeps the rows of the other wells, in results of its own.
		IJyResults wellResults = analysis.processImageStack(stack, "A01", null);
		// With DAPI chosen, A01 averages only its channel 0 images: (10 + 20) / 2 = 15.
		assertEquals(15.0, wellResults.getValue("A01", "Mean"), 1e-9);
		// B02 has no DAPI image and was not processed in this run, yet it still shows the 7 from
		// the first run.
		assertEquals(7.0, wellResults.getValue("B02", "Mean"), 1e-9);
		// The first results object still holds 43, so the single-well run did not write into it.
		assertEquals(43.0, results.getValue("A01", "Mean"), 1e-9);
	}
}
