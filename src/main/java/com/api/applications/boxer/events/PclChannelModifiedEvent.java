/*
 * Reports that a single channel of a protocol was modified, with a reason that separates aperture
 * setting changes from unspecified ones.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

public class PclChannelModifiedEvent extends PclBaseEvent {

    public enum Reason {
        UNSPECIFIED, APERTURE_SETTING
    }
    private Wavelength m_Channel;
    private Reason m_Reason;

    public PclChannelModifiedEvent(AcquisitionProtocol protocol, Wavelength channel, Reason reason) {
        // Takes no source argument; a fresh Boolean fills the required EventObject source.
        super(new Boolean(true), protocol);
        m_Channel = channel;
        m_Reason = reason;
    }
    public Reason getReason() {
        return m_Reason;
    }
    public Wavelength getChannel() {
        return m_Channel;
    }
}
