/*
 * Checks MeasureLine's figures: the spatial length of a 3-4-5 line in several units, and the time
 * between its ends, taken from the time-point indices until recorded seconds are set.
 */
package com.api.tools.measure;

import static org.junit.Assert.assertEquals;

import com.api.framework.geometry.Point4D;

import org.junit.Test;

/** The figures of the measuring tool's lines, in the units MeasureModel names (pixels, nm, um, mm; S, mS). */
public class MeasureLineTest
{
	@Test
	public void distanceIsCalibratedByPixelSizeAndUnits()
	{
		final MeasureLine line = new MeasureLine(new Point4D(0, 0, 0, 0), new Point4D(3, 4, 0, 0));
		// Unit 0 gives plain pixels, the 5 of the 3-4-5 triangle, whatever the pixel size.
		assertEquals(5.0, line.calculateSpatialDistance(0.5, 0.5, 1, 0), 1e-9);
		// Unit 2 scales by the pixel size, 5 × 0.5 = 2.5, and unit 1 below is a thousand times
		// that, 2500.
		assertEquals(2.5, line.calculateSpatialDistance(0.5, 0.5, 1, 2), 1e-9);
		assertEquals(2500.0, line.calculateSpatialDistance(0.5, 0.5, 1, 1), 1e-9);
	}

	@Test
	public void timeIsTakenFromTheRecordedSecondsElseFromTheTimePoints()
	{
		final MeasureLine line = new MeasureLine(new Point4D(0, 0, 0, 1), new Point4D(0, 0, 0, 4));
		// With no seconds recorded, the time points 1 and 4 give 4 − 1 = 3.
		assertEquals(3.0, line.calculateTemporalDistance(0), 1e-9);
		line.setTimePoint1(2.5f);
		line.setTimePoint2(4.0f);
		// Once seconds are set they win: 4.0 − 2.5 = 1.5, and unit 1 gives 1500.
		assertEquals(1.5, line.calculateTemporalDistance(0), 1e-9);
		assertEquals(1500.0, line.calculateTemporalDistance(1), 1e-9);
	}
}
