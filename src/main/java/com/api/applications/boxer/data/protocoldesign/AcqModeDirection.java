/*
 * Holds the acquisition mode's field order as text, starting at the horizontal snake value.
 * setValue compares the new text with the stored one, with null checks on both sides, so only a
 * real change records a change code and notifies plate map listeners. Setting the same text again
 * does nothing. equals and hashCode look only at the text, so directions bound to different
 * protocols are equal when their text matches.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

/**
 * The order in which the fields of the acquisition mode are taken, by the text of one of the
 * ProtocolConfigConstants.AcquisitionModeDirection values. A new value records a "Fields" change
 * code and sends FIELD_ORDER_CHANGED to plate map listeners.
 */
public class AcqModeDirection extends ProtocolMember implements IProtocolParameter {

    private String value;

    public AcqModeDirection(AcquisitionProtocol protocol) {
        super(protocol);
        value = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE.text();
    }

    public AcqModeDirection(AcqModeDirection copy, AcquisitionProtocol protocol) {
        super(copy, protocol);
        // The copy takes the text, but the super constructor binds it to the given protocol rather
        // than to the copy's protocol.
        value = copy.value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // True when exactly one side is null, or when both are non-null and differ; null over
        // null, or equal text, returns without any event.
        if ((this.value == null && value != null) || (this.value != null && !this.value.equals(value))) {
            this.value = value;
            addChangeCode("value", "Fields");
            // Listeners are told after the field and change code are updated, so a listener that
            // reads getValue sees the new text.
            EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_ORDER_CHANGED);
        }
    }

    @Override
    public int hashCode() {
        return (value == null) ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AcqModeDirection other = (AcqModeDirection) obj;
        return (value == null) ? other.value == null : value.equals(other.value);
    }
}
