/*
 * Mutable holder for one image's confocal settings. The XDCE reader fills it from the
 * ConfocalSettings element and divides the file's laser_power by 100, so 50 becomes 0.5.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * The confocal settings an image was taken with: the laser power as a fraction, the number of
 * aperture rows and the aperture they make.
 */
public class ConfocalSettings
{
	/**
	 * A fraction, not a percentage, as the XDCE reader stores it.
	 */
	private double m_LaserPower_frac;
	private int m_ApertureRows;
	private double m_Aperture;

	public double getLaserPower_frac()
	{
		return m_LaserPower_frac;
	}

	public void setLaserPower_frac(double laserPower_frac)
	{
		m_LaserPower_frac = laserPower_frac;
	}

	public int getApertureRows()
	{
		return m_ApertureRows;
	}

	public void setApertureRows(int apertureRows)
	{
		m_ApertureRows = apertureRows;
	}

	public double getAperture()
	{
		return m_Aperture;
	}

	public void setAperture(double aperture)
	{
		m_Aperture = aperture;
	}
}
