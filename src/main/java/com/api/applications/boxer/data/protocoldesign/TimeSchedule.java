/*
 * Holds the time-series settings of an acquisition protocol: the enabled flag, scan mode name,
 * time unit, display and incubation flags, the waves used, the Times list of points and two
 * burst-mode values. Setters record a change with addChangeCode under "Time Series" only when the
 * value differs. setEnabled also notifies time-schedule listeners. The mode checks match modename,
 * at a fixed position, against IJyTimeSchedule's mode list. isMergeCompatible is a looser test
 * than equals, comparing only two settings.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.scripting.IJyTimeSchedule;

import java.util.Arrays;

public class TimeSchedule extends ProtocolMember implements IProtocolParameter {
    private String modename;
    private String time_unit;
    private boolean enabled;
    private boolean displayHms;
    private Wave[] waves;
    private Times times;
    private boolean incubate_between_time_points;

    // burst mode parameters
    double burst_duration_sec;
    int burst_image_count;
    
    /**
     * A new schedule is disabled and uses seconds. It takes the first scan mode of the panel's XML
     * list in lower case, and starts with no waves and an empty Times list built for the same
     * owner.
     */
    public TimeSchedule(AcquisitionProtocol owner){
        super(owner);
        enabled = false;
        displayHms = false;
        incubate_between_time_points = false;
        time_unit = ProtocolConfigConstants.TimeUnit.SEC.value();
        modename = TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[0].toLowerCase();
       
        waves = new Wave[0];
        times = new Times(owner);

        burst_duration_sec = 10;
        burst_image_count = 100;
    }
    
    public TimeSchedule(TimeSchedule org, AcquisitionProtocol owner){
        super(org, owner);
        
        this.modename = org.modename != null? new String(org.modename) : null;
        this.time_unit = org.time_unit != null? new String(org.time_unit) : null;
        this.enabled = org.enabled;
        this.displayHms = org.displayHms;
        // clone copies the array but not the Wave objects in it, so both schedules share the same
        // Wave instances. Times, by contrast, is rebuilt for the new owner.
        this.waves = org.waves != null? org.waves.clone() : null;
        this.times = org.times != null? new Times(org.times, owner) : null;
        this.incubate_between_time_points = org.incubate_between_time_points;
        
        this.burst_duration_sec = org.burst_duration_sec;
        this.burst_image_count = org.burst_image_count;
    }

    public boolean isIncubate_between_time_points() {
        return incubate_between_time_points;
    }

    public void setIncubate_between_time_points(boolean incubate_between_time_points) {
    	if(this.incubate_between_time_points != incubate_between_time_points){
            this.incubate_between_time_points = incubate_between_time_points;
            addChangeCode("incubate_between_time_points", "Time Series");
        }
    }

    public Times getTimes() {
        return times;
    }

    public void setTimes(Times times) {
    	if((this.times == null && times != null) ||
           (this.times != null && !this.times.equals(times))){
            this.times = times;
            addChangeCode("times", "Time Series");
        }
    }

    public String getModeName() {
        return modename;
    }

    public void setModeName(String modename) {
    	if((this.modename == null && modename != null) ||
           (this.modename != null && !this.modename.equals(modename))){
            this.modename = modename;
            addChangeCode("modename", "Time Series");
        }
    }

    public double getBurstDuration_sec() {
        return burst_duration_sec;
    }

    public void setBurstDuration_sec(double burst_duration_sec) {
        if(this.burst_duration_sec != burst_duration_sec){
            this.burst_duration_sec = burst_duration_sec;
            addChangeCode("burst_duration_sec", "Time Series");
        }
    }

    public int getBurstImageCount() {
        return burst_image_count;
    }

    public void setBurstImageCount(int burst_image_count) {
        if(this.burst_image_count != burst_image_count){
            this.burst_image_count = burst_image_count;
            addChangeCode("burst_image_count", "Time Series");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if(this.enabled != enabled){
            this.enabled = enabled;
            addChangeCode("enabled", "Time Series");
            // Listeners are notified only on a real change, after the field and the change code
            // are updated, so a listener that reads isEnabled sees the new value.
            EventNotifier.notifyPclTimeScheduleListeners(m_Protocol, this);
        }
    }

    public boolean isDisplayHms() {
        return displayHms;
    }

    public void setDisplayHms(boolean displayHms) {
        if(this.displayHms != displayHms){
            this.displayHms = displayHms;
            addChangeCode("displayHms", "Time Series");
        }
    }

    public String getTime_unit() {
        return time_unit;
    }

    public void setTime_unit(String time_unit) {
        if((this.time_unit == null && time_unit != null) ||
           (this.time_unit != null && !this.time_unit.equals(time_unit))){
            this.time_unit = time_unit;
            addChangeCode("time_unit", "Time Series");
        }
    }

    public Wave[] getWaves() {
        return waves;
    }

    public void setWaves(Wave[] waves) {
    	// Arrays.equals compares element by element, so a different array holding equal waves
    	// records no change. Setting null over a non-null array is a change.
    	if((this.waves == null && waves != null) ||
           (this.waves != null && !Arrays.equals(this.waves, waves))){
            this.waves = waves;
            addChangeCode("waves", "Time Series");
        }
    }
    
    /**
     * Returns true when there is no Times object, no points, or only null entries. One non-null
     * point makes it false.
     */
    public boolean isEmptyTimePointsList(){
        boolean isEmpty = true;
        
        Times tp = getTimes();
        if(tp != null){
            TimePoint[] timePoints = tp.getTimePoints();
            if(timePoints != null && timePoints.length > 0){
                for(int i = 0; i < timePoints.length; i++){
                    if(timePoints[i] != null){
                        isEmpty = false;
                        break;
                    }
                }
            }
            
        }
        
        
        return isEmpty;
    }

    public boolean isEmptyWavesList() {
        boolean isEmpty = true;
        
        Wave[] wavesSet = getWaves();
        if(wavesSet != null && wavesSet.length > 0){
            for(int i = 0; i < wavesSet.length; i++){
                if(wavesSet[i] != null){
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }
    
    /**
     * Returns the size of the Times list, null entries included, or 0 when there is no Times
     * object.
     */
    public int findNumberOfTimePoints() {
        int numTimePoints = 0;
        Times tp = getTimes();
        if (tp != null) {
            numTimePoints = tp.getNumberOfTimePoints();
        }
        return numTimePoints;
    }

    /**
     * Compares every field, including both burst values; the duration is compared as a double with
     * !=.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeSchedule other = (TimeSchedule) obj;
        if (enabled != other.enabled)
            return false;
        if (displayHms != other.displayHms)
            return false;
        if (incubate_between_time_points != other.incubate_between_time_points)
            return false;
        if (modename == null) {
            if (other.modename != null)
                return false;
        } else if (!modename.equals(other.modename))
            return false;
        if (time_unit == null) {
            if (other.time_unit != null)
                return false;
        } else if (!time_unit.equals(other.time_unit))
            return false;
        if (times == null) {
            if (other.times != null)
                return false;
        } else if (!times.equals(other.times))
            return false;
        
        if (!Arrays.equals(waves, other.waves))
            return false;
        if (burst_duration_sec != other.burst_duration_sec)
            return false;
        if (burst_image_count != other.burst_image_count)
            return false;
        return true;
    }

    /**
     * Only the incubation flag and the time unit have to match. Mode, waves, times, enabled state
     * and burst settings may differ. Two schedules that both have a null time unit count as
     * compatible.
     */
    public boolean isMergeCompatible(TimeSchedule other){
        if (this == other)
            return true;
        if (other == null)
            return false;

        if (incubate_between_time_points != other.incubate_between_time_points)
            return false;
        if (time_unit == null) {
            if (other.time_unit != null)
                return false;
        } else if (!time_unit.equals(other.time_unit))
            return false;
        return true;
    }

    public boolean isMultiWell(){
        // Each of these mode checks compares modename, ignoring case, with one fixed position of
        // IJyTimeSchedule.TIME_SERIES_SCAN_MODES: position 1 here, then 0, 3 and 2 in the three
        // methods below. A null modename throws NullPointerException.
        return getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[1]);
    }
    
    public boolean isSingleWell(){
        return getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[0]);
    }
    
    public boolean isBurstMode(){
        return getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[3]);
    }
    
    public boolean isAFAPMode() {
        return getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[2]);
    }
 
}
