package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Object represents a Pcl Lock State event.
 * Derived from PclBaseEvent
 * @see com.api.applications.boxer.events.PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclLockStateEvent extends PclBaseEvent
{

    /**
     * The constructor always overwrites this NONE default. Passing a null reason therefore leaves
     * the field null.
     */
    private Reason m_Reason = Reason.NONE;

    /**
     * Constructs an PclLockStateEvent object
     */
    public PclLockStateEvent(AcquisitionProtocol _protocol, Reason _reason)
    {
        // The source is a fixed Boolean, not the object that changed the lock state.
        super(new Boolean(true), _protocol);
        m_Reason = _reason;
    }

    public enum Reason { NONE, PROTOCOL_ACCESSED, PASSWORD_REMOVED, PASSWORD_ADDED, ADMIN_LOCK_ON, ADMIN_LOCK_OFF, PROTOCOL_SAVED };

    public Reason getReason()
    {
        return m_Reason;
    }

}
