package com.api.framework.charting.types.barchart;

import com.api.framework.charting.IChart;

/**
 * A chart of bars, the bars of a domain value side by side.
 */
public interface IBarChart extends IChart
{
	/**
	 * The gap in pixels between the bars of neighbouring series.
	 */
	public int getSeriesSpacing();
}
