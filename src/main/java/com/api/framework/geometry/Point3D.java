/*
 * Holds three doubles set at construction and read through getters. There is no setter, and
 * toString prints "(x, y, z)".
 */
package com.api.framework.geometry;

/**
 * A point, or any triple of values, in three dimensions.
 */
public class Point3D
{
	private double m_X;
	private double m_Y;
	private double m_Z;

	public Point3D(double x, double y, double z)
	{
		m_X = x;
		m_Y = y;
		m_Z = z;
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

	@Override
	public String toString()
	{
		return "(" + m_X + ", " + m_Y + ", " + m_Z + ")";
	}
}
