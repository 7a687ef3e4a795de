/*
 * Interface for a trend line bound to one chart. It holds the settings, a renderer and a model of
 * the computed results, and reports each setting change to TrendLineListener objects.
 * cloneAttributes copies only the settings, not the results.
 */
package com.api.framework.charting.trendline;

import com.api.framework.charting.IChart;

/**
 * A trend line of a chart: a line fitted to the charted points of each series, with its
 * settings. Listeners hear of setting changes: event ID 0 for showing, 1 for the type, 2 for the
 * period and 3 for the formula.
 */
public interface ITrendLine
{
	/**
	 * A straight line fitted by linear regression, or the moving average over the period.
	 */
	public static enum TrendLineType { TRENDLINE_LINEAR, TRENDLINE_MOVING_AVERAGE };

	public IChart getChart();

	/**
	 * Draws the lines from the results in getTrendLineModel.
	 */
	public ITrendLineRenderer getTrendLineRenderer();

	/**
	 * The results of the last calculation.
	 */
	public ITrendLineModel getTrendLineModel();

	public void setShowingTrendLines(boolean isShowingTrendLines);

	public boolean isShowingTrendLines();

	/**
	 * The number of points a moving average is taken over.
	 */
	public void setTrendLinePeriod(int trendLinePeriod);

	/**
	 * Used only by the moving average type.
	 */
	public int getTrendLinePeriod();

	public void setTrendLineType(TrendLineType type);

	public TrendLineType getTrendLineType();

	/**
	 * Whether the formula and R squared of linear trend lines are drawn.
	 */
	public void setShowingTrendLineFormula(boolean isShowingFormula);

	public boolean isShowingTrendLineFormula();

	/**
	 * Takes over the other trend line's settings.
	 */
	public void cloneAttributes(ITrendLine other);

	/**
	 * Listeners receive a TrendLineEvent with this trend line as its source.
	 */
	public void addTrendLineListener(TrendLineListener listener);

	public void removeTrendLineListener(TrendLineListener listener);
}
