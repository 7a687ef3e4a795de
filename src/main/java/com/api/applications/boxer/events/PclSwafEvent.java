package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;

/**
 * Object represents a PCLSWAF event.
 * Derived from PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclSwafEvent extends PclBaseEvent
{

    private SoftwareAutoFocus m_Focus = null;

    /**
     * Constructs a PclSwafEvent object with a SoftwareAutoFocus class reference
     */
    public PclSwafEvent(Object _source, AcquisitionProtocol _protocol, SoftwareAutoFocus _focus)
    {
        super(_source, _protocol);
        // The focus reference is stored unchecked, so getSwaf may return null.
        m_Focus = _focus;
    }

    public SoftwareAutoFocus getSwaf()
    {
        return m_Focus;
    }

}
