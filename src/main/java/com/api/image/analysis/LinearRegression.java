/*
 * Immutable result of an ordinary least-squares fit, computed once in the constructor from the
 * means and the centred sums of squares; the getters only return the stored values.
 */
package com.api.image.analysis;

import java.awt.geom.Point2D;

/**
 * Least squares line y = slope * x + intercept through a set of points, with its coefficient of
 * determination R².
 */
public class LinearRegression
{
	private double m_Slope = Double.NaN;
	private double m_YIntercept = Double.NaN;
	private double m_R2 = Double.NaN;

	/**
	 * Fits the points. Fewer than two points, or points that all share one x, leave slope,
	 * intercept and R² NaN.
	 */
	public LinearRegression(Point2D.Float[] points)
	{
		final int n = points.length;

		if (n < 2) {
			return;
		}
		final double[] x = new double[n];
		final double[] y = new double[n];
		double sx = 0;
		double sy = 0;

		for (int i = 0; i < n; ++i) {
			x[i] = points[i].x;
			y[i] = points[i].y;
			sx += x[i];
			sy += y[i];
		}
		// Centred sums are used instead of raw sums of products, which lose precision for large
		// coordinates.
		final double mx = sx / n;
		final double my = sy / n;
		double sxx = 0;
		double sxy = 0;
		double syy = 0;

		for (int i = 0; i < n; ++i) {
			final double dx = x[i] - mx;
			final double dy = y[i] - my;
			sxx += dx * dx;
			sxy += dx * dy;
			syy += dy * dy;
		}
		if (sxx == 0) {
			return;
		}
		// Example: points (0, 1), (1, 3) and (2, 5) give sxx 2, sxy 4 and syy 8, so slope 2,
		// intercept 1 and R² 16 / 16 = 1.
		m_Slope = sxy / sxx;
		m_YIntercept = my - m_Slope * mx;
		// All y equal: the line is exact.
		m_R2 = syy == 0 ? 1.0 : (sxy * sxy) / (sxx * syy);
	}

	public double getSlope()
	{
		return m_Slope;
	}

	public double getYIntercept()
	{
		return m_YIntercept;
	}

	public double getR2()
	{
		return m_R2;
	}
}
