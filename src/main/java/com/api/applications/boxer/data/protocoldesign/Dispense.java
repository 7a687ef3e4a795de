/*
 * Holds the settings of one dispense step in a protocol's liquid handling: volume, flow rate,
 * post-dispense delay, tip depth and placement, and optional mixing with its own cycle count and
 * volume. copyObject returns a copy bound to a given protocol through the private copy
 * constructor. Each setter writes only on a real change and then records a change code under
 * "Liquid Handling". Equality and hashing build on those of ProtocolLiquidHandlingEvent and add
 * the nine fields of this class.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * Represents the liquid handling event "dispense".
 *
 */
public class Dispense extends ProtocolLiquidHandlingEvent {

    private boolean contact_dispensing;
    private int volume_ul;  // in units of ul
    private int delay_sec;  //time delay post - *dispense*, in units of seconds
    private int flow_rate;
    private double m_DispenseDepth_mm; // position of dispension tip in the well (in mm)
    private boolean dispense_off_center;

    private boolean mixing; // is there a separate mixing operation
    private int mixing_cycles; // how many mixing cycles
    private int mixingvolume_ul;  // in units of ul


    public Dispense(AcquisitionProtocol protocol) {
        super(protocol);
    }

    /**
     * Lets callers copy an event without knowing its concrete type; the copy is bound to the given
     * protocol, and the fields of this class are all primitives, so none of them are shared.
     */
    public ProtocolLiquidHandlingEvent copyObject(AcquisitionProtocol protocol) {
        return new Dispense(this, protocol);
    }

    /**
     * Private so copies are made only through copyObject; super(dispense, protocol) handles the
     * inherited part before the fields below are copied.
     */
    private Dispense(Dispense dispense, AcquisitionProtocol protocol) {
        super(dispense, protocol);

        this.contact_dispensing = dispense.contact_dispensing;
        this.volume_ul = dispense.volume_ul;
        this.delay_sec = dispense.delay_sec;
        this.flow_rate = dispense.flow_rate;
        this.m_DispenseDepth_mm = dispense.m_DispenseDepth_mm;
        this.dispense_off_center = dispense.dispense_off_center;

        this.mixing = dispense.mixing;
        this.mixing_cycles = dispense.mixing_cycles;
        this.mixingvolume_ul = dispense.mixingvolume_ul;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The superclass comparison runs first, so two dispenses whose fields here match but whose
        // inherited state differs are unequal.
        if (!super.equals(obj)) return false;
        // Keeps a Dispense unequal to any other ProtocolLiquidHandlingEvent subclass and makes the
        // cast below safe.
        if (getClass() != obj.getClass()) return false;
        Dispense other = (Dispense) obj;
        if (contact_dispensing != other.contact_dispensing) return false;
        if (delay_sec != other.delay_sec) return false;
        // Depth is compared by its bit pattern, the same form hashCode folds into the hash.
        if (Double.doubleToLongBits(m_DispenseDepth_mm) != Double.doubleToLongBits(other.m_DispenseDepth_mm)) return false;
        if (dispense_off_center != other.dispense_off_center) return false;
        if (flow_rate != other.flow_rate) return false;
        if (volume_ul != other.volume_ul) return false;

        if (mixingvolume_ul != other.mixingvolume_ul) return false;
        if (mixing != other.mixing) return false;
        if (mixing_cycles != other.mixing_cycles) return false;


        return true;
    }

    public int getDelay_sec() {
        return delay_sec;
    }

    public double getDispense_depth_mm() {
        return m_DispenseDepth_mm;
    }

    public int getFlow_rate() {
        return flow_rate;
    }

    public int getMixingCycles() {
        return mixing_cycles;
    }

    public int getMixingVolume_ul() {
        return mixingvolume_ul;
    }

