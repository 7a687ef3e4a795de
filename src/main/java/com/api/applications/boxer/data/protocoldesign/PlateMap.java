/*
 * Holds the eight parts that make up one plate map of an acquisition protocol and keeps each one
 * bound to that protocol. The first constructor builds a fresh set of parts for the given
 * protocol. The copy constructor rebuilds each part through that part's own copy constructor and
 * binds it to the target protocol. Four parts can be replaced through setters, which record a
 * change code and send a plate-map event only when the new value differs from the old one.
 * Equality, hashing and merge compatibility all work from the same eight fields and ignore any
 * inherited state.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

public class PlateMap extends ProtocolMember implements IProtocolParameter {
	/**
	 * The first constructor creates every part non-null. The copy constructor can carry a null
	 * over from its source, and the setters accept null, so every method below checks each part
	 * for null.
	 */
	private TimeSchedule timeSchedule;
	private PlateMapAcquisitionMode acquisitionMode;
	private ZDimensionParameters zdimensionParameters;
	private NamingConvention namingConvention;
	private AcquisitionMap acquisitionMap;
	private ControlMap controlMap;
	private SegmentationParameters segmentationParameters;
	private LiquidHandling liquidHandling;

	public PlateMap(AcquisitionProtocol p) {
		super(p);
		timeSchedule = new TimeSchedule(p);
		acquisitionMode = new PlateMapAcquisitionMode(p);
		zdimensionParameters = new ZDimensionParameters(p);
		namingConvention = new NamingConvention(p);
		acquisitionMap = new AcquisitionMap(p);
		controlMap = new ControlMap(p);
		segmentationParameters = new SegmentationParameters(p);
		liquidHandling = new LiquidHandling(p);
	}

	/**
	 * A part that is null in the source stays null here rather than being rebuilt with defaults.
	 * Each non-null part becomes a new object built from the source's part and bound to p, so
	 * replacing a part on one plate map does not replace it on the other.
	 */
	public PlateMap(PlateMap other, AcquisitionProtocol p) {
		super(other, p);
		timeSchedule = other.timeSchedule != null ? new TimeSchedule(other.timeSchedule, p) : null;
		acquisitionMode = other.acquisitionMode != null ? new PlateMapAcquisitionMode(other.acquisitionMode, p) : null;
		zdimensionParameters = other.zdimensionParameters != null ? new ZDimensionParameters(other.zdimensionParameters, p) : null;
		namingConvention = other.namingConvention != null ? new NamingConvention(other.namingConvention, p) : null;
		acquisitionMap = other.acquisitionMap != null ? new AcquisitionMap(other.acquisitionMap, p) : null;
		controlMap = other.controlMap != null ? new ControlMap(other.controlMap, p) : null;
		segmentationParameters = other.segmentationParameters != null ? new SegmentationParameters(other.segmentationParameters, p) : null;
		liquidHandling = other.liquidHandling != null ? new LiquidHandling(other.liquidHandling, p) : null;
	}

	/**
	 * @return the liquidHandling
	 */
	public LiquidHandling getLiquidHandling() {
		return liquidHandling;
	}

	/**
	 * @return the segmentationParameters
	 */
	public SegmentationParameters getSegmentationParameters() {
		return segmentationParameters;
	}

	/**
	 * @return the timeSchedule
	 */
	public TimeSchedule getTimeSchedule() {
		return timeSchedule;
	}

	/**
	 * @param timeSchedule the timeSchedule to set
	 */
	public void setTimeSchedule(TimeSchedule timeSchedule) {
		// A change is counted when the value goes from null to a value, or when the current value
		// is not equal to the new one, which includes setting null. Null to null is no change, so
		// nothing is recorded or sent. The field is assigned before the change code and the event,
		// so anything that reads it back in response already sees the new schedule.
		if ((this.timeSchedule == null && timeSchedule != null) || (this.timeSchedule != null && !this.timeSchedule.equals(timeSchedule))) {
			this.timeSchedule = timeSchedule;
			addChangeCode("timeSchedule", "Time Series");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_TIME_SCHEDULE);
		}
	}

	/**
	 * @return the acquisitionMode
	 */
	public PlateMapAcquisitionMode getAcquisitionMode() {
		return acquisitionMode;
	}

	/**
	 * @param acquisitionMode the acquisitionMode to set
	 */
	public void setAcquisitionMode(PlateMapAcquisitionMode acquisitionMode) {
		// This uses the same change test as setTimeSchedule. The NEW_ACQUISITION_MODE reason sent
		// here is also sent by PlateMapAcquisitionMode.setDirection.
		if ((this.acquisitionMode == null && acquisitionMode != null) || (this.acquisitionMode != null && !this.acquisitionMode.equals(acquisitionMode))) {
			this.acquisitionMode = acquisitionMode;
			addChangeCode("acquisitionMode", "Acquisition Options");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_ACQUISITION_MODE);
		}
	}

	/**
	 * @return the zdimensionsParameters
	 */
	public ZDimensionParameters getZdimensionsParameters() {
		return zdimensionParameters;
	}

	/**
	 * @return the namingConvention
	 */
	public NamingConvention getNamingConvention() {
		return namingConvention;
	}

	/**
	 * @return the acquisitionMap
	 */
	public AcquisitionMap getAcquisitionMap() {
		return acquisitionMap;
	}

	/**
	 * @param acquisitionMap the acquisitionMap to set
	 */
	public void setAcquisitionMap(AcquisitionMap acquisitionMap) {
		if ((this.acquisitionMap == null && acquisitionMap != null) || (this.acquisitionMap != null && !this.acquisitionMap.equals(acquisitionMap))) {
			this.acquisitionMap = acquisitionMap;
			// Only the attribute name is passed here, without the second text that the time
			// schedule and acquisition mode setters give.
			addChangeCode("acquisitionMap");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_ACQUISITION_MAP);
		}
	}

	/**
	 * @return the controlMap
	 */
	public ControlMap getControlMap() {
		return controlMap;
	}

	/**
	 * @param controlMap the controlMap to set
	 */
	public void setControlMap(ControlMap controlMap) {
		if ((this.controlMap == null && controlMap != null) || (this.controlMap != null && !this.controlMap.equals(controlMap))) {
			this.controlMap = controlMap;
			// Like setAcquisitionMap, this records the attribute name alone, then notifies with
			// the NEW_CONTROL_MAP reason.
			addChangeCode("controlMap");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_CONTROL_MAP);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same eight fields that equals compares, with each null counting as 0. Equal
		// plate maps therefore hash alike as long as each part's own hashCode agrees with its
		// equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((acquisitionMap == null) ? 0 : acquisitionMap.hashCode());
		result = prime * result + ((controlMap == null) ? 0 : controlMap.hashCode());
		result = prime * result + ((acquisitionMode == null) ? 0 : acquisitionMode.hashCode());
		result = prime * result + ((liquidHandling == null) ? 0 : liquidHandling.hashCode());
		result = prime * result + ((namingConvention == null) ? 0 : namingConvention.hashCode());
		result = prime * result + ((segmentationParameters == null) ? 0 : segmentationParameters.hashCode());
		result = prime * result + ((timeSchedule == null) ? 0 : timeSchedule.hashCode());
		result = prime * result + ((zdimensionParameters == null) ? 0 : zdimensionParameters.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This compares exact classes rather than using instanceof, so an instance of a subclass
		// never equals a plain PlateMap.
		if (getClass() != obj.getClass())
			return false;
		PlateMap other = (PlateMap) obj;
		if (acquisitionMap == null) {
			if (other.acquisitionMap != null)
				return false;
		}
		else if (!acquisitionMap.equals(other.acquisitionMap))
			return false;
		if (controlMap == null) {
			if (other.controlMap != null)
				return false;
		}
		else if (!controlMap.equals(other.controlMap))
			return false;
		if (acquisitionMode == null) {
			if (other.acquisitionMode != null)
				return false;
		}
		else if (!acquisitionMode.equals(other.acquisitionMode))
			return false;
		if (liquidHandling == null) {
			if (other.liquidHandling != null)
				return false;
		}
		else if (!liquidHandling.equals(other.liquidHandling))
			return false;
		if (namingConvention == null) {
			if (other.namingConvention != null)
				return false;
		}
		else if (!namingConvention.equals(other.namingConvention))
			return false;
		if (segmentationParameters == null) {
			if (other.segmentationParameters != null)
				return false;
		}
		else if (!segmentationParameters.equals(other.segmentationParameters))
			return false;
		if (timeSchedule == null) {
			if (other.timeSchedule != null)
				return false;
		}
		else if (!timeSchedule.equals(other.timeSchedule))
			return false;
		if (zdimensionParameters == null) {
			if (other.zdimensionParameters != null)
				return false;
		}
		else if (!zdimensionParameters.equals(other.zdimensionParameters))
			return false;
		return true;
	}

	/**
	 * Runs the same null-aware field checks as equals, except that the time schedule is tested
	 * with TimeSchedule.isMergeCompatible instead of equals. Two plate maps whose other seven
	 * parts are equal and whose schedules are merge-compatible pass here even when equals returns
	 * false.
	 */
	public boolean isMergeCompatible(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlateMap other = (PlateMap) obj;
		if (acquisitionMap == null) {
			if (other.acquisitionMap != null)
				return false;
		}
		else if (!acquisitionMap.equals(other.acquisitionMap))
			return false;
		if (controlMap == null) {
			if (other.controlMap != null)
				return false;
		}
		else if (!controlMap.equals(other.controlMap))
			return false;
		if (acquisitionMode == null) {
			if (other.acquisitionMode != null)
				return false;
		}
		else if (!acquisitionMode.equals(other.acquisitionMode))
			return false;
		if (liquidHandling == null) {
			if (other.liquidHandling != null)
				return false;
		}
		else if (!liquidHandling.equals(other.liquidHandling))
			return false;
		if (namingConvention == null) {
			if (other.namingConvention != null)
				return false;
		}
		else if (!namingConvention.equals(other.namingConvention))
			return false;
		if (segmentationParameters == null) {
			if (other.segmentationParameters != null)
				return false;
		}
		else if (!segmentationParameters.equals(other.segmentationParameters))
			return false;
		// This is the only check that is looser than in equals; every other part must still be
		// strictly equal.
		if (timeSchedule == null) {
			if (other.timeSchedule != null)
				return false;
		}
		else if (!timeSchedule.isMergeCompatible(other.timeSchedule))
			return false;
		if (zdimensionParameters == null) {
			if (other.zdimensionParameters != null)
				return false;
		}
		else if (!zdimensionParameters.equals(other.zdimensionParameters))
			return false;
		return true;
	}

}
