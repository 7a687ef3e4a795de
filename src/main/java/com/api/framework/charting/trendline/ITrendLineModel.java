/*
 * Interface for the per-series results that a trend line calculation fills in and that a renderer
 * reads back. Slope and intercept are read as numbers, and the whole line as text through
 * getFormula.
 */
package com.api.framework.charting.trendline;

import java.awt.geom.Point2D;

/**
 * The results of a trend line calculation for each series: the points of its line and, for a
 * linear trend line, the slope, y intercept and R squared.
 */
public interface ITrendLineModel
{
	public int getNumSeries();

	/**
	 * The points of the series' line, or null when it has none.
	 */
	public Point2D.Float[] getDataPoints(int series);

	public void setDataPoints(int series, Point2D.Float[] points);

	public double getSlope(int series);

	public void setSlope(int series, double slope);

	public double getYIntercept(int series);

	public void setYIntercept(int series, double yIntercept);

	/**
	 * Has no numeric getter. R squared is read back only as text, through getR2String.
	 */
	public void setR2(int series, double r2);

	/**
	 * The series' line as text, for example "y = 2x + 1.5".
	 */
	public String getFormula(int series);

	/**
	 * The series' R squared as text, for example "0.982".
	 */
	public String getR2String(int series);
}
