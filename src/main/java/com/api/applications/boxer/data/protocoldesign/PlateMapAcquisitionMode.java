/*
 * Groups five acquisition-mode parts (layout, field offsets, direction, spacing and shifting)
 * under one protocol. The first constructor builds each part fresh for the protocol. The copy
 * constructor rebuilds each non-null part for the target protocol and keeps null parts null. Every
 * setter records a change code only when the value really changes, but only the field offsets and
 * direction setters also notify plate-map listeners. Equality and hashing use these five fields
 * and nothing inherited.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

public class PlateMapAcquisitionMode extends ProtocolMember implements IProtocolParameter {
	private Layout layout;
	private FieldOffsets fieldOffsets;
	private Direction direction;
	private Spacing spacing;

	private Shifting shifting;

	public PlateMapAcquisitionMode(AcquisitionProtocol p) {
		super(p);
		direction = new Direction(p);
		layout = new Layout(p);
		spacing = new Spacing(p);
		shifting = new Shifting(p);
		fieldOffsets = new FieldOffsets(p);
	}

	/**
	 * Each non-null part is a new object bound to p, so replacing a part on the copy leaves the
	 * source's part in place.
	 */
	public PlateMapAcquisitionMode(PlateMapAcquisitionMode other, AcquisitionProtocol p) {
		super(other, p);
		layout = other.layout != null ? new Layout(other.layout, p) : null;
		fieldOffsets = other.fieldOffsets != null ? new FieldOffsets(other.fieldOffsets, p) : null;
		direction = other.direction != null ? new Direction(other.direction, p) : null;
		spacing = other.spacing != null ? new Spacing(other.spacing, p) : null;
		shifting = other.shifting != null ? new Shifting(other.shifting, p) : null;
	}

	/**
	 * @return the layout
	 */
	public Layout getLayout() {
		return layout;
	}

	/**
	 * @param layout the layout to set
	 */
	public void setLayout(Layout layout) {
		// Only a change code is recorded here. Unlike setFieldOffsets and setDirection, no
		// plate-map event is sent for a new layout.
		if ((this.layout == null && layout != null) || (this.layout != null && !this.layout.equals(layout))) {
			this.layout = layout;
			addChangeCode("layout");
		}
	}

	/**
	 * @return the fieldOffsets
	 */
	public FieldOffsets getFieldOffsets() {
		return fieldOffsets;
	}

	/**
	 * @param fieldOffsets the fieldOffsets to set
	 */
	public void setFieldOffsets(FieldOffsets fieldOffsets) {
		// Field offsets have their own event reason, NEW_FIELD_OFFSETS, separate from the
		// acquisition-mode reason that setDirection uses.
		if ((this.fieldOffsets == null && fieldOffsets != null) || (this.fieldOffsets != null && !this.fieldOffsets.equals(fieldOffsets))) {
			this.fieldOffsets = fieldOffsets;
			addChangeCode("fieldOffsets");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_FIELD_OFFSETS);
		}
	}

	/**
	 * @return the direction
	 */
	public Direction getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(Direction direction) {
		// Null to null is no change. A value replaced by null or by an unequal value is recorded.
		if ((this.direction == null && direction != null) || (this.direction != null && !this.direction.equals(direction))) {
			this.direction = direction;
			// Reuses the label and the NEW_ACQUISITION_MODE reason of PlateMap.setAcquisitionMode.
			// Listeners therefore cannot tell from the reason alone whether the whole mode or just
			// its direction was replaced.
			addChangeCode("direction", "Acquisition Options");
			EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_ACQUISITION_MODE);
		}
	}

	/**
	 * @return the spacing
	 */
	public Spacing getSpacing() {
		return spacing;
	}

	/**
	 * @param spacing the spacing to set
	 */
	public void setSpacing(Spacing spacing) {
		if ((this.spacing == null && spacing != null) || (this.spacing != null && !this.spacing.equals(spacing))) {
			this.spacing = spacing;
			// Spacing gets a different second text than setDirection. Like setLayout and
			// setShifting, it sends no event.
			addChangeCode("spacing", "Fields");
		}
	}

	/**
	 * @return the shifting
	 */
	public Shifting getShifting() {
		return shifting;
	}

	/**
	 * @param shifting the shifting to set
	 */
	public void setShifting(Shifting shifting) {
		if ((this.shifting == null && shifting != null) || (this.shifting != null && !this.shifting.equals(shifting))) {
			this.shifting = shifting;
			addChangeCode("shifting");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, with nulls counting as 0, so equal
		// objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((direction == null) ? 0 : direction.hashCode());
		result = prime * result + ((fieldOffsets == null) ? 0 : fieldOffsets.hashCode());
		result = prime * result + ((layout == null) ? 0 : layout.hashCode());
		result = prime * result + ((shifting == null) ? 0 : shifting.hashCode());
		result = prime * result + ((spacing == null) ? 0 : spacing.hashCode());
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
		// Exact class comparison means subclass instances never compare equal to this class.
		if (getClass() != obj.getClass())
			return false;
		PlateMapAcquisitionMode other = (PlateMapAcquisitionMode) obj;
		if (direction == null) {
			if (other.direction != null)
				return false;
		}
		else if (!direction.equals(other.direction))
			return false;
		if (fieldOffsets == null) {
			if (other.fieldOffsets != null)
				return false;
		}
		else if (!fieldOffsets.equals(other.fieldOffsets))
			return false;
		if (layout == null) {
			if (other.layout != null)
				return false;
		}
		else if (!layout.equals(other.layout))
			return false;
		if (shifting == null) {
			if (other.shifting != null)
				return false;
		}
		else if (!shifting.equals(other.shifting))
			return false;
		if (spacing == null) {
			if (other.spacing != null)
				return false;
		}
		else if (!spacing.equals(other.spacing))
			return false;
		return true;
	}

}
