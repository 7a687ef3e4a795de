/*
 * Holds field spacing for a protocol: x and y distances and an overlap percentage. The x and y
 * setters pass input through BoxerUtil.round(value, 2) before comparing, while the percentage
 * setter uses the raw value. Each setter records a change code under "Fields" and notifies
 * plate-map listeners with a reason naming the value that changed.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.utils.BoxerUtil;

public class Spacing extends ProtocolMember implements IProtocolParameter {
	/**
	 * Marks a percentage that has not been set. A new Spacing starts with it, and equals and
	 * hashCode treat it like any other value.
	 */
	public static final double UNUSED_SPACING = -Double.MAX_VALUE;

    private double spacing_x;
    private double spacing_y;
    private double spacing_percentage;

    public Spacing(AcquisitionProtocol parent) {
        super(parent);
        spacing_percentage = UNUSED_SPACING;
        spacing_x = spacing_y = 0;
    }

    public Spacing(Spacing copy, AcquisitionProtocol parent) {
        super(copy, parent);
        spacing_percentage = copy.spacing_percentage;
        spacing_x = copy.spacing_x;
        spacing_y = copy.spacing_y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Spacing other = (Spacing)obj;
        // Compares bit patterns, so the unused marker always equals itself and hashCode agrees
        // with equals.
        if (Double.doubleToLongBits(spacing_percentage) != Double.doubleToLongBits(other.spacing_percentage)) return false;
        if (Double.doubleToLongBits(spacing_x) != Double.doubleToLongBits(other.spacing_x)) return false;
        if (Double.doubleToLongBits(spacing_y) != Double.doubleToLongBits(other.spacing_y)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(spacing_percentage);
        int result = (int)(bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(spacing_x);
        result = 31 * result + (int)(bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(spacing_y);
        result = 31 * result + (int)(bits ^ (bits >>> 32));
        return result;
    }

    public double getSpacing_x() {
        return spacing_x;
    }

    public void setSpacing_x(double spacing) {
    	// The comparison uses the rounded value, so input that rounds to the current value records
    	// nothing and sends no event.
    	double newSpacing = BoxerUtil.round(spacing, 2);
        if (spacing_x != newSpacing) {
            spacing_x = newSpacing;
			addChangeCode("spacing_x", "Fields");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_SPACING_X_CHANGED);
        }
    }

    public double getSpacing_y() {
        return spacing_y;
    }

    public void setSpacing_y(double spacing) {
    	double newSpacing = BoxerUtil.round(spacing, 2);
        if (spacing_y != newSpacing) {
            spacing_y = newSpacing;
			addChangeCode("spacing_y", "Fields");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_SPACING_Y_CHANGED);
        }
    }

    public void setSpacing_percentage(double spacing_percentage) {
        // The value is not rounded here, unlike in the x and y setters; any difference is stored,
        // recorded and announced.
        if (this.spacing_percentage != spacing_percentage) {
            this.spacing_percentage = spacing_percentage;
            addChangeCode("spacing_percentage", "Fields");
            
        	EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.FIELD_SPACING_OVERLAP_CHANGED);
        }
    }

    public double getSpacing_percentage() {
        return spacing_percentage;
    }
}
