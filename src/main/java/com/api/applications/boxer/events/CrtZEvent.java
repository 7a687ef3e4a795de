/*
 * Event carrying a current Z value as a boxed Double, stored unchecked and possibly null; its
 * source is a new Boolean, not the sender.
 */
package com.api.applications.boxer.events;

public class CrtZEvent extends PclBaseEvent
{
	private Double m_Z;
	//------------------------------------------------------------------
	public CrtZEvent(Double z)
	{
		super(new Boolean(true),null);
		m_Z = z;
	}
	//------------------------------------------------------------------
	public Double getZ()
	{
		return(m_Z);
	}
	//------------------------------------------------------------------
}
