/*
 * Holds x, y, z and t as doubles. The constructor and setValues share one path, so a point can be
 * moved to new values in place. toString prints "(x, y, z, t)".
 */
package com.api.framework.geometry;

/**
 * A point of a time series of image stacks: x and y in the image, z section and time point.
 */
public class Point4D
{
	private double m_X;
	private double m_Y;
	private double m_Z;
	private double m_T;

	public Point4D(double x, double y, double z, double t)
	{
		setValues(x, y, z, t);
	}

	public void setValues(double x, double y, double z, double t)
	{
		m_X = x;
		m_Y = y;
		m_Z = z;
		m_T = t;
	}

	public double getX()
	{
		return m_X;
	}

	public double getY()
	{
		return m_Y;
	}

	public double getZ()
	{
		return m_Z;
	}

	public double getT()
	{
		return m_T;
	}

	@Override
	public String toString()
	{
		return "(" + m_X + ", " + m_Y + ", " + m_Z + ", " + m_T + ")";
	}
}
