/*
 * Event that announces a current channel as a Wavelength to CrtChannelListener implementations.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.Wavelength;

public class CrtChannelEvent extends PclBaseEvent
{
	private Wavelength m_Channel;
	//------------------------------------------------------------------
	public CrtChannelEvent(Wavelength w)
	{
		// The source is a new Boolean rather than the sender and the second base argument is null,
		// so the channel is read only through getChannel.
		super(new Boolean(true),null);
		m_Channel = w;
	}
	//------------------------------------------------------------------
	public Wavelength getChannel()
	{
		return(m_Channel);
	}
	//------------------------------------------------------------------
}
