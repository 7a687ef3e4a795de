/*
 * Identifies a schedule wave by its int id alone. There is no setter, and equals and hashCode use
 * only the id, so two instances with the same id are equal whatever protocol they belong to.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A wave of the time schedule that a time point acquires, by the wave's id.
 */
public class AcqWave extends ProtocolMember implements IProtocolParameter {

    private int id;

    public AcqWave(AcquisitionProtocol protocol, int id) {
        super(protocol);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return id == ((AcqWave) obj).id;
    }
}
