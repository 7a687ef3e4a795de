package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;

import java.util.EventObject;

/**
 * Base class for protocol design events.
 */
public class PclBaseEvent extends EventObject {
    protected AcquisitionProtocol m_Protocol = null;
    protected boolean m_Consumed = false;

    /**
     * Construct for an event from a specific source and protocol.
     *
     * @param source The component which originated the event.
     * @param protocol The protocol which would be affected by this event.
     */
    public PclBaseEvent(Object source, AcquisitionProtocol protocol) {
        // EventObject throws IllegalArgumentException on a null source, so subclasses without a
        // real source pass a placeholder.
        super(source);
        m_Protocol = protocol;
    }

    public AcquisitionProtocol getProtocol() {
        return m_Protocol;
    }

    /**
     * Compares by reference. An equal copy of the current protocol gives false. A null protocol
     * matches only while the current protocol is null.
     */
    public boolean isFromCurrentProtocol() {
        return (m_Protocol == ProtocolConfig.getCurrentProtocol());
    }

    /**
     * Whether the source of the event has finished with the event.
     * Anything depending on the event should be able to assume it should only be
     * acted upon once the source has finished with it (ie, it has "consumed" it).
     */
    public boolean isConsumed() {
        // Starts false. This class only stores the flag; nothing here checks it before listeners
        // act.
        return m_Consumed;
    }

    /**
     * Inform anyone that the source has finished with the event.
     * Anything depending on the event should be able to assume it should only be
     * acted upon once the source has finished with it (ie, it has "consumed" it).
     */
    public void setConsumed(boolean consumed) {
        m_Consumed = consumed;
    }
}
