/*
 * Reports a new binning value for a protocol; the field's default of 1 is always replaced by the
 * constructor argument.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

public class PclBinningEvent extends PclBaseEvent {
    private int m_Binning = 1;

    public PclBinningEvent(Object source, final AcquisitionProtocol protocol, int binning) {
        super(source, protocol);
        m_Binning = binning;
    }

    public int getBinning() {
        return m_Binning;
    }
}
