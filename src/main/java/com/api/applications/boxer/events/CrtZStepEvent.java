/*
 * Event carrying a Z step as a boxed Double, stored unchecked; like CrtZEvent it gives
 * PclBaseEvent a new Boolean source and a null second argument.
 */
package com.api.applications.boxer.events;

public class CrtZStepEvent extends PclBaseEvent
{
	private Double m_ZStep;
	//------------------------------------------------------------------
	public CrtZStepEvent(Double zstep)
	{
		super(new Boolean(true),null);
		m_ZStep = zstep;
	}
	//------------------------------------------------------------------
	public Double getZStep()
	{
		return(m_ZStep);
	}
	//------------------------------------------------------------------
}
