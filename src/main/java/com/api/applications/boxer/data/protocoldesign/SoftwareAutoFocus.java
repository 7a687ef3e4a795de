/*
 * Holds the software autofocus settings for a protocol. These are an enable flag, search range and
 * initial focus in cc units, mode type and value, field and well skip settings kept as strings,
 * focus channel, and whether to refocus at each time point. Most setters store a value only when
 * it changes, notify autofocus listeners with the protocol and this object, and record a change
 * code. setMode updates type and value together and sends one notification covering both. The
 * constructor reads the scanner's Z bound for the current lens, so the scanner and scan manager
 * shared instances must be usable when a protocol creates this object.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

public class SoftwareAutoFocus extends ProtocolMember implements IProtocolParameter {
    private boolean enabled;
    private double max_search_range_cc;
    private double init_focus_cc;
    private String mode_type;
    private String mode_value;
    private String skip_field;
    private String skip_well;
    private String focus_channel;
    private boolean refocusEachTimePoint;
    
    
    public SoftwareAutoFocus(AcquisitionProtocol parent) {
        super(parent);
        enabled = false;
        // The default search range is the slide's maximum Z scan bound for the lens that
        // ScanManager reports as current.
        max_search_range_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(ScanManager.getSharedInstance().getCurrentLens());
        init_focus_cc = 0.0f;
        mode_type = "Adaptive";
        mode_value = "Small";
        skip_field = "1";
        skip_well = "1";
        focus_channel = "first";
        refocusEachTimePoint = true;
    }
    
    /**
     * Copies all nine settings, duplicating Strings and keeping nulls as null.
     */
    public SoftwareAutoFocus(SoftwareAutoFocus copy, AcquisitionProtocol parent) {
        super(copy, parent);
        enabled = copy.enabled;
        max_search_range_cc = copy.max_search_range_cc;
        init_focus_cc = copy.init_focus_cc;

        mode_type = copy.mode_type != null ? new String(copy.mode_type) : null;
        mode_value = copy.mode_value != null ? new String(copy.mode_value) : null;
        skip_field = copy.skip_field != null ? new String(copy.skip_field) : null;
        skip_well = copy.skip_well != null ? new String(copy.skip_well) : null;
        focus_channel = copy.focus_channel != null ? new String(copy.focus_channel) : null;
        refocusEachTimePoint = copy.refocusEachTimePoint;
    }

    public boolean isRefocusEachTimePoint() {
		return refocusEachTimePoint;
	}
	/**
	 * Unlike the other setters, this notifies listeners on every call, even when the value is
	 * unchanged, and records no change code.
	 */
	public void setRefocusEachTimePoint(boolean refocusEachTimePoint) {
		this.refocusEachTimePoint = refocusEachTimePoint;
		EventNotifier.notifyPclSwafListeners(m_Protocol, this);
	}

	public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            // Listeners are notified before the change code is recorded. The other checked
            // single-value setters here use the same order, while setMode records codes first and
            // notifies last.
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
            addChangeCode("enabled", "Focus Options");
        }
    }

    public double getMax_search_range_cc() {
        return max_search_range_cc;
    }

    /**
     * Stores the value directly, with no comparison, no listener notification and no change code.
     */
    public void setMax_search_range_cc(double max_search_range_cc) {
        this.max_search_range_cc = max_search_range_cc;
    }

    public double getInitFocus_cc() {
        return init_focus_cc;
    }

    public void setInitFocus_cc(double init_focus_cc) {
        // Changes of 0.1 or less are ignored. From 0.0, a call with 0.05 keeps 0.0, while 0.15 is
        // stored. A series of steps each within 0.1 of the current value therefore never moves it.
        if (Math.abs(this.init_focus_cc - init_focus_cc) > 0.1) {
            this.init_focus_cc = init_focus_cc;
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
            addChangeCode("init_focus_cc", "Focus Options");
        }
    }

    public String getMode_type() {
        return mode_type;
    }

    /**
     * Compares each value null-safely and records each with its own change code. Listeners get a
     * single notification, and only if at least one value changed.
     */
    public void setMode(String mode_type, String mode_value) {
        boolean changed = false;
        if ((this.mode_type == null && mode_type != null) || 
            (this.mode_type != null && !this.mode_type.equals(mode_type))) {
            this.mode_type = mode_type;
            changed = true;
            addChangeCode("mode_type", "Focus Options");
        }
        if ((this.mode_value == null && mode_value != null) ||
            (this.mode_value != null && !this.mode_value.equals(mode_value))) {
            this.mode_value = mode_value;
            changed = true;
            addChangeCode("mode_value", "Focus Options");
        }
        if (changed) {
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
        }
    }

    public String getMode_value() {
        return mode_value;
    }

    public String getFocus_channel() {
        return focus_channel;
    }

    public void setFocus_channel(String focus_channel) {
        if ((this.focus_channel == null && focus_channel != null) ||
        	(this.focus_channel != null && !this.focus_channel.equals(focus_channel))) {
            this.focus_channel = focus_channel;
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
            addChangeCode("focus_channel", "Focus Options");
        }
    }
	    
    public String getSkip_field() {
        return skip_field;
    }

    public void setSkip_field(String skip_field) {
        if ((this.skip_field == null && skip_field != null) ||
            (this.skip_field != null && !this.skip_field.equals(skip_field))) {
            this.skip_field = skip_field;
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
            // Records the change code using only the field name, through the one-argument
            // addChangeCode.
            addChangeCode("skip_field");
        }
    }

    public String getSkip_well() {
        return skip_well;
    }

    public void setSkip_well(String skip_well) {
        if ((this.skip_well == null && skip_well != null) ||
            (this.skip_well != null && !this.skip_well.equals(skip_well))) {
            this.skip_well = skip_well;
            EventNotifier.notifyPclSwafListeners(m_Protocol, this);            
            addChangeCode("skip_well", "Focus Options");
        }
    }
    
    /**
     * Doubles are folded from their 64-bit patterns by XORing the high and low halves, the same
     * bit view equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((focus_channel == null) ? 0 : focus_channel.hashCode());
        long temp;
        temp = Double.doubleToLongBits(init_focus_cc);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(max_search_range_cc);
        result = prime * result + (int)(temp ^ (temp >>> 32));        
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + ((mode_type == null) ? 0 : mode_type.hashCode());
        result = prime * result + ((mode_value == null) ? 0 : mode_value.hashCode());
        result = prime * result + (refocusEachTimePoint ? 1231 : 1237);
        result = prime * result + ((skip_field == null) ? 0 : skip_field.hashCode());
        result = prime * result + ((skip_well == null) ? 0 : skip_well.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SoftwareAutoFocus other = (SoftwareAutoFocus)obj;
        if (enabled != other.enabled) return false;
        if (focus_channel == null) {
            if (other.focus_channel != null) return false;
        } else if (!focus_channel.equals(other.focus_channel)) return false;
        if (Double.doubleToLongBits(init_focus_cc) != Double.doubleToLongBits(other.init_focus_cc)) return false;
        if (Double.doubleToLongBits(max_search_range_cc) != Double.doubleToLongBits(other.max_search_range_cc)) return false;
        if (mode_type == null) {
            if (other.mode_type != null) return false;
        } else if (!mode_type.equals(other.mode_type)) return false;
        if (mode_value == null) {
            if (other.mode_value != null) return false;
        } else if (!mode_value.equals(other.mode_value)) return false;
        if (refocusEachTimePoint != other.refocusEachTimePoint) return false;
        if (skip_field == null) {
            if (other.skip_field != null) return false;
        } else if (!skip_field.equals(other.skip_field)) return false;
        if (skip_well == null) {
            if (other.skip_well != null) return false;
        } else if (!skip_well.equals(other.skip_well)) return false;
        return true;
    }
}
