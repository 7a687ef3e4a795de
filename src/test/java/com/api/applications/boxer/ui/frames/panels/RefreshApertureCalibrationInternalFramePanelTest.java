/*
 * Checks three static helpers of the aperture calibration: sweepPositions builds the positions to
 * visit, brightestIndex picks the winner from the brightness measured at each, and findCoordinates
 * looks up an entry's coordinates by its key.
 */
package com.api.applications.boxer.ui.frames.panels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The aperture calibration sweeps evenly about the calibrated position, keeps the brightest
 * position (the calibrated one on a tie) and finds its key among the instrument's coordinates.
 */
public class RefreshApertureCalibrationInternalFramePanelTest
{
	@Test
	public void sweepIsCentredAndTheCalibratedPositionWinsATie()
	{
		// Centre 10, 2 steps each way, step 0.5: positions run from 10 - 2 * 0.5 to 10 + 2 * 0.5,
		// giving 5 values with the centre at index 2.
		assertArrayEquals(new double[] { 9, 9.5, 10, 10.5, 11 },
				RefreshApertureCalibrationInternalFramePanel.sweepPositions(10, 2, 0.5), 1e-9);
		// All five are equal, so the calibrated index 2 is kept rather than the first maximum.
		assertEquals(2, RefreshApertureCalibrationInternalFramePanel.brightestIndex(new double[] { 5, 5, 5, 5, 5 }, 2));
		// The maximum 7 sits at indices 1 and 3, neither of them the calibrated 2, and the earlier
		// one, 1, is returned.
		assertEquals(1, RefreshApertureCalibrationInternalFramePanel.brightestIndex(new double[] { 3, 7, 4, 7, 1 }, 2));
	}

	@Test
	public void coordinatesAreFoundByTheirKey()
	{
		// Each entry is colon-separated: the key first, then two coordinates, which may be
		// fractional or negative.
		String[] entries = { "1.0:1.5:-2", "2.1:30:40" };
		assertArrayEquals(new double[] { 30, 40 }, RefreshApertureCalibrationInternalFramePanel.findCoordinates(entries, "2.1"), 0);
		// No entry has the key 2.0, so the result is null rather than an empty array.
		assertNull(RefreshApertureCalibrationInternalFramePanel.findCoordinates(entries, "2.0"));
	}
}
