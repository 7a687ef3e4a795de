/*
 * Puts two points on an 8×8 image, then swaps in a three-time-point image in the same model. It
 * reads every cell to show that the rows already held are shown under the new column layout
 * without failing.
 */
package com.api.tools.measure;

import static org.junit.Assert.assertEquals;

import com.api.image.formats.ScannerImage;

import org.junit.Test;

/** The measuring tool's table as a viewer shows it, over the images the viewer is given. */
public class MeasureModelTest
{
	@Test
	public void theRowsFollowTheColumnsOfANewImage() throws Exception
	{
		final MeasureModel model = new MeasureModel();
		model.set5DImage(new ScannerImage(8, 8, 1, 1, 1, 4));
		model.addMeasurementPoint(0, 0, 0, 0);
		model.addMeasurementPoint(3, 4, 0, 0);

		// a time series in the same viewer: the table gains the T column
		model.set5DImage(new ScannerImage(8, 8, 1, 1, 3, 4));
		// There are eight columns once the image has more than one time point.
		assertEquals(8, model.getColumnCount());
		for (int row = 0; row < model.getRowCount(); ++row) {
			for (int column = 0; column < model.getColumnCount(); ++column) {
				// The values are ignored; any cell that cannot be built for the old rows fails the
				// test with an exception.
				model.getValueAt(row, column);
			}
		}
		assertEquals("1", model.getValueAt(0, 5));
	}
}
