/*
 * Describes the rectangle of the plate that is scanned: its origin and size in micrometres, all
 * fixed at construction. showInfo prints them to standard output. The constructor does not check
 * the values, so nothing stops a negative width or height.
 */
package com.api.icsconnector.data;

/**
 * A rectangle of the plate to scan (um): its origin (the corner with the smallest coordinates)
 * and its size.
 */
public class ScanArea
{
	private final double m_ScannedOriginX;
	private final double m_ScannedOriginY;
	private final double m_ScannedWidth;
	private final double m_ScannedHeight;

	public ScanArea(double originX, double originY, double width, double height)
	{
		m_ScannedOriginX = originX;
		m_ScannedOriginY = originY;
		m_ScannedWidth = width;
		m_ScannedHeight = height;
	}

	public double getScannedOriginX()
	{
		return m_ScannedOriginX;
	}

	public double getScannedOriginY()
	{
		return m_ScannedOriginY;
	}

	public double getScannedWidth()
	{
		return m_ScannedWidth;
	}

	public double getScannedHeight()
	{
		return m_ScannedHeight;
	}

	public void showInfo()
	{
		System.out.println("Scan area: origin (" + m_ScannedOriginX + ", " + m_ScannedOriginY + "), size "
				+ m_ScannedWidth + " x " + m_ScannedHeight);
	}
}
