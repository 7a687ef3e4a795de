/*
 * Holds the two end points of a measured line and computes its length and duration on request.
 * calculateSpatialDistance must run before getSpatialDistance, which returns 0 until then, and
 * every call overwrites the kept result. The times set through setTimePoint1 and setTimePoint2 are
 * used instead of the points' T indexes only when both are set; NaN marks a time as unset.
 */
package com.api.tools.measure;

import com.api.framework.geometry.Point4D;

/**
 * A measured line between two points (X, Y, Z in pixels and sections, T a time point index).
 * Spatial units: 0 pixels, 1 nanometers, 2 micrometers, 3 millimeters. Temporal units: 0
 * seconds, 1 milliseconds.
 */
public class MeasureLine
{
	private final Point4D m_FirstPoint;
	private final Point4D m_SecondPoint;
	private float m_TimePoint1 = Float.NaN;
	private float m_TimePoint2 = Float.NaN;
	private double m_SpatialDistance;
	private double m_TemporalDistance;

	public MeasureLine(Point4D firstPoint, Point4D secondPoint)
	{
		m_FirstPoint = firstPoint;
		m_SecondPoint = secondPoint;
	}

	public Point4D getFirstPoint()
	{
		return m_FirstPoint;
	}

	public Point4D getSecondPoint()
	{
		return m_SecondPoint;
	}

	/** Time of the first point in seconds. */
	public void setTimePoint1(float seconds)
	{
		m_TimePoint1 = seconds;
	}

	/** Time of the second point in seconds. */
	public void setTimePoint2(float seconds)
	{
		m_TimePoint2 = seconds;
	}

	/**
	 * The length of the line: in pixels (Z steps counted as pixels) for units 0, otherwise from
	 * the pixel sizes in micrometers, converted to the units. The result is also kept for
	 * getSpatialDistance. An unknown unit gives NaN.
	 */
	public double calculateSpatialDistance(double dimX_um, double dimY_um, double dimZ_um, int spatialUnits)
	{
		final double dx = m_SecondPoint.getX() - m_FirstPoint.getX();
		final double dy = m_SecondPoint.getY() - m_FirstPoint.getY();
		final double dz = m_SecondPoint.getZ() - m_FirstPoint.getZ();
		double distance;

		if (spatialUnits == 0) {
			// Example: points (0,0,0) and (3,4,0) give 5 pixels, whatever the pixel sizes.
			distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		} else {
			// Example: the same points with 0.5 µm pixels give 1.5 and 2 µm, so 2.5 µm; units 1
			// turn this into 2500 nm and units 3 into 0.0025 mm.
			final double x = dx * dimX_um;
			final double y = dy * dimY_um;
			final double z = dz * dimZ_um;
			distance = Math.sqrt(x * x + y * y + z * z);

			switch (spatialUnits) {
			case 1:
				distance *= 1000.0;
				break;
			case 2:
				break;
			case 3:
				distance /= 1000.0;
				break;
			default:
				// NaN is kept as well, so getSpatialDistance also returns NaN until a call with a
				// known unit.
				distance = Double.NaN;
				break;
			}
		}
		m_SpatialDistance = distance;
		return distance;
	}

	/** The distance last computed by calculateSpatialDistance. */
	public double getSpatialDistance()
	{
		return m_SpatialDistance;
	}

	/**
	 * The time between the points in the units: from the times set in seconds, or, without
	 * them, the difference of the time point indexes. An unknown unit gives NaN.
	 */
	public double calculateTemporalDistance(int temporalUnits)
	{
		double seconds;

		if (!Float.isNaN(m_TimePoint1) && !Float.isNaN(m_TimePoint2)) {
			// Example: times 1.5 s and 4.0 s give 2.5 s, or 2500 in milliseconds; the order of the
			// points does not matter.
			seconds = Math.abs(m_TimePoint2 - m_TimePoint1);
		} else {
			// With either time unset, the difference of the T indexes is taken as seconds.
			seconds = Math.abs(m_SecondPoint.getT() - m_FirstPoint.getT());
		}
		switch (temporalUnits) {
		case 0:
			m_TemporalDistance = seconds;
			break;
		case 1:
			m_TemporalDistance = seconds * 1000.0;
			break;
		default:
			m_TemporalDistance = Double.NaN;
			break;
		}
		return m_TemporalDistance;
	}

	/** dy / dx in the image plane; infinite for a vertical line. */
	public double getXYSlope()
	{
		final double dx = m_SecondPoint.getX() - m_FirstPoint.getX();
		final double dy = m_SecondPoint.getY() - m_FirstPoint.getY();

		// A vertical line takes the sign of dy, and a line of zero length gives positive infinity.
		if (dx == 0) {
			return dy >= 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		}
		return dy / dx;
	}
}
