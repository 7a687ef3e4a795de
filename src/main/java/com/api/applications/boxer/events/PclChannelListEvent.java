/*
 * Reports the channel list of a protocol to listeners.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.List;

public class PclChannelListEvent extends PclBaseEvent {
    private List<Wavelength> m_Channels = null;

    public PclChannelListEvent(Object source, final AcquisitionProtocol protocol, List<Wavelength> channels) {
        super(source, protocol);

        // Stores the caller's list itself, so later changes to that list are visible through
        // getChannels.
        m_Channels = channels;
    }

    public List<Wavelength> getChannels() {
        return m_Channels;
    }
}
