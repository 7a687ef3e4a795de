/*
 * Extends IChart with whether the area fills are see-through, and with their opacity value.
 */
package com.api.framework.charting.types.areachart;

import com.api.framework.charting.IChart;

/**
 * A chart that fills the area below each series, optionally see-through.
 */
public interface IAreaChart extends IChart
{
	public boolean isUsingTransparency();

	/**
	 * The opacity of the filled areas, from 0 (clear) to 1 (solid).
	 */
	public float getTransparency();
}