    public int getVolume_ul() {
        return volume_ul;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash so that inherited state takes part, in step with equals
        // calling super.equals.
        int result = super.hashCode();
        result = prime * result + (contact_dispensing ? 1231 : 1237);
        result = prime * result + (mixing ? 1231 : 1237);
        result = prime * result + delay_sec;
        long temp;
        temp = Double.doubleToLongBits(m_DispenseDepth_mm);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (dispense_off_center ? 1231 : 1237);
        result = prime * result + flow_rate;
        result = prime * result + volume_ul;

        result = prime * result + mixingvolume_ul;
        result = prime * result + mixing_cycles;
        return result;
    }


    public boolean isContact_dispensing() {
        return contact_dispensing;
    }

    public boolean isDispense_off_center() {
        return dispense_off_center;
    }

    public boolean isMixing() {
        return mixing;
    }

    /**
     * set contact_dispensing
     *
     * @param contact_dispensing set contact_dispensing
     */
    public void setContact_dispensing(boolean contact_dispensing) {
        // Every setter from here on compares with the stored value and writes and records a change
        // code only when they differ, so repeating a value records nothing.
        if (this.contact_dispensing != contact_dispensing) {
            this.contact_dispensing = contact_dispensing;
            super.addChangeCode("contact_dispensing", "Liquid Handling");
        }
    }

    /**
     * @param delay_sec set delay_sec
     */
    public void setDelay_sec(int delay_sec) {
        if (this.delay_sec != delay_sec) {
            this.delay_sec = delay_sec;
            super.addChangeCode("delay_sec", "Liquid Handling");
        }
    }

    /**
     * @param depth_mm set new dispense depth
     */
    public void setDispense_depth_mm(double depth_mm) {
        // Changes of 0.0001 mm or less are ignored: going from 2.0 to 2.00005 keeps 2.0 and
        // records nothing, while 2.0 to 2.001 stores the new depth.
        if (Math.abs(m_DispenseDepth_mm - depth_mm) > 0.0001) {
            m_DispenseDepth_mm = depth_mm;
            super.addChangeCode("m_DispenseDepth_mm", "Liquid Handling");
        }
    }

    /**
     * @param dispense_off_center set dispense_off_center
     */
    public void setDispense_off_center(boolean dispense_off_center) {
        if (this.dispense_off_center != dispense_off_center) {
            this.dispense_off_center = dispense_off_center;
            super.addChangeCode("dispense_off_center", "Liquid Handling");
        }
    }

    /**
     * @param flow_rate set flow rate
     */
    public void setFlow_rate(int flow_rate) {
        if (this.flow_rate != flow_rate) {
            this.flow_rate = flow_rate;
            super.addChangeCode("flow_rate", "Liquid Handling");
        }
    }

    /**
     * @param mixing set whether mixing takes place
     */
    public void setMixing(boolean mixing) {
        // Turning mixing off leaves mixing_cycles and mixingvolume_ul as they were; they are
        // stored and compared on their own.
        if (this.mixing != mixing) {
            this.mixing = mixing;
            super.addChangeCode("mixing", "Liquid Handling");
        }
    }

    /**
     * @param mixing_cycles number of mixing cycles
     */
    public void setMixingCycles(int mixing_cycles) {
        if (this.mixing_cycles != mixing_cycles) {
            this.mixing_cycles = mixing_cycles;
            super.addChangeCode("mixing_cycles", "Liquid Handling");
        }
    }

    /**
     * @param volume_ul dispense volume in ul
     */
    public void setVolume_ul(int volume_ul) {
        if (this.volume_ul != volume_ul) {
            this.volume_ul = volume_ul;
            super.addChangeCode("volume_ul", "Liquid Handling");
        }
    }

    /**
     * @param mixingvolume_ul The volume_ul to mix the well.
     */
    public void setMixingVolume_ul(int mixingvolume_ul) {
        if (this.mixingvolume_ul != mixingvolume_ul) {
            this.mixingvolume_ul = mixingvolume_ul;
            super.addChangeCode("mixingvolume_ul", "Liquid Handling");
        }
    }
}
