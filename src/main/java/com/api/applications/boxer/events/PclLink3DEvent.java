package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;

/**
 * Object represents a PCL LINK3D event.
 * Derived from PclBaseEvent
 * @see com.api.applications.boxer.events.PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclLink3DEvent extends PclBaseEvent
{
    private ZDimensionParameters m_Zdim;

    /**
     * Constructs a PclLink3DEvent object
     * @param _protocol AcquisitionProtocol reference
     */
    public PclLink3DEvent(AcquisitionProtocol _protocol)
    {
        // The source is a fixed Boolean rather than the caller. _protocol and its plate map must
        // be non-null or this line throws.
        super(new Boolean(true), _protocol);
        // The Z dimension parameters are read once, when the event is built.
        m_Zdim = _protocol.getPlateMap().getZdimensionsParameters();
    }

    public ZDimensionParameters getZDimensionParameters()
    {
        return m_Zdim;
    }

}
