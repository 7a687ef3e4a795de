package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;

/**
 * Object represents a PCL polychroic event.
 * Derived from PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclPolychroicEvent extends PclBaseEvent
{

    private Polychroic m_Polychromatc = null;

    /**
     * Constructs a PclPolychroicEvent object with a Polychroic
     * @param _source Event source
     * @param _protocol Protocol source
     * @param _polychromatic Target Polychroic information
     */
    public PclPolychroicEvent(Object _source, AcquisitionProtocol _protocol, Polychroic _polychromatic)
    {
        super(_source, _protocol);
        // The polychroic reference is stored unchecked, so getPolychroic may return null.
        m_Polychromatc = _polychromatic;
    }

    public Polychroic getPolychroic()
    {
        return m_Polychromatc;
    }

}
