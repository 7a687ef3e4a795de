/*
 * Keeps the field-offset settings of one acquisition protocol: field count, spacing mode, custom
 * location, pattern, weight, margin, spacing, three flags and a set of offset points. Each setter
 * except setPointListSnap stores a value only when it differs from the current one, then records a
 * change code under "Fields" through the base class. Some setters also send a plate-map event
 * naming what changed. The copy constructor rebuilds this state for another protocol, and equals
 * and hashCode work over the same thirteen fields. The static compareRowColumn orders (row,
 * column) positions along raster or snake paths.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

import java.util.HashSet;
import java.util.Set;

public class FieldOffsets extends ProtocolMember implements IProtocolParameter {
	/**
	 * Stored by reference by setOffset_point and returned as-is by getOffset_point; an instance
	 * made by the protocol constructor starts with one point.
	 */
	private HashSet<OffsetPoint> offset_point;
	/**
	 * Numeric values are kept as text, and the setters compare them as strings, so "0" and "0.0"
	 * count as different values.
	 */
	private String number_of_fields;
	private String mode;
	private String custom_loc_x;
	private String custom_loc_y;
	private String pattern;
	private String weight;
	private String margin;
	private String spacing_x;
	private String spacing_y;
	private boolean flex_num_fields;

	/**
	 * optimize starts true from its initializer rather than from _init, while
	 * m_AllowFieldSelection starts false.
	 */
	private boolean m_AllowFieldSelection = false;
	private boolean optimize = true;
	/**
	 * Set only through setPointListSnap, which records no change code; it takes no part in equals
	 * or hashCode, and the copy constructor leaves it false.
	 */
	private boolean m_PointListSnap = false;
	
	// Orders two (row, column) positions according to the acquisition direction.
	public static int compareRowColumn(ProtocolConfigConstants.AcquisitionModeDirection direction, int rw_i, int cl_i, int rw_j, int cl_j) {
		// Stays 0 for identical positions and for a direction that matches none of the four
		// branches, null included, so such positions all tie.
		int result = 0;

		// Column-major: the column decides first, then the row, both ascending.
		if (direction == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_RASTER) {
			if (cl_i != cl_j)
				result = (cl_i < cl_j ? -1 : 1);
			else if (rw_i != rw_j)
				result = (rw_i < rw_j ? -1 : 1);
		} else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER) {
			// Row-major: the row decides first, then the column, both ascending.
			if (rw_i != rw_j)
				result = (rw_i < rw_j ? -1 : 1);
			else if (cl_i != cl_j)
				result = (cl_i < cl_j ? -1 : 1);
		} else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE) {
			// Rows ascend; columns ascend on even rows and descend on odd ones. Example: on row 1,
			// columns 2 and 5 give 1, so column 5 comes first; on row 0 the same columns give -1.
			if (rw_i != rw_j)
				result = (rw_i < rw_j ? -1 : 1);
			else if (cl_i != cl_j) {
				if((rw_i % 2) == 0)
					result = (cl_i < cl_j ? -1 : 1);
				else
					result = (cl_i < cl_j ? 1 : -1);
			}
		} else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_SNAKE) {
			// Columns ascend; rows ascend in even columns and descend in odd ones. For example, in
			// column 3, rows 1 and 4 give 1, which puts row 4 first.
			if (cl_i != cl_j)
				result = (cl_i < cl_j ? -1 : 1);
			else if (rw_i != rw_j) {
				if((cl_i % 2) == 0)
					result = (rw_i < rw_j ? -1 : 1);
				else
					result = (rw_i < rw_j ? 1 : -1);
			}
		}
		
		return(result);
	}
	
	/**
	 * _init runs after the base constructor, so the default offset point can be built with
	 * getProtocolMemberOwner() from the base class.
	 */
	public FieldOffsets(AcquisitionProtocol tp) {
		super(tp);
		this._init();
	}
	
	/**
	 * Builds an independent copy of src bound to protocol tp; a null point set in src stays null
	 * here rather than getting the default point.
	 */
	public FieldOffsets(FieldOffsets src, AcquisitionProtocol tp) {
		super(src, tp);
		// Each point is copied for the new protocol, so editing a point of one copy leaves the other.
		if (src.offset_point != null) {
			this.offset_point = new HashSet<OffsetPoint>();
			for (OffsetPoint point : src.offset_point)
				this.offset_point.add(new OffsetPoint(point, tp));
		}
		this.number_of_fields = (src.number_of_fields != null ? new String(src.number_of_fields) : null);
		this.mode = (src.mode != null ? new String(src.mode) : null);
		this.custom_loc_x = (src.custom_loc_x != null ? new String(src.custom_loc_x) : null);
		this.custom_loc_y = (src.custom_loc_y != null ? new String(src.custom_loc_y) : null);
		this.pattern = (src.pattern != null ? new String(src.pattern) : null);
		this.weight = (src.weight != null ? new String(src.weight) : null);
		this.margin = (src.margin != null ? new String(src.margin) : null);
		this.spacing_x = (src.spacing_x != null ? new String(src.spacing_x) : null);
		this.spacing_y = (src.spacing_y != null ? new String(src.spacing_y) : null);
		this.flex_num_fields = src.flex_num_fields;
		this.optimize = src.optimize;
		this.m_AllowFieldSelection = src.m_AllowFieldSelection;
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
		FieldOffsets other = (FieldOffsets) obj;
		if (custom_loc_x == null) {
			if (other.custom_loc_x != null) {
				return false;
			}
		} else if (!custom_loc_x.equals(other.custom_loc_x)) {
			return false;
		}
		if (custom_loc_y == null) {
			if (other.custom_loc_y != null) {
				return false;
			}
		} else if (!custom_loc_y.equals(other.custom_loc_y)) {
			return false;
		}
		if (pattern == null) {
			if (other.pattern != null) {
				return false;
			}
		} else if (!pattern.equals(other.pattern)) {
			return false;
		}
		if (flex_num_fields != other.flex_num_fields) {
			return false;
		}
		if (optimize != other.optimize) {
			return false;
		}
		if (m_AllowFieldSelection != other.m_AllowFieldSelection) {
			return false;
		}
		if (margin == null) {
			if (other.margin != null) {
				return false;
			}
		} else if (!margin.equals(other.margin)) {
			return false;
		}
		if (mode == null) {
			if (other.mode != null) {
				return false;
			}
		} else if (!mode.equals(other.mode)) {
			return false;
		}
		if (number_of_fields == null) {
			if (other.number_of_fields != null) {
				return false;
			}
		} else if (!number_of_fields.equals(other.number_of_fields)) {
			return false;
		}
		// HashSet equality: same size, and every point of one is contained in the other, which
		// depends on OffsetPoint's equals and hashCode.
		if (offset_point == null) {
			if (other.offset_point != null) {
				return false;
			}
		} else if (!offset_point.equals(other.offset_point)) {
			return false;
		}
		if (spacing_x == null) {
			if (other.spacing_x != null) {
				return false;
			}
		} else if (!spacing_x.equals(other.spacing_x)) {
			return false;
		}
		if (spacing_y == null) {
			if (other.spacing_y != null) {
				return false;
			}
		} else if (!spacing_y.equals(other.spacing_y)) {
			return false;
		}
		if (weight == null) {
			if (other.weight != null) {
				return false;
			}
		} else if (!weight.equals(other.weight)) {
			return false;
		}
		return true;
	}
	
	public boolean getAllowFieldSelection() {
		return(this.m_AllowFieldSelection);
	}
	
	public String getCustom_loc_x() {
		return custom_loc_x;
	}

	public String getCustom_loc_y() {
		return custom_loc_y;
	}

	public String getMargin() {
		return margin;
	}

	public String getMode() {
		return mode;
	}
	public String getNumber_of_fields() {
		return number_of_fields;
	}
	
	/**
	 * Returns the stored set itself, so adding or removing points through it records no change
	 * code and sends no plate-map event.
	 */
	public Set<OffsetPoint> getOffset_point() {
		return offset_point;
	}

	public String getPattern() {
		return pattern;
	}

	public String getSpacing_x() {
		return spacing_x;
	}

	public String getSpacing_y() {
		return spacing_y;
	}

	public String getWeight() {
		return weight;
	}
		
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((custom_loc_x == null) ? 0 : custom_loc_x.hashCode());
		result = prime * result + ((custom_loc_y == null) ? 0 : custom_loc_y.hashCode());
		result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
		result = prime * result + (flex_num_fields ? 1231 : 1237);
		result = prime * result + (optimize ? 1231 : 1237);
		result = prime * result + (m_AllowFieldSelection ? 1231 : 1237);
		result = prime * result + ((margin == null) ? 0 : margin.hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		result = prime * result + ((number_of_fields == null) ? 0 : number_of_fields.hashCode());
		result = prime * result + ((offset_point == null) ? 0 : offset_point.hashCode());
		result = prime * result + ((spacing_x == null) ? 0 : spacing_x.hashCode());
		result = prime * result + ((spacing_y == null) ? 0 : spacing_y.hashCode());
		result = prime * result + ((weight == null) ? 0 : weight.hashCode());
		return result;
	}
	
	public boolean isFlex_num_fields() {
		return(this.flex_num_fields);
	}
	
	public boolean isOptimize() {
		return optimize;
	}

	
	public void setAllowFieldSelection(boolean m_AllowFieldSelection) {
		// Only a real change stores the flag, records its code and tells the plate-map listeners
		// of the protocol in m_Protocol.
		if(this.m_AllowFieldSelection != m_AllowFieldSelection) {
			this.m_AllowFieldSelection = m_AllowFieldSelection;
			this.addChangeCode("m_AllowFieldSelection", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.ALLOW_FIELD_SELECTION_CHANGED);
		}
	}
	/**
	 * Records a change code but sends no plate-map event, as do setCustom_loc_y,
	 * setFlex_num_fields and both spacing setters, unlike setMargin or setMode.
	 */
	public void setCustom_loc_x(String custom_loc_x) {
		// Null to a value, a value to null and a value to different text all count as changes;
		// null to null or equal text does nothing.
		if((this.custom_loc_x == null && custom_loc_x != null)
				|| (this.custom_loc_x != null && this.custom_loc_x.equals(custom_loc_x) == false)) {
			this.custom_loc_x = custom_loc_x;
			this.addChangeCode("custom_loc_x", "Fields");
		}
	}

	public void setCustom_loc_y(String custom_loc_y) {
		if((this.custom_loc_y == null && custom_loc_y != null)
				|| (this.custom_loc_y != null && this.custom_loc_y.equals(custom_loc_y) == false)) {
			this.custom_loc_y = custom_loc_y;
			this.addChangeCode("custom_loc_y", "Fields");
		}
	}

	public void setFlex_num_fields(boolean flex_num_fields) {
		if(this.flex_num_fields != flex_num_fields) {
			this.flex_num_fields = flex_num_fields;
			this.addChangeCode("flex_num_fields", "Fields");
		}
	}
	
	public void setMargin(String margin) {
		if((this.margin == null && margin != null)
				|| (this.margin != null && this.margin.equals(margin) == false)) {
			this.margin = margin;
			this.addChangeCode("margin", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.FIELD_EXCLUSION_SIZE_CHANGED);
		}
	}

	public void setMode(String mode) {
		if((this.mode == null && mode != null)
				|| (this.mode != null && this.mode.equals(mode) == false)) {
			this.mode = mode;
			this.addChangeCode("mode", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED);
		}
	}
	
	public void setNumber_of_fields(String number_of_fields) {
		if((this.number_of_fields == null && number_of_fields != null)
				|| (this.number_of_fields != null && this.number_of_fields.equals(number_of_fields) == false)) {
			this.number_of_fields = number_of_fields;
			this.addChangeCode("number_of_fields", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.NUMBER_OF_FIELDS_CHANGED);
		}
	}

	public void setOffset_point(HashSet<OffsetPoint> offset_point) {
		// Compared with HashSet equality; on a change the caller's set itself is stored, so later
		// edits the caller makes to it reach this object without a change code.
		if((this.offset_point == null && offset_point != null)
				|| (this.offset_point != null && this.offset_point.equals(offset_point) == false)) {
			this.offset_point = offset_point;
			this.addChangeCode("offset_point", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.NEW_FIELD_OFFSETS_SET);
		}
	}

	public void setOptimize(boolean optimize) {
		if(this.optimize != optimize) {
			this.optimize = optimize;
			this.addChangeCode("optimize", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.FIELD_OPTIMIZE_CHANGED);
		}
	}

	public void setPattern(String pattern) {
		if((this.pattern == null && pattern != null)
				|| (this.pattern != null && this.pattern.equals(pattern) == false)) {
			this.pattern = pattern;
			this.addChangeCode("pattern", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.FIELD_ACQUISITION_PATTERN_CHANGED);
		}
	}

	public void setSpacing_x(String spacing_x) {
		if((this.spacing_x == null && spacing_x != null)
				|| (this.spacing_x != null && this.spacing_x.equals(spacing_x) == false)) {
			this.spacing_x = spacing_x;
			this.addChangeCode("spacing_x", "Fields");
		}
	}

	public void setSpacing_y(String spacing_y) {
		if((this.spacing_y == null && spacing_y != null)
				|| (this.spacing_y != null && this.spacing_y.equals(spacing_y) == false)) {
			this.spacing_y = spacing_y;
			this.addChangeCode("spacing_y", "Fields");
		}
	}

	public void setWeight(String weight) {
		if((this.weight == null && weight != null)
				|| (this.weight != null && this.weight.equals(weight) == false)) {
			this.weight = weight;
			this.addChangeCode("weight", "Fields");
			EventNotifier.notifyPclPlateMapListeners(this.m_Protocol, PclPlateMapEvent.Reason.FIELD_EXCLUSION_TYPE_CHANGED);
		}
	}

	/**
	 * Default state: one field in "formation" mode at custom location (0.0, 0.0),
	 * horizontal-raster pattern, "user_defined" weight, and zero margin and spacing. Fields are
	 * assigned directly, so no change code or event is produced.
	 */
	private void _init() {
		this.offset_point = new HashSet<OffsetPoint>();
		this.number_of_fields = "1";
		this.mode = "formation";
		this.custom_loc_x = "0.0";
		this.custom_loc_y = "0.0";
		this.weight = "user_defined";
		this.margin = "0.0";
		this.pattern = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER.text();
		this.spacing_x = "0.0";
		this.spacing_y = "0.0";
		this.flex_num_fields = false;
		// The default point has index 0 at (0.0, 0.0), so the set is not empty after construction
		// by the protocol constructor.
		OffsetPoint default_offset = new OffsetPoint(this.getProtocolMemberOwner());
		default_offset.setIndex(0);
		default_offset.setX(0.0);
		default_offset.setY(0.0);
		this.offset_point.add(default_offset);
	}
	
	/**
	 * Unlike the other setters, assigns without comparing and records no change code or event.
	 */
	public void setPointListSnap(boolean pts) {
		m_PointListSnap = pts;
	}
	
	public boolean getPointListSnap() {
		return(m_PointListSnap);
	}
}
