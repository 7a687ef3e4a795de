/*
 * Writes the display ranges of a two-channel model to a file with SendVisualsToFileAction and
 * loads them into other models with LoadVisualsFromFileAction.apply. The test reads apply's result
 * as the number of channels changed. Each model is built from a small ScannerImage with one
 * channel per label.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;

import com.api.image.formats.ScannerImage;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.io.File;

import org.junit.Test;

/**
 * "Send Visuals To / File" and "Load Visual Settings From File": a channel takes the display range
 * of the file's channel of the same name; the index decides only where a name is missing.
 */
public class VisualSettingsFileTest
{
	@Test
	public void rangesFollowChannelNamesAndIndexesOnlyWithoutNames() throws Exception
	{
		DisplayScalingModel source = _model(new String[] { "DAPI", "FITC" });
		source.setDisplayMinMax(0, 100, 2000);
		source.setDisplayMinMax(1, 300, 4000);
		File file = File.createTempFile("visuals", "." + SendVisualsToFileAction.FILE_EXTENSION);
		file.deleteOnExit();
		SendVisualsToFileAction.write(source, file);

		DisplayScalingModel named = _model(new String[] { "FITC", "Cy5" });
		named.setDisplayMinMax(1, 7, 8);
		// Only FITC is in both models, so one channel changes: the file's FITC range of 300 to
		// 4000 lands on index 0, and Cy5 keeps its minimum of 7.
		assertEquals(1, LoadVisualsFromFileAction.apply(LoadVisualsFromFileAction.read(file), named));
		assertEquals(300, named.getDisplayMin(0), 0);
		assertEquals(4000, named.getDisplayMax(0), 0);
		assertEquals("Cy5 is not in the file and keeps its range", 7, named.getDisplayMin(1), 0);

		DisplayScalingModel unnamed = _model(new String[] { "", "" });
		// With empty labels both channels match by index: index 0 gets 100 to 2000 and index 1
		// gets 300 to 4000.
		assertEquals(2, LoadVisualsFromFileAction.apply(LoadVisualsFromFileAction.read(file), unnamed));
		assertEquals(100, unnamed.getDisplayMin(0), 0);
		assertEquals(4000, unnamed.getDisplayMax(1), 0);
	}

	private static DisplayScalingModel _model(String[] labels) throws Exception
	{
		// The channel count is labels.length, with one label set per channel below.
		ScannerImage image = new ScannerImage(4, 4, 1, labels.length, 1, 4);
		for (int c = 0; c < labels.length; c++)
		{
			image.setChannelLabel(c, labels[c]);
		}
		DisplayScalingModel model = new DisplayScalingModel("test");
		model.set5DImage(image);
		return model;
	}
}
