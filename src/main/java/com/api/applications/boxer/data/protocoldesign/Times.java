/*
 * Keeps a protocol's time points in a SortableVector. addTimePoint appends a point, re-sorts with
 * TimePoint.SORT_ATTR_MS and always records a change, while setTimes replaces the whole vector
 * without sorting it. Readers get either a cloned Vector or an array, so changing what they
 * receive does not change which entries the list holds.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.framework.util.SortableVector;

import java.util.Vector;

public class Times extends ProtocolMember implements IProtocolParameter {

    private SortableVector<TimePoint> times;   	// the time points set for a pcl 

    public Times(AcquisitionProtocol owner){
        super(owner);
        _initialize();
    }
    
    public Times(Times org, AcquisitionProtocol owner){
        super(org, owner);
        this.times = org.times != null? new SortableVector<TimePoint>(org.times) : null;
    }

    /**
     * Before any point is added, the vector is given a TimePoint built for this member's owner
     * through setObjectType.
     */
    private void _initialize() {
        times = new SortableVector<TimePoint>();
        times.setObjectType(new TimePoint(getProtocolMemberOwner()));
    }


    public Vector<TimePoint> getTimes() {
        // Vector.clone is shallow: adding to or removing from the result leaves this list alone,
        // but the TimePoint objects are shared.
        return (Vector<TimePoint>) times.clone();
    }

    public void setTimes(SortableVector<TimePoint> a_times) {
    	if((this.times == null && a_times != null) ||
           (this.times != null && !this.times.equals(a_times))){
            this.times = a_times;
            addChangeCode("times", "Time Series");
        }
    }


    public TimePoint[] getTimePoints() {
        return times.toArray(new TimePoint[0]);
    }

    public void addTimePoint(TimePoint tp) {
        times.add(tp);
        times.sort(TimePoint.SORT_ATTR_MS);
        // Recorded on every call, with no equality check, because adding a point always changes
        // the list.
        addChangeCode("times", "Time Series");
    }
    
    public int getNumberOfTimePoints() {
        return times.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((times == null) ? 0 : times.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Times other = (Times) obj;
        if (times == null) {
            if (other.times != null)
                return false;
        } else if (!times.equals(other.times))
            return false;
        return true;
    }

}
