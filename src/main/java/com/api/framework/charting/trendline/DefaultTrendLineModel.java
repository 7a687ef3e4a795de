/*
 * Stores trend line results for each series in parallel arrays that are sized once in the
 * constructor, and formats them as text. A setter overwrites that series' slot only. A series
 * index outside 0 to numSeries-1 throws ArrayIndexOutOfBoundsException, in getters and setters
 * alike.
 */
package com.api.framework.charting.trendline;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * Trend line results for a fixed number of series. Until set, a series has no points and a slope,
 * intercept and R squared of 0.
 */
public class DefaultTrendLineModel implements ITrendLineModel
{
	private final Point2D.Float[][] m_DataPoints;
	private final double[] m_Slope;
	private final double[] m_YIntercept;
	private final double[] m_R2;
	/**
	 * Shows at most three decimals and drops trailing zeros: 0.98249 becomes "0.982" and 2.0
	 * becomes "2".
	 */
	private final DecimalFormat m_Formatter = new DecimalFormat("##0.###");

	public DefaultTrendLineModel(int numSeries)
	{
		m_DataPoints = new Point2D.Float[numSeries][];
		m_Slope = new double[numSeries];
		m_YIntercept = new double[numSeries];
		m_R2 = new double[numSeries];
	}

	@Override
	public int getNumSeries()
	{
		return m_DataPoints.length;
	}

	@Override
	public Point2D.Float[] getDataPoints(int series)
	{
		// Returns the stored array itself, and setDataPoints keeps the caller's array. Later
		// changes to that array show through here.
		return m_DataPoints[series];
	}

	@Override
	public void setDataPoints(int series, Point2D.Float[] points)
	{
		m_DataPoints[series] = points;
	}

	@Override
	public double getSlope(int series)
	{
		return m_Slope[series];
	}

	@Override
	public void setSlope(int series, double slope)
	{
		m_Slope[series] = slope;
	}

	@Override
	public double getYIntercept(int series)
	{
		return m_YIntercept[series];
	}

	@Override
	public void setYIntercept(int series, double yIntercept)
	{
		m_YIntercept[series] = yIntercept;
	}

	@Override
	public void setR2(int series, double r2)
	{
		m_R2[series] = r2;
	}

	/**
	 * "y = <slope>x + <intercept>", with " - " before a negative intercept; for example
	 * "y = 2x - 1.5".
	 */
	@Override
	public String getFormula(int series)
	{
		double b = m_YIntercept[series];
		// The sign goes in the text and the intercept is printed as its absolute value. Slope 0.5
		// with intercept 3 gives "y = 0.5x + 3". -0.0 takes " + " because -0.0 < 0 is false. A
		// negative slope keeps its own minus: "y = -1.25x + 3".
		String sign = (b < 0) ? " - " : " + ";
		return "y = " + m_Formatter.format(m_Slope[series]) + "x" + sign + m_Formatter.format(Math.abs(b));
	}

	@Override
	public String getR2String(int series)
	{
		return m_Formatter.format(m_R2[series]);
	}
}
