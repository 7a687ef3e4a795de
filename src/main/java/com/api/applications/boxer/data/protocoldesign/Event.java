/*
 * Keeps the acquisition waves of one protocol event as an array and records a "Time Series" change
 * when the array's contents change. An array that is null, empty or holds only nulls counts as an
 * empty list.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.Arrays;

public class Event extends ProtocolMember implements IProtocolParameter {

    private AcqWave[] acqWaves;


    public Event(AcquisitionProtocol protocol) {
        super(protocol);
    }

    public Event(Event e, AcquisitionProtocol protocol) {
        super(e, protocol);
        // Array clone is shallow: the copy has its own array but holds the same AcqWave objects.
        this.acqWaves = e.acqWaves != null ? e.acqWaves.clone() : null;
    }

    public AcqWave[] getAcqWaves() {
        return this.acqWaves;
    }

    public void setAcqWaves(AcqWave[] acqWaves) {
        // Arrays.equals compares element by element, so passing a new array with the same waves
        // records nothing; the caller's array is stored as given.
        if ((this.acqWaves == null && acqWaves != null) ||
                (this.acqWaves != null && !Arrays.equals(this.acqWaves, acqWaves))) {
            this.acqWaves = acqWaves;
            super.addChangeCode("acqWaves", "Time Series");
        }
    }

    public boolean isEmptyAcqWavesList() {
        boolean result = true;
        AcqWave[] acq = getAcqWaves();
        // Example: [null, w] gives false, while [null, null] and a zero-length array give true.
        if (acq != null && acq.length > 0) {
            for (int i = 0; i < acq.length; i++) {
                if (acq[i] != null) {
                    return false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(acqWaves);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Event other = (Event) obj;
        if (!Arrays.equals(acqWaves, other.acqWaves)) {
            return false;
        }
        return true;
    }
}
