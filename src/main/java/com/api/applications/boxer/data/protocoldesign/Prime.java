/*
 * A liquid-handling event with no state of its own. Outside this class, copies are made through
 * copyObject because the copy constructor is private.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Prime extends ProtocolLiquidHandlingEvent
{
	public Prime (AcquisitionProtocol p)
	{
		super(p);
		
	}
	
	public ProtocolLiquidHandlingEvent copyObject (AcquisitionProtocol p) {	return new Prime(this,p); }

	private Prime (Prime other, AcquisitionProtocol p)
	{
		super (other, p);
	}

}
