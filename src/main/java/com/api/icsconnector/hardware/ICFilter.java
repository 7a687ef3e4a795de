/*
 * Describes one filter by name and wavelength, with a mutable laser power that is 1.0 until set
 * and a list of other names. isEqual compares only the name and the wavelength;
 * getToolTipsHtmlString builds a small HTML label from the name, the wavelength and the other
 * names.
 */
package com.api.icsconnector.hardware;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter of a filter wheel: its name, its centre wavelength, the laser power (fraction) used
 * with it, and the other names it is known by.
 */
public class ICFilter
{
	private final String m_FilterName;
	private final double m_WaveLength_nm;
	private double m_LaserPower = 1.0;
	private List<String> m_AlternateNameList = new ArrayList<String>();

	public ICFilter(String filterName, double waveLength_nm)
	{
		m_FilterName = filterName;
		m_WaveLength_nm = waveLength_nm;
	}

	public String getFilterName()
	{
		return m_FilterName;
	}

	public double getWaveLength_nm()
	{
		return m_WaveLength_nm;
	}

	public double getLaserPower()
	{
		return m_LaserPower;
	}

	public void setLaserPower(double laserPower)
	{
		m_LaserPower = laserPower;
	}

	public void setAlternateNameList(List<String> alternateNameList)
	{
		// The list is stored as given, without a copy, and may be null; the tooltip and showInfo
		// both accept null.
		m_AlternateNameList = alternateNameList;
	}

	/**
	 * Same name and wavelength.
	 */
	public boolean isEqual(ICFilter filter)
	{
		// Compares the wavelengths exactly with == and compares names with null safety. Laser
		// power and the other names are ignored, so two filters that differ only in those count as
		// equal.
		return filter != null && m_WaveLength_nm == filter.m_WaveLength_nm
				&& (m_FilterName == null ? filter.m_FilterName == null : m_FilterName.equals(filter.m_FilterName));
	}

	public String getToolTipsHtmlString()
	{
		StringBuilder sb = new StringBuilder("<html>").append(m_FilterName);
		// A wavelength of 0 or less, as filters described offline have, leaves the nm part out.
		// The int cast truncates, so 488.7 shows as 488 nm.
		if (m_WaveLength_nm > 0)
		{
			sb.append(" (").append((int) m_WaveLength_nm).append(" nm)");
		}
		if (m_AlternateNameList != null && !m_AlternateNameList.isEmpty())
		{
			sb.append("<br>Also known as: ").append(String.join(", ", m_AlternateNameList));
		}
		return sb.append("</html>").toString();
	}

	public void showInfo()
	{
		System.out.println("Filter " + m_FilterName + ": " + m_WaveLength_nm + " nm, laser power " + m_LaserPower
				+ ", alternate names " + m_AlternateNameList);
	}
}
