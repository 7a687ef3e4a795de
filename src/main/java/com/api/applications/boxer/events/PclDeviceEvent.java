/*
 * Reports a device change for a protocol, carrying the previous and new device and whether the
 * device was only edited.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

public class PclDeviceEvent extends PclBaseEvent {
    private IDevice m_OldDevice = null;
    private boolean m_EditedOnly = false;

    private IDevice m_NewDevice = null;

    public PclDeviceEvent(Object source, final AcquisitionProtocol protocol, IDevice oldDevice, IDevice newDevice,
            boolean editedOnly) {
        super(source, protocol);
        m_OldDevice = oldDevice;
        m_NewDevice = newDevice;
        // All three values are fixed at construction; the class has getters but no setters.
        m_EditedOnly = editedOnly;
    }

    public IDevice getOldDevice() {
        return m_OldDevice;
    }

    public IDevice getNewDevice() {
        return m_NewDevice;
    }

    public boolean isEditedOnly() {
        return m_EditedOnly;
    }
}
