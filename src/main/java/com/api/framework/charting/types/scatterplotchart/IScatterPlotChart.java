package com.api.framework.charting.types.scatterplotchart;

import com.api.framework.charting.IChart;

/**
 * A chart of unjoined dots.
 */
public interface IScatterPlotChart extends IChart
{
	/**
	 * The diameter of the dots, in pixels.
	 */
	public int getDotSize();
}
