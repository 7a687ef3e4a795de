/*
 * Holds the shared Z stack settings, starting linked with one slice. Each setter records a change
 * code on the Channel Settings card only when its value differs. Only setLinked also notifies
 * anyone, and only when the protocol and its plate map exist, so a protocol without a plate map
 * can toggle linking without telling the link listeners. equals and hashCode cover all five
 * fields, so an object built by the copy constructor compares equal to its source.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;

/**
 * The Z stack that the 3D channels of the plate map share while they are linked: the number of
 * slices, the step in micrometres, the start index and the starting position. Changes record a
 * "Channel Settings" change code; linking or unlinking also tells the link listeners.
 */
public class ZDimensionParameters extends ProtocolMember implements IProtocolParameter {

    private boolean linked;
    private int number_of_slices;
    private double step_um;
    private double starting_position;
    private int start_index;

    public ZDimensionParameters(AcquisitionProtocol protocol) {
        super(protocol);
        linked = true;
        // The step, starting position and start index keep Java's default of zero.
        number_of_slices = 1;
    }

    public ZDimensionParameters(ZDimensionParameters copy, AcquisitionProtocol protocol) {
        super(copy, protocol);
        linked = copy.linked;
        number_of_slices = copy.number_of_slices;
        step_um = copy.step_um;
        starting_position = copy.starting_position;
        start_index = copy.start_index;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        if (this.linked != linked) {
            this.linked = linked;
            addChangeCode("linked", "Channel Settings");
            // The change code is already recorded at this point, so it is kept even when no
            // listener is told.
            if (m_Protocol != null && m_Protocol.getPlateMap() != null)
                EventNotifier.notifyPclLink3DListeners(m_Protocol);
        }
    }

    public int getNumber_of_slices() {
        return number_of_slices;
    }

    public void setNumber_of_slices(int number_of_slices) {
        if (this.number_of_slices != number_of_slices) {
            this.number_of_slices = number_of_slices;
            addChangeCode("number_of_slices", "Channel Settings");
        }
    }

    public double getStep_um() {
        return step_um;
    }

    public void setStep_um(double step_um) {
        if (this.step_um != step_um) {
            this.step_um = step_um;
            addChangeCode("step_um", "Channel Settings");
        }
    }

    public void setStarting_position(double starting_position) {
        if (this.starting_position != starting_position) {
            this.starting_position = starting_position;
            addChangeCode("starting_position", "Channel Settings");
        }
    }

    public int getStart_index() {
        return start_index;
    }

    public void setStart_index(int start_index) {
        if (this.start_index != start_index) {
            this.start_index = start_index;
            addChangeCode("start_index", "Channel Settings");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the link flag
        // seeds the hash.
        int result = linked ? 1231 : 1237;
        result = prime * result + number_of_slices;
        long temp = Double.doubleToLongBits(step_um);
        // Folds the 64-bit pattern of the double into an int by XORing its high and low halves,
        // the same way Double.hashCode does.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(starting_position);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + start_index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ZDimensionParameters other = (ZDimensionParameters) obj;
        // The doubles are compared by bit pattern, matching hashCode: two NaN values are equal,
        // while 0.0 and -0.0 are not.
        return linked == other.linked && number_of_slices == other.number_of_slices
                && Double.doubleToLongBits(step_um) == Double.doubleToLongBits(other.step_um)
                && Double.doubleToLongBits(starting_position) == Double.doubleToLongBits(other.starting_position)
                && start_index == other.start_index;
    }
}
