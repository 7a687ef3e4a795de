/*
 * Adds a channel value to Point4D. setValues leaves the channel as it is, and toString prints all
 * five values.
 */
package com.api.framework.geometry;

/**
 * One pixel of a five-dimensional image: x and y in the frame, z section, time point and channel.
 */
public class Point5D extends Point4D
{
	private double m_C;

	public Point5D(double x, double y, double z, double t, double c)
	{
		super(x, y, z, t);
		m_C = c;
	}

	public double getC()
	{
		return m_C;
	}

	@Override
	public String toString()
	{
		// Uses the getters because Point4D's fields are private.
		return "(" + getX() + ", " + getY() + ", " + getZ() + ", " + getT() + ", " + m_C + ")";
	}
}
