/*
 * A fixed wave record: the constructor sets the id and both filter names once, and there are no
 * setters, so no change codes are ever recorded. equals and hashCode cover all three fields, with
 * null checks, so waves with the same id but different filters are different.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A wave of the time schedule: its id (1-based) and its excitation and emission filters.
 */
public class Wave extends ProtocolMember implements IProtocolParameter {

    private int id;
    private String excitation_filter;
    private String emission_filter;

    public Wave(AcquisitionProtocol protocol, int id, String excitation_filter, String emission_filter) {
        super(protocol);
        this.id = id;
        this.excitation_filter = excitation_filter;
        this.emission_filter = emission_filter;
    }

    public int getId() {
        return id;
    }

    public String getExcitation_filter() {
        return excitation_filter;
    }

    public String getEmission_filter() {
        return emission_filter;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash starts from the id rather than from 1. Example: id 1 with both filters null
        // gives 31*(31*1+0)+0 = 961.
        int result = id;
        result = prime * result + ((excitation_filter == null) ? 0 : excitation_filter.hashCode());
        result = prime * result + ((emission_filter == null) ? 0 : emission_filter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Wave other = (Wave) obj;
        if (id != other.id) return false;
        // A null filter equals only another null filter.
        if (excitation_filter == null ? other.excitation_filter != null : !excitation_filter.equals(other.excitation_filter)) return false;
        if (emission_filter == null ? other.emission_filter != null : !emission_filter.equals(other.emission_filter)) return false;
        return true;
    }
}
