/*
 * Announces a loaded acquisition protocol, stored in the base event so isFromCurrentProtocol can
 * compare it.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

public class OthProtocolLoadedEvent extends PclBaseEvent {

    public OthProtocolLoadedEvent(Object source, final AcquisitionProtocol protocol) {
        super(source, protocol);
    }

}
