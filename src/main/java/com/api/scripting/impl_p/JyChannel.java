/*
 * Wraps one protocol wavelength and passes its name, filters and exposure through to scripts.
 * print logs all of them as one XML-like line.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.util.Debug;
import com.api.scripting.IJyChannel;

/**
 * Script-facing view of one protocol wavelength.
 */
public class JyChannel implements IJyChannel
{
	private final Wavelength m_Wavelength;

	public JyChannel(Wavelength wavelength)
	{
		m_Wavelength = wavelength;
	}

	@Override
	public String getName()
	{
		return m_Wavelength.wavelengthPairAsStrings();
	}

	@Override
	public String getExcitationFilter()
	{
		return m_Wavelength.getExFilterName();
	}

	@Override
	public String getEmissionFilter()
	{
		return m_Wavelength.getEmFilterName();
	}

	@Override
	public double getExposureTime_sec()
	{
		return m_Wavelength.getExposure_sec();
	}

	@Override
	public void print(int indent)
	{
		StringBuilder pad = new StringBuilder();
		// Adds two spaces per indent level; an indent of zero or less gives no padding.
		for (int i = 0; i < indent; i++)
		{
			pad.append("  ");
		}
		// The exposure is shown with three decimals, so 0.25 s appears as 0.250s.
		Debug.info(pad + "<Channel "
				+ String.format("Name=\"%s\" ", getName())
				+ String.format("Excitation=\"%s\" ", getExcitationFilter())
				+ String.format("Emission=\"%s\" ", getEmissionFilter())
				+ String.format("Exposure=\"%.3fs\" ", getExposureTime_sec())
				+ "/>");
	}
}
