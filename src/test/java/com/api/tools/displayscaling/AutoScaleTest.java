/*
 * Checks AutoScale.getAutoScaleMax on worked figures: with auto-scaling on, it returns the third
 * argument plus the factor times that argument's distance from the first, capped at the second.
 * With auto-scaling off it returns the fourth argument, and a NaN fourth argument gives NaN even
 * with it on.
 */
package com.api.tools.displayscaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The auto-scaling maximum the viewers put on the display range. */
public class AutoScaleTest
{
	@Test
	public void maximumIsTheMeanPlusFactorTimesItsDistanceFromTheMinimumCappedAtTheImageMaximum()
	{
		// 300 + 1.0 × (300 − 100) = 500 stays under the cap of 1000.
		assertEquals(500.0, AutoScale.getAutoScaleMax(100, 1000, 300, 65535, true, 1.0f), 1e-9);
		// 300 + 20 × 200 = 4300 is over 1000, so the cap gives 1000.
		assertEquals(1000.0, AutoScale.getAutoScaleMax(100, 1000, 300, 65535, true, 20f), 1e-9);
		// a factor below 1 counts as 20: 110 + 20 * 10
		assertEquals(310.0, AutoScale.getAutoScaleMax(100, 1000, 110, 65535, true, 0.5f), 1e-9);
	}

	@Test
	public void maximumIsKeptWithoutAutoScalingOrForAnUnscaledChannel()
	{
		assertEquals(700.0, AutoScale.getAutoScaleMax(100, 1000, 300, 700, false, 1.0f), 1e-9);
		assertTrue(Double.isNaN(AutoScale.getAutoScaleMax(100, 1000, 300, Double.NaN, true, 1.0f)));
	}
}
