/*
 * Event that hands its sender and an AcquisitionProtocol straight to PclBaseEvent, adding no
 * fields.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

public class CrtProtocolEvent extends PclBaseEvent
{
	public CrtProtocolEvent(Object src,AcquisitionProtocol p)
	{
		super(src,p);
	}
}
