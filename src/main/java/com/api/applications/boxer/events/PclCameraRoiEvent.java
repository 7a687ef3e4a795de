/*
 * Reports a camera region of interest for a protocol.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;

public class PclCameraRoiEvent extends PclBaseEvent {
    /**
     * The constructor discards this default instance and stores the given roi as is, null
     * included.
     */
    private CameraRoiSettings m_Roi = new CameraRoiSettings();

    public PclCameraRoiEvent(Object source, final AcquisitionProtocol protocol, final CameraRoiSettings roi) {
        super(source, protocol);
        m_Roi = roi;
    }
    public CameraRoiSettings getRoi() {
        return m_Roi;
    }
}
