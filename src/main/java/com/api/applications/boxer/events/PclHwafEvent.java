package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;

/**
 * Object represents a PCL{HWAF,ILWAF} Zoffset event.
 * Derived from PclBaseEvent
 *
 */
@SuppressWarnings("serial")
public class PclHwafEvent extends PclBaseEvent
{

    private LaserAutoFocus m_Focus = null;
    /**
     * Holds the DisabledReason passed to the constructor. Both getDiabledReason and
     * getOffsetEnabled read this field.
     */
    private DisabledReason m_EnabledReason;
    /**
     * Tells listeners whether this is a normal tracking event or a request to keep the Zoffset
     * exclusions saved.
     */
    private CallReason m_CallReason;

    /**
     * Constructs a PclHwafEvent object with a LaserAutoFocus class reference
     * @param _source Event source
     * @param _protocol Protocol source
     * @param _focus HWAF/ILWAF class reference
     * @param _call_reason Reason why this event was raised
     * @param _enabled_reason Reason why HWAF/ILWAF is not enabled
     */
    public PclHwafEvent(Object _source, AcquisitionProtocol _protocol, LaserAutoFocus _focus, CallReason _call_reason, DisabledReason _enabled_reason)
    {
        // The source and the protocol go to the base event. The three values below are stored as
        // given, with no null check.
        super(_source, _protocol);
        m_Focus = _focus;
        m_CallReason = _call_reason;
        m_EnabledReason = _enabled_reason;
    }
    /**
     * Reason why event was raised
     */
    public enum CallReason
    {
        /** Event raised because of regular parameter tracking/changes */
        NORMAL,
        /** Event raised to signal that HWAF Zoffset low/high exclusions should always be saved, even if disabled */
        OFFSET_ENABLED
    };
    /**
     * Reason why HWAF is not enabled in this protocol
     */
    public enum DisabledReason
    {
        /** HWAF is enabled in this protocol */
        NONE,
        /** HWAF is not disabled but a non-HWAF compatible autofocus is enabled */
        NORMAL,
        /** AutoFocus requires an objective lens, but one is not defined */
        NO_OBJECTIVE,
        /** SWAF is enabled, for DPS this is only applicable to ILWAF */
        SWAF_ENABLED
    };
    /**
     * Returns the reason that this event was raised.
     * @return Event call reason
     */
    public CallReason getCallReason()
    {
        return m_CallReason;
    }
    /**
     * Returns the reason HWAF/ILWAF is not enabled, if there is such a reason
     * @return Hardware AutoFocus enabled state
     */
    public DisabledReason getDiabledReason()
    {
        return m_EnabledReason;
    }
    
    /**
     * Returns whether or not the Zoffset low/high exclusions should be saved or not
     * @return Zoffsets enabled state
     */
    public boolean getOffsetEnabled()
    {
        // True only when the disabled reason is NONE. The call reason is not consulted, and a null
        // disabled reason gives false.
        return (m_EnabledReason == DisabledReason.NONE);
    }
    
    /**
     * Get the Hardware AutoFocus the event references
     * @return HWAF associated with this event
     */
    public LaserAutoFocus getHwaf()
    {
        // May be null when the caller passed no focus object.
        return m_Focus;
    }
}
