/*
 * Stores a region as a row count and a column count, with no protocol binding or change tracking.
 * A count at or below zero on either side makes the whole region full size, and equals, hashCode
 * and toString all follow that rule.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The camera region of interest as a number of sensor rows and columns, centred on the sensor. A
 * row or column count of zero or less stands for the full sensor size.
 */
public class CameraRoiSettings
{
	private int m_Rows;
	private int m_Columns;

	/**
	 * A full-size region.
	 */
	public CameraRoiSettings()
	{
		this(-1, -1);
	}

	public CameraRoiSettings(int rows, int columns)
	{
		m_Rows = rows;
		m_Columns = columns;
	}

	/**
	 * The region's rows; -1 (or any value up to 0) when the region is the full sensor.
	 */
	public int getRows()
	{
		return m_Rows;
	}

	public int getColumns()
	{
		return m_Columns;
	}

	/**
	 * Setting -1, -1 resets the region to full size.
	 */
	public void setRowsColumns(int rows, int columns)
	{
		m_Rows = rows;
		m_Columns = columns;
	}

	public boolean isFullSize()
	{
		// Either count alone is enough: 512 rows with 0 columns is full size.
		return m_Rows <= 0 || m_Columns <= 0;
	}

	@Override
	public String toString()
	{
		// Columns are printed before rows, so 512 rows and 256 columns show as "256 x 512".
		return isFullSize() ? "Full Size" : String.format("%d x %d", m_Columns, m_Rows);
	}

	/**
	 * Two full-size regions are equal whatever their stored counts; other regions are equal when
	 * rows and columns match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof CameraRoiSettings))
			return false;
		CameraRoiSettings other = (CameraRoiSettings) obj;
		if (isFullSize() || other.isFullSize())
			return isFullSize() && other.isFullSize();
		return m_Rows == other.m_Rows && m_Columns == other.m_Columns;
	}

	@Override
	public int hashCode()
	{
		// All full-size regions must share one hash, because equals ignores their stored counts;
		// -1 is used for every one of them.
		return isFullSize() ? -1 : 31 * m_Rows + m_Columns;
	}
}
