package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Object represents a PCL Name event.
 * Derived from PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclNameEvent extends PclBaseEvent
{

    private String m_Name = null;

    /**
     * Constructs a PclNameEvent object with a AcquisitionProtocol String
     * @param _source The Object that generated this event
     * @param _acqProtocol AcquisitionProtocol to associate with this event
     * @param _protocolName The currently defined AcquisitionProtocol name
     */
    public PclNameEvent(Object _source, AcquisitionProtocol _acqProtocol, String _protocolName)
    {
        super(_source, _acqProtocol);
        // The name is kept exactly as passed in. It is not read from the protocol, so it reflects
        // the value at construction time.
        m_Name = _protocolName;
    }

    /**
     * Returns the current AcquisitionProtocol name.
     */
    public String getName()
    {
        return m_Name;
    }

}
