/*
 * A liquid-handling event with no state of its own; copyObject duplicates it for another protocol
 * through the private copy constructor.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Flush extends ProtocolLiquidHandlingEvent {
	public Flush(AcquisitionProtocol protocol) {
		super(protocol);
	}
	
	@Override
	public ProtocolLiquidHandlingEvent copyObject(AcquisitionProtocol acq_protocol) {
		return(new Flush(this, acq_protocol));
	}
	
	private Flush(Flush src, AcquisitionProtocol acq_protocol) {
		super(src, acq_protocol);
	}
}
