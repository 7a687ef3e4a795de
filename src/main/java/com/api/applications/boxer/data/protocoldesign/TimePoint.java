/*
 * Represents one point of a time-series acquisition: its index in the series, a planned and an
 * actual acquisition time in milliseconds, a selection flag, and optional Event and
 * LiquidOperation objects. Each setter changes its field and calls addChangeCode with the field
 * name and "Time Series" only when the new value differs. The ComparableAttribute methods order
 * points by actual time. The find methods map a schedule's Wave array onto result slots by wave
 * id, so id 1 goes to slot 0, and ignore ids outside the array.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.framework.util.ComparableAttribute;

public class TimePoint extends ProtocolMember implements ComparableAttribute, IProtocolParameter {

    /**
     * This is the only sort attribute. The comparison methods below ignore the attribute argument
     * and always compare actual acquisition time.
     */
    public final static int   SORT_ATTR_MS = 0;               // <--- Sort Attributes
    private int    m_TimeIndex;
    /**
     * In the constructors that take a time, planned and actual time start equal. Actual time is
     * the one the comparison methods use.
     */
    private long   m_PlannedAcqTime_ms;
    private long   m_ActualAcqTime_ms;
    private boolean selected;
    
    private Event events;
    private LiquidOperation liquidOperation;

    public TimePoint(AcquisitionProtocol owner){
        super(owner);
    }
    
    /**
     * The time index keeps its default of 0 here, and the actual time starts at the planned time.
     */
    public TimePoint(AcquisitionProtocol owner, long a_PlannedAcqTime_ms) {
        super(owner);
        m_PlannedAcqTime_ms = a_PlannedAcqTime_ms;
        m_ActualAcqTime_ms = m_PlannedAcqTime_ms;
    }

    public TimePoint(AcquisitionProtocol owner, int a_TimeIndex, long a_PlannedAcqTime_ms) {
        super(owner);
        m_TimeIndex = a_TimeIndex;
        m_PlannedAcqTime_ms = a_PlannedAcqTime_ms;
        m_ActualAcqTime_ms = m_PlannedAcqTime_ms;
    }

    /**
     * Copies the scalar fields as they are. For the copy it builds new Event and LiquidOperation
     * objects with the given owner, so the copy does not hold the original's instances. A null in
     * org stays null.
     */
    public TimePoint(TimePoint org, AcquisitionProtocol owner){
        super(org, owner);
        this.m_TimeIndex = org.m_TimeIndex;
        this.m_PlannedAcqTime_ms = org.m_PlannedAcqTime_ms;
        this.m_ActualAcqTime_ms = org.m_ActualAcqTime_ms;
        this.selected = org.selected;
        
        this.events = org.events != null? new Event(org.events, owner) : null;
        this.liquidOperation = org.liquidOperation != null? new LiquidOperation(org.liquidOperation, owner) : null;
        
    }
    
    public LiquidOperation getLiquidOperation() {
        return liquidOperation;
    }

    public void setLiquidOperation(LiquidOperation liquidOperation) {
        // Passing null while a liquid operation is set counts as a change, so clearing it is
        // recorded. The same rule holds in setEvents.
        if((this.liquidOperation == null && liquidOperation != null) ||
            (this.liquidOperation != null && !this.liquidOperation.equals(liquidOperation))){
            this.liquidOperation = liquidOperation;
            addChangeCode("liquidOperation", "Time Series");
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if(this.selected != selected){
            this.selected = selected;
            addChangeCode("selected", "Time Series");
        }
    }

    public int getIndex() {
        return m_TimeIndex;
    }

    public void setIndex(int index) {
        if(this.m_TimeIndex != index){
            this.m_TimeIndex = index;
            addChangeCode("m_TimeIndex", "Time Series");
        }
    }

    public long getPlannedAcqTime_ms() {
        return m_PlannedAcqTime_ms;
    }

    public long getActualAcqTime_ms() {
        return m_ActualAcqTime_ms;
    }

    // the planned time, or the count of time points for the third scan mode
    public long getPlannedAcqTime_ms(String timeSeriesScanMode) {
        long plannedAcqTime_ms = getPlannedAcqTime_ms();
        // In the third mode of the panel's XML mode list, the value returned is the 1-based
        // position rather than a time: a point with index 4 returns 5. The match is case-sensitive
        // against the lowercased list entry, and a null mode string throws NullPointerException.
        if (timeSeriesScanMode.equals(TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[2].toLowerCase())) {
            plannedAcqTime_ms = m_TimeIndex + 1;
        }
        return plannedAcqTime_ms;
    }

    public void setPlannedAcqTime_ms(long m_PlannedAcqTime_ms) {
        if(this.m_PlannedAcqTime_ms != m_PlannedAcqTime_ms){
            this.m_PlannedAcqTime_ms = m_PlannedAcqTime_ms;
            addChangeCode("m_PlannedAcqTime_ms", "Time Series");
        }
    }

    public void setActualAcqTime_ms(long m_ActualAcqTime_ms) {
        if(this.m_ActualAcqTime_ms != m_ActualAcqTime_ms){
            this.m_ActualAcqTime_ms = m_ActualAcqTime_ms;
            addChangeCode("m_ActualAcqTime_ms", "Time Series");
        }
    }

    public Event getEvents() {
        return events;
    }

    public void setEvents(Event events) {
    	if((this.events == null && events != null) ||
           (this.events != null && !this.events.equals(events))){
            this.events = events;
            addChangeCode("events", "Time Series");
        }
    }

    /**
     * Builds one "excitation | emission" label per wave and puts it at slot id-1. For example,
     * waves with ids 2 and 1 give [label of id 1, label of id 2]. An id of 0, or one above the
     * array length, is skipped and its slot stays null. Returns null for a null or empty array.
     */
    public String[] findWavesExEmPairs(Wave[] waves) {
        String exEmPairs[] = null;
        if (waves != null && waves.length > 0) {
            exEmPairs = new String[waves.length];
            for (int k = 0; k < waves.length; k++) {
                Wave wave = waves[k];
                String exEmPair = wave.getExcitation_filter() + " | " + wave.getEmission_filter();
                int id = wave.getId();
                int index = id - 1;
                if(index >= 0 && index < waves.length){
                    exEmPairs[index] = exEmPair;
                }
            }
        }
        return exEmPairs;
    }
    
    /**
     * Returns the label of the wave whose id matches, skipping null entries. The loop does not
     * stop at a match, so if several waves share the id, the last one wins. Returns null when none
     * matches.
     */
    private String findPairById(int id, Wave[] waves){
        String pair = null;
        if (waves != null && waves.length > 0) {
            for (int k = 0; k < waves.length; k++) {
                Wave wave = waves[k];
                if(wave != null){
                    if(wave.getId() == id){
                        pair =  wave.getExcitation_filter() + " | " + wave.getEmission_filter();
                    }
                }
            }
        }
        
        return pair;
        
    }
    
    /**
     * Each in-range wave id sets slot id-1 to that same index, so three waves with ids 1 to 3 give
     * [0, 1, 2]. A slot that no wave maps to keeps the default 0. Returns null for a null or empty
     * array.
     */
    public int[] findWavesIndicesForPoint(Wave[] waves){
        int[] waveIds = null;
        if (waves != null && waves.length > 0) {
            waveIds = new int[waves.length];
            for (int k = 0; k < waves.length; k++) {
                Wave wave = waves[k];
                int index = wave.getId() - 1;
                if(index >= 0 && index < waves.length){
                    waveIds[index] = index;
                }
            }
        }
        
        return waveIds;
    }

    /**
     * Marks which of the schedule's waves this point acquires. Every slot starts FALSE, and each
     * AcqWave in this point's Event turns slot id-1 TRUE. Example: three waves and AcqWaves with
     * ids 1 and 3 give [TRUE, FALSE, TRUE]. With no Event or no AcqWaves, all slots stay FALSE.
     */
    public Boolean[] findEnabledWavesForTimePoint(Wave[] waves) {
        Boolean[] waveEnabledStatuses = null;
        if (waves != null && waves.length > 0) {
            waveEnabledStatuses = new Boolean[waves.length];
            
            // Initialize all as disabled
            for (int k = 0; k < waves.length; k++) {
                waveEnabledStatuses[k] = Boolean.FALSE;
            }
            
            Event timePointEvents = this.getEvents();
            if (timePointEvents != null) {
                AcqWave[] activeWaves = timePointEvents.getAcqWaves();
                if (activeWaves != null && activeWaves.length > 0) {
                    // Set enabled flag for waves that are active at this time point
                    for (int k = 0; k < activeWaves.length; k++) {
                        int id = activeWaves[k].getId();
                        int index = id - 1;
                        if (index >= 0 && index < waves.length){
                            waveEnabledStatuses[index] = Boolean.TRUE;
                        }
                    }
                }
            }
        }
        return waveEnabledStatuses;
    }

    @Override
    public boolean lessThan(int theComparisonAttribute, Object a_Target, Object a_Other) {
        boolean ret = false;

        TimePoint target = (TimePoint) a_Target;
        TimePoint other = (TimePoint) a_Other;

        // Both arguments are cast to TimePoint, so any other type throws ClassCastException. Two
        // points with the same actual time are neither less nor more than each other, but count as
        // both less-or-equal and greater-or-equal.
        if (target.m_ActualAcqTime_ms < other.m_ActualAcqTime_ms) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean moreThan(int theComparisonAttribute, Object a_Target, Object a_Other) {
        boolean ret = false;

        TimePoint target = (TimePoint) a_Target;
        TimePoint other = (TimePoint) a_Other;

        if (target.m_ActualAcqTime_ms > other.m_ActualAcqTime_ms) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean lessThanOrEqual(int theComparisonAttribute, Object a_Target, Object a_Other) {
        boolean ret = false;

        TimePoint target = (TimePoint) a_Target;
        TimePoint other = (TimePoint) a_Other;

        if (target.m_ActualAcqTime_ms <= other.m_ActualAcqTime_ms) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean greaterThanOrEqual(int theComparisonAttribute, Object a_Target, Object a_Other) {
        boolean ret = false;

        TimePoint target = (TimePoint) a_Target;
        TimePoint other = (TimePoint) a_Other;

        if (target.m_ActualAcqTime_ms >= other.m_ActualAcqTime_ms) {
            ret = true;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((events == null) ? 0 : events.hashCode());
        result = prime * result + m_TimeIndex;
        result = prime * result + ((liquidOperation == null) ? 0 : liquidOperation.hashCode());
        // Both long times are cast to int, which keeps only their low 32 bits. Equal times still
        // give equal hashes, as equals requires.
        result = prime * result + (int) m_PlannedAcqTime_ms;
        result = prime * result + (int) m_ActualAcqTime_ms;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (selected ? 1231 : 1237);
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
        // Checks every field that hashCode uses, including the selection flag. Selecting a point
        // therefore makes it unequal to an otherwise identical copy.
        TimePoint other = (TimePoint) obj;
        if (events == null) {
            if (other.events != null)
                return false;
        } else if (!events.equals(other.events))
            return false;
        if (m_TimeIndex != other.m_TimeIndex)
            return false;
        if (liquidOperation == null) {
            if (other.liquidOperation != null)
                return false;
        } else if (!liquidOperation.equals(other.liquidOperation))
            return false;
        if(m_PlannedAcqTime_ms != other.m_PlannedAcqTime_ms)
            return false;
        if(m_ActualAcqTime_ms != other.m_ActualAcqTime_ms)
            return false;
        if(selected != other.selected)
            return false;

        return true;
    }


    

}
