/*
 * A mutable holder of two flags, both false until their setters are called. It does no validation
 * and no synchronization.
 */
package com.api.icsconnector.hardware;

/**
 * The CO2 supply of the scanner as last read from the instrument.
 */
public class ICCO2
{
	private boolean m_CO2Supported = false;
	private boolean m_CO2On = false;

	public ICCO2()
	{
	}

	public boolean isCO2Supported()
	{
		return m_CO2Supported;
	}

	public void setCO2Supported(boolean supported)
	{
		m_CO2Supported = supported;
	}

	public boolean isCO2On()
	{
		return m_CO2On;
	}

	public void setCO2On(boolean on)
	{
		m_CO2On = on;
	}
}
