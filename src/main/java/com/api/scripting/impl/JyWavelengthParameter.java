/*
 * Holds a channel name, whether "none" is allowed, and the settings given by setSettings.
 * DefaultJyAnalysis reads the name and the allow-none flag to validate the parameter and to pick
 * the channel it analyses.
 */
package com.api.scripting.impl;

import com.api.scripting.IJySettings;

/**
 * An analysis parameter that names one channel of the protocol, or none when that is allowed.
 * The settings the channels come from are given when the analysis is bound to a protocol.
 */
public class JyWavelengthParameter
{
	private final boolean m_AllowNull;
	private String m_Wavelength;
	private IJySettings m_Settings = null;

	public JyWavelengthParameter(String wavelength, boolean allowNull)
	{
		m_Wavelength = wavelength;
		m_AllowNull = allowNull;
	}

	public boolean getAllowNull()
	{
		return m_AllowNull;
	}

	/**
	 * The channel name, or null for none.
	 */
	public String getWavelength()
	{
		return m_Wavelength;
	}

	public void setWavelength(String wavelength)
	{
		m_Wavelength = wavelength;
	}

	public IJySettings getSettings()
	{
		return m_Settings;
	}

	public void setSettings(IJySettings settings)
	{
		m_Settings = settings;
	}

	@Override
	public String toString()
	{
		// Gives "None" for no channel, for display. getParams does not use this text; it writes
		// empty text through its own conversion.
		return (m_Wavelength != null) ? m_Wavelength : "None";
	}
}
