/*
 * Holds a protocol's field shift as two float offsets, x and y, both starting at zero. Each setter
 * acts only on a real change. It stores the value, records a change code under "Fields", and then
 * notifies plate-map listeners with FIELD_SHIFT_CHANGED, passing the owning protocol.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

public class Shifting extends ProtocolMember implements IProtocolParameter {

    private float shift_x;
    private float shift_y;

    public Shifting(AcquisitionProtocol parent) {
        super(parent);
        shift_x = shift_y = 0;
    }

    public Shifting(Shifting copy, AcquisitionProtocol parent) {
        super(copy, parent);
        shift_x = copy.shift_x;
        shift_y = copy.shift_y;
    }

    public float getShift_x() {
        return shift_x;
    }

    public void setShift_x(float shift_x) {
        if (this.shift_x != shift_x) {
            this.shift_x = shift_x;
            
			addChangeCode("shift_x", "Fields");
			// Listeners are notified only after the change code is recorded, and they receive the
			// protocol rather than this object.
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_SHIFT_CHANGED);
            
        }
    }

    public float getShift_y() {
        return shift_y;
    }

    public void setShift_y(float shift_y) {
        if (this.shift_y != shift_y) {
            this.shift_y = shift_y;
            
			addChangeCode("shift_y", "Fields");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_SHIFT_CHANGED);
			            
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the floatToIntBits patterns, the same test equals uses, so equal objects always
        // hash alike.
        result = prime * result + Float.floatToIntBits(shift_x);
        result = prime * result + Float.floatToIntBits(shift_y);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Shifting other = (Shifting)obj;
        if (Float.floatToIntBits(shift_x) != Float.floatToIntBits(other.shift_x)) return false;
        if (Float.floatToIntBits(shift_y) != Float.floatToIntBits(other.shift_y)) return false;
        return true;
    }
}
