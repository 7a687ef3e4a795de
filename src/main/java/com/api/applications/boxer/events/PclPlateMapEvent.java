package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;

/**
 * Object represents a PCL PlateMap event.
 * Derived from PclBaseEvent
 * @see com.api.applications.boxer.events.PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclPlateMapEvent extends PclBaseEvent
{
    /**
     * Identifies which plate map property changed, so listeners can react to only the reasons they
     * care about.
     */
    private Reason m_Reason;

    /**
     * Constructs a PclPlateMapEvent object
     * @param _source Event source
     * @param _protocol Protocol source
     * @param _reason Reason why this event was raised
     */
    public PclPlateMapEvent(Object _source, AcquisitionProtocol _protocol, Reason _reason)
    {
        super(_source, _protocol);
        m_Reason = _reason;
    }
    /**
     * Reason why event was raised
     */
    public enum Reason
    {
        /** Timing changed */
        NEW_TIME_SCHEDULE,
        /** Acquisition mode changed */
        NEW_ACQUISITION_MODE,
        /** Control map changed */
        NEW_CONTROL_MAP,
        /** Acquisition map changed */
        NEW_ACQUISITION_MAP,
        /** Well exclude changed */
        EXCLUDES_CHANGED,
        /** Field offsets changed */
        NEW_FIELD_OFFSETS,
        /** Field offsets were included/excluded */
        NEW_FIELD_OFFSETS_SET,
        /** Number of fields changed */
        NUMBER_OF_FIELDS_CHANGED,
        /** Number of field rows or columns changed */
        NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED,
        /** Field spacing overlap changed */
        FIELD_SPACING_OVERLAP_CHANGED,
        /** Field spacing between field centers along X axis changed */
        FIELD_SPACING_X_CHANGED,
        /** Field spacing between field centers along Y axis changed */
        FIELD_SPACING_Y_CHANGED,
        /** Field shift changed */
        FIELD_SHIFT_CHANGED,
        /** Spacing mode changed */
        FIELD_SPACING_MODE_CHANGED,
        /** Acquisition pattern changed */
        FIELD_ACQUISITION_PATTERN_CHANGED,
        /** Field exclusion size changed */
        FIELD_EXCLUSION_SIZE_CHANGED,
        /** Field exclusion type changed */
        FIELD_EXCLUSION_TYPE_CHANGED,
        /** Field optimize changed */
        FIELD_OPTIMIZE_CHANGED,
        /** Field order changed */
        FIELD_ORDER_CHANGED,
        /** Allow field selection changed */
        ALLOW_FIELD_SELECTION_CHANGED
    };

    /**
     * Returns the reason this event was raised
     * @return Reason
     */
    public Reason getReason()
    {
        return m_Reason;
    }

    /**
     * Returns whether or not this event was raised from the current protocol or not
     * @return boolean indicating whether event was from the current protocol or not
     */
    @Override
    public boolean isFromCurrentProtocol()
    {
        // This compares references, not equals. An equal copy of the current protocol therefore
        // counts as a different protocol. It returns false when no protocol is current and
        // m_Protocol is non-null.
        return (m_Protocol == ProtocolConfig.getCurrentProtocol());
    }
}
