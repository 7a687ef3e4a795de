/*
 * An AcqModeLayout with no added state; both constructors only pass through to the base.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Layout extends AcqModeLayout {

	public Layout(AcquisitionProtocol protocol) {
		super(protocol);
	}
	
	public Layout(Layout src, AcquisitionProtocol protocol) {
		super(src, protocol);
	}
}
