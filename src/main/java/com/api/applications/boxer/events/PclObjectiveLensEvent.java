package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;

/**
 * Object represents a PCL objective event.
 * Derived from PclBaseEvent
 * @see com.api.applications.boxer.events.PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclObjectiveLensEvent extends PclBaseEvent
{

    private ObjectiveLensInfo m_Objective = null;
    /**
     * Lets listeners tell a full objective change from a collar-only change. It is stored
     * unchecked, so it may be null.
     */
    private Reason m_Reason;

    /**
     * Constructs a PclObjectiveLensEvent object with a ObjectiveLensInfo
     * @param _source Event source
     * @param _protocol Protocol source
     * @param _information Target Objective information
     * @param _reason Reason why this event was raised
     */
    public PclObjectiveLensEvent(Object _source, AcquisitionProtocol _protocol, ObjectiveLensInfo _information, Reason _reason)
    {
        super(_source, _protocol);
        m_Objective = _information;
        m_Reason = _reason;
    }

    /**
     * NEW_SAC_COLLAR means the objective itself is unchanged. Listeners that rebuild only on a new
     * lens can ignore it.
     */
    public enum Reason
    {
        /** The Objective & SAC Collar combination has changed */
        NEW_OBJECTIVE,
        /** The Objective is the same, but the SAC Collar has changed */
        NEW_SAC_COLLAR
    };

    public ObjectiveLensInfo getObjectiveLensInfo()
    {
        return m_Objective;
    }

    public Reason getReason()
    {
        return m_Reason;
    }

}
