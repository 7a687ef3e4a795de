package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

import java.util.HashSet;

/**
 * 	<code>AcquisitionMap</code> is an object that is part of the acquisition protocol.
 *  It stores the wells excluded from the scanning of the map.
 *
 */

public class AcquisitionMap extends ProtocolMember implements IProtocolParameter {

	/**
	 * Null until set; equals and hashCode treat a null set as different from an empty one.
	 */
	private	HashSet<Exclude>	excludes;


	public AcquisitionMap(AcquisitionProtocol owner) {
		super(owner);
	}

	// Copy constructor
	public AcquisitionMap(AcquisitionMap map, AcquisitionProtocol protocol) {
		super(map, protocol);
		// The set itself is copied, but the Exclude elements inside it are shared with the source
		// map.
		excludes = map.excludes != null ? new HashSet<Exclude>(map.excludes) : null;
	}

	public	HashSet<Exclude>	getExcludes() {return excludes;}
	public void setExcludes(HashSet<Exclude> excludes) {
		// Null is accepted and counts as a change when a set was held. The set is stored as given,
		// not copied, so later edits by the caller record no change code and fire no event.
		if ((this.excludes == null && excludes != null) || (this.excludes != null && !this.excludes.equals(excludes))) {
			this.excludes = excludes;
			this.addChangeCode("excludes");
			
			// Send out notices to all interested that pcl plate map excludes have changed.
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.EXCLUDES_CHANGED);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null set hashes as 31 * 1 + 0 = 31.
		result = prime * result + ((excludes == null) ? 0 : excludes.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcquisitionMap other = (AcquisitionMap) obj;
		if (excludes == null) {
			if (other.excludes != null)
				return false;
		} else if (!excludes.equals(other.excludes))
			return false;
		return true;
	}
}
