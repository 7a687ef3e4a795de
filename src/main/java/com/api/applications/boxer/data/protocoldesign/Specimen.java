/*
 * Holds whether the specimen is on a slide and its expected thickness in micrometres, defaulting
 * to off-slide and 1.0. Each setter stores only a changed value and records a change code under
 * "Slide Imaging". equals and hashCode both cover the two fields.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Specimen extends ProtocolMember implements IProtocolParameter {

    private boolean on_slide;
    private double expected_thickness_um;

    public Specimen(AcquisitionProtocol parent) {
        super(parent);
        on_slide = false;
        expected_thickness_um = 1.0;
    }

    public Specimen(Specimen copy, AcquisitionProtocol parent) {
        super(copy, parent);
        on_slide = copy.on_slide;
        expected_thickness_um = copy.expected_thickness_um;
    }

    public boolean isOn_slide() {
        return on_slide;
    }

    public void setOn_slide(boolean on_slide) {
        if (this.on_slide != on_slide) {
            this.on_slide = on_slide;
            addChangeCode("on_slide", "Slide Imaging");
        }
    }

    public double getExpected_thickness_um() {
        return expected_thickness_um;
    }

    public void setExpected_thickness_um(double expected_thickness_um) {
        // Exact double comparison: any difference, however small, is stored and recorded.
        if (this.expected_thickness_um != expected_thickness_um) {
            this.expected_thickness_um = expected_thickness_um;
            addChangeCode("expected_thickness_um", "Slide Imaging");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Thickness is hashed from its 64-bit pattern folded to 32 bits by XORing the high and low
        // halves.
        temp = Double.doubleToLongBits(expected_thickness_um);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + (on_slide ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Specimen other = (Specimen)obj;
        if (expected_thickness_um != other.expected_thickness_um) return false;
        if (on_slide != other.on_slide) return false;
        return true;
    }
}
