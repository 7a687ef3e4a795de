/*
 * Holds the geometry, material and fine-tune settings of a plate or slide device and derives from
 * them a map of well positions in micrometres. Each setter compares the new value with the stored
 * one, using a tolerance for most lengths, and only then assigns it; most also record the change
 * through addChangeCode under "Plate/Slide". The setters that alter the layout also drop the
 * cached well map, so the next getWellMap call rebuilds it from the current values. The copy
 * constructor duplicates all of this state, including clones of any cached wells, while subclasses
 * supply the list of peer devices and the public copy. The four comparison methods order devices
 * by case-insensitive name for sorting.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolMember;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.ComparableAttribute;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.utils.PlateUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** <code>Device</code> is an abstract base class for imaging devices such as multi-well plates. Device objects hold
    the configuration data specific to the device type they represent, and provide standard calculations that depend
    only on the device properties, such as the locations of wells in a multi-well plate.
 */
public abstract class Device extends ProtocolMember implements IDevice, FineTuneableDevice, ComparableAttribute, Cloneable {

	/** Static integer index value used to specify sorting by name. */
	public static final int SORT_ATTR_NAME = 0;
	
	/**
	 * Flags a device as local; it only changes toString and is never recorded as a change or
	 * compared by equals.
	 */
	protected boolean isLocal = false;
	protected String fileConfiguration;
	public String name;
	protected String label;
	public String version;
	public int rows;
	public int columns;
	protected String rowsLabel;
	public String substrateMaterial;
	/**
	 * Starts at the same 1.58 that getRefractiveIndexByMaterial returns by default, and
	 * setSubstrateMaterial keeps it in step with the material after that.
	 */
	double refractive_index = 1.58;
	/**
	 * The six fine-tuned corner coordinates below are stored, copied and compared, but getWellMap
	 * does not read them.
	 */
	protected boolean fineTunedState = false;
	protected double fineTunedUpperLeftX;
	protected double fineTunedUpperLeftY;
	protected double fineTunedUpperRightX;
	protected double fineTunedUpperRightY;
	protected double fineTunedLowerLeftX;
	protected double fineTunedLowerLeftY;
	/**
	 * Lengths named _MM are in millimetres, and getWellMap multiplies them by 1000 to place wells
	 * in micrometres.
	 */
	public double topLeftWellCenterOffsetHorizontal_MM;
	public double topLeftWellCenterOffsetVertical_MM;
	protected String topLeftWellCenterOffsetLabel;
	protected String wellParametersShape;
	protected double wellParametersRadius_MM;
	protected double wellParametersWidth_MM;
	protected double wellParametersHeight_MM;
	protected String wellParametersShapeLabel;
	protected String wellParametersWidthLabel;
	protected double wellSpacingHorizontal_MM;
	protected double wellSpacingVertical_MM;
	protected String wellSpacingLabel;
	/**
	 * Kept in micrometres, while the _mm accessors convert at the boundary.
	 */
	public double bottomHeight_um;
	public double bottomHeightVariability_um;
	protected String bottomHeightLabel;
	protected String bottomHeightVariabilityLabel;
	/** Cached well layout, keyed by well ID; built lazily by getWellMap(). */
	private HashMap<String, WellInfo> m_WellMap = null;
	/**
	 * Declared apart from the other label fields, but copied last in the copy constructor and
	 * compared in equals like them.
	 */
	private String wellParametersHeightLabel;
	
	/** Called to return a refactive index for the supported material */
	public static double getRefractiveIndexByMaterial(String material) {
		// Null or unrecognised materials keep this default, so callers always get a usable index
		// rather than zero.
		double refractiveIndex = 1.58;
		if(material != null) {
			// The match ignores case and surrounding blanks, so " Glass " selects 1.515, while
			// "glass slide" matches nothing and falls back to 1.58.
			if ( material.toLowerCase().trim().equals("plastic") ) {
				refractiveIndex = 1.58;
			} else if ( material.toLowerCase().trim().equals("polystyrene") ) {
				refractiveIndex = 1.5914;
			} else if ( material.toLowerCase().trim().equals("glass") ) {
				refractiveIndex = 1.515;
			} else if ( material.toLowerCase().trim().equals("cycloolefin") ) {
				refractiveIndex = 1.533;
			} else if ( material.toLowerCase().trim().equals("polycarbonate") ) { 
				refractiveIndex = 1.5849;
			} else if ( material.toLowerCase().trim().equals("pmma") ) {
				refractiveIndex = 1.4914;
			}
		}
		return refractiveIndex;
	}
	
	/** Creates a device belonging to the given protocol.
	 * @param protocol Specifies the protocol to which this member object belongs.
	 */
	public Device(AcquisitionProtocol protocol) {
		super(protocol);
	}
	
	/** Simple internal copy constructor used to support copying in subinstances of this Device class.
	 * @param dev Specifies the device object containing the configuration data to be copied.
	 * @param protocol Specifies the protocol to which the copy belongs.
	 */
	protected Device(Device dev, AcquisitionProtocol protocol) {
		// The parent copy is made first, and then each field is copied by hand; a field added to
		// this class must be added here as well or copies will silently lose it.
		super(dev, protocol);
		this.isLocal = dev.isLocal;
		// Strings are copied with new String when set and left null otherwise, so a null field
		// stays null in the copy.
		this.fileConfiguration = (dev.fileConfiguration != null) ? new String(dev.fileConfiguration) : null;
		this.name = (dev.name != null) ? new String(dev.name) : null;
		this.label = (dev.label != null) ? new String(dev.label) : null;
		this.version = (dev.version != null) ? new String(dev.version) : null;
		this.rows = dev.rows;
		this.columns = dev.columns;
		this.rowsLabel = (dev.rowsLabel != null) ? new String(dev.rowsLabel) : null;
		this.substrateMaterial = (dev.substrateMaterial != null) ? new String(dev.substrateMaterial) : null;
		// The index is copied as stored rather than recomputed from the material, so the copy
		// keeps whatever value the source held.
		this.refractive_index = dev.refractive_index;
		this.fineTunedState = dev.fineTunedState;
		this.fineTunedUpperLeftX = dev.fineTunedUpperLeftX;
		this.fineTunedUpperLeftY = dev.fineTunedUpperLeftY;
		this.fineTunedUpperRightX = dev.fineTunedUpperRightX;
		this.fineTunedUpperRightY = dev.fineTunedUpperRightY;
		this.fineTunedLowerLeftX = dev.fineTunedLowerLeftX;
		this.fineTunedLowerLeftY = dev.fineTunedLowerLeftY;
		this.topLeftWellCenterOffsetHorizontal_MM = dev.topLeftWellCenterOffsetHorizontal_MM;
		this.topLeftWellCenterOffsetVertical_MM = dev.topLeftWellCenterOffsetVertical_MM;
		this.topLeftWellCenterOffsetLabel = (dev.topLeftWellCenterOffsetLabel != null) ? new String(dev.topLeftWellCenterOffsetLabel) : null;
		this.wellParametersShape = (dev.wellParametersShape != null) ? new String(dev.wellParametersShape) : null;
		this.wellParametersRadius_MM = dev.wellParametersRadius_MM;
		this.wellParametersWidth_MM = dev.wellParametersWidth_MM;
		this.wellParametersHeight_MM = dev.wellParametersHeight_MM;
		this.wellParametersShapeLabel = (dev.wellParametersShapeLabel != null) ? new String(dev.wellParametersShapeLabel) : null;
		this.wellParametersWidthLabel = (dev.wellParametersWidthLabel != null) ? new String(dev.wellParametersWidthLabel) : null;
		this.wellSpacingHorizontal_MM = dev.wellSpacingHorizontal_MM;
		this.wellSpacingVertical_MM = dev.wellSpacingVertical_MM;
		this.wellSpacingLabel = (dev.wellSpacingLabel != null) ? new String(dev.wellSpacingLabel) : null;
		this.bottomHeight_um = dev.bottomHeight_um;
		this.bottomHeightVariability_um = dev.bottomHeightVariability_um;
		this.bottomHeightLabel = (dev.bottomHeightLabel != null) ? new String(dev.bottomHeightLabel) : null;  
		this.bottomHeightVariabilityLabel = (dev.bottomHeightVariabilityLabel != null) ? new String(dev.bottomHeightVariabilityLabel) : null;
		this.m_WellMap = null;
		// Only an already built map is copied. The copy holds the objects returned by clone()
		// under the same keys rather than the source's WellInfo references, so later edits to one
		// device's wells do not reach the other's.
		if ( dev.m_WellMap != null ) {
			this.m_WellMap = new HashMap<String, WellInfo>();
			Iterator<Map.Entry<String, WellInfo>> it = dev.m_WellMap.entrySet().iterator();			
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) it.next();
				this.m_WellMap.put((String) pairs.getKey(), ((WellInfo) pairs.getValue()).clone()); 
			}			
		}
		this.wellParametersHeightLabel = (dev.wellParametersHeightLabel != null) ? new String(dev.wellParametersHeightLabel) : null;
	}
	
	/** Returns all devices of the same type as this device.
	 */
	public abstract Map<String,? extends Device> getDevicesOfSameType();

	/** Returns all devices of the same type as this device in sort order.
	 */
	public abstract Vector<? extends Device> getDevicesOfSameType_Sorted();	

	/** Not supported by the base class; subclasses provide the copy.
	 * @return Returns null
	 */
	public Device copyObject(AcquisitionProtocol buildProtocol) {
		// With assertions disabled this falls through and returns null, so callers relying on the
		// base class get no copy.
		assert(false);
		return null;
	}	
	
	
	@Override
	public String getBottomHeightLabel() {
		return bottomHeightLabel;
	}
	
	
	@Override
	public String getBottomHeightVariabilityLabel() {
		return bottomHeightVariabilityLabel;		
	}
	
	
	@Override
	public double getBottomHeight_mm() {
		// Converts the stored micrometres, so 1500 um is returned as 1.5 mm.
		return bottomHeight_um / 1000.0;
	}
	
	
	@Override
	public double getBottomHeight_um() {
		return bottomHeight_um;
	}
	
	
	@Override
	public double getBottomHeightVariability_um() {
		return bottomHeightVariability_um;
	}
	
	
	@Override
	public int getColumns() {
		return columns;
	}
	
	
	@Override
	public String getFileConfiguration() {
		return fileConfiguration;
	}


	@Override
	public boolean getFineTunedState() {
		return(fineTunedState);
	}
	
	
	@Override
	public double getFineTunedLowerLeftX() {
		return(fineTunedLowerLeftX);
	}
	
	
	@Override
	public double getFineTunedLowerLeftY() {
		return(fineTunedLowerLeftY);
	}
	
	
	@Override
	public double getFineTunedUpperLeftX() {
		return(fineTunedUpperLeftX);
	}
	
	
	@Override
	public double getFineTunedUpperLeftY() {
		return(fineTunedUpperLeftY);
	}
	
	
	@Override
	public double getFineTunedUpperRightX() {
		return(fineTunedUpperRightX);
	}
	
	
	@Override
	public double getFineTunedUpperRightY() {
		return(fineTunedUpperRightY);
	}
	
	
	@Override
	public String getSubstrateMaterial() {
		return substrateMaterial;
	}
	
	
	@Override
	public double getRefractiveIndex() {
		return refractive_index;
	}
	
	
	@Override
	public String getLabel() {
		return label;
	}
	
	
	@Override
	public String getName() {
		return name;
	}
	
	
	@Override
	public int getRows() {
		return rows;
	}
	
	
	@Override
	public String getRowsLabel() {
		return rowsLabel;
	}
	
	
	@Override
	public double getTopLeftWellCenterOffsetHorizontal_MM() {
		return topLeftWellCenterOffsetHorizontal_MM;
	}
	

	@Override
	public String getTopLeftWellCenterOffsetLabel() {
		return topLeftWellCenterOffsetLabel;
	}
	
	
	@Override
	public double getTopLeftWellCenterOffsetVertical_MM() {
		return topLeftWellCenterOffsetVertical_MM;
	}
	
	
	@Override
	public String getVersion() {
		return version;
	}
	
	
	@Override
	public String getWellParametersShape() {
		return wellParametersShape;
	}
	
	
	@Override
	public String getWellParametersShapeLabel() {
		return wellParametersShapeLabel;
	}
	
	@Override
	public double getWellParametersWidth_MM() {
		return wellParametersWidth_MM;
	}
	
	
	@Override
	public double getWellParametersHeight_MM() {
		return wellParametersHeight_MM;
	}	
	

	@Override
	public String getWellParametersWidthLabel() {
		return wellParametersWidthLabel;
	}	
	
	
	@Override
	public String getWellParametersHeightLabel() {
		return wellParametersHeightLabel;
	}	
	
	
	@Override
	public double getWellSpacingHorizontal_MM() {
		return wellSpacingHorizontal_MM;
	}
	

	@Override
	public String getWellSpacingLabel() {
		return wellSpacingLabel;
	}
	
	
	@Override
	public double getWellSpacingVertical_MM() {
		return wellSpacingVertical_MM;
	}

	
	/**
	 * Like the three comparisons after it, this returns false for any sort attribute other than
	 * SORT_ATTR_NAME, so with an unknown attribute even this and lessThan are both false.
	 */
	@Override
	public boolean greaterThanOrEqual(int sortAttribute, Object a, Object b) {
		boolean result = false;
		Device elemA = (Device) a;
		Device elemB = (Device) b;
		switch ( sortAttribute ) {
			case SORT_ATTR_NAME:
				// Both names are lower-cased before comparing, so "alpha" and "Alpha" compare
				// equal and this returns true for them.
				if ( elemA.name.toLowerCase().compareTo(elemB.name.toLowerCase()) >= 0 ) result = true;
				break;
			default:
				break;
		}
		return(result);
	}
	
	
	
	@Override
	public boolean isLocal() {
		return isLocal;
	}
	

	@Override
	public boolean lessThan(int sortAttribute, Object a, Object b) {
		boolean result = false;
		Device elemA = (Device) a;
		Device elemB = (Device) b;
		switch ( sortAttribute ) {
			case SORT_ATTR_NAME:
				// Case-insensitive as above: "alpha" against "Beta" compares "alpha" with "beta"
				// and returns true.
				if ( elemA.name.toLowerCase().compareTo(elemB.name.toLowerCase()) < 0 ) result = true;
				break;
			default:
				break;
		}
		return(result);
	}
	
	
	@Override
	public boolean lessThanOrEqual(int sortAttribute, Object a, Object b) {
		boolean result = false;
		Device elemA = (Device) a;
		Device elemB = (Device) b;
		switch ( sortAttribute ) {
			case SORT_ATTR_NAME:
				// True when elemA sorts before or level with elemB by lower-cased name.
				if ( elemA.name.toLowerCase().compareTo(elemB.name.toLowerCase()) <= 0 ) result = true;
				break;
			default:
				break;
		}
		return(result);
	}
	
	
	@Override
	public boolean moreThan(int sortAttribute, Object a, Object b) {
		boolean result = false;
		Device elemA = (Device) a;
		Device elemB = (Device) b;
		switch ( sortAttribute ) {
			case SORT_ATTR_NAME:
				// True only when elemA's lower-cased name sorts strictly after elemB's.
				if ( elemA.name.toLowerCase().compareTo(elemB.name.toLowerCase()) > 0 ) result = true;
				break;
			default:
				break;
		}
		return(result);
	}
	
	
	@Override
	public void setBottomHeightLabel(String newBottomHeightLabel) {
		// Label setters like this one assign when the value differs, with two nulls counting as
		// equal and a null replacing a non-null, but record no change code and leave the well map
		// alone.
		if ( (this.bottomHeightLabel == null && newBottomHeightLabel != null) ||
				(this.bottomHeightLabel != null && this.bottomHeightLabel.equals(newBottomHeightLabel) == false) ) {
			this.bottomHeightLabel = newBottomHeightLabel;
		}
	}
	
	
	@Override
	public void setBottomHeightVariabilityLabel(String newBottomHeightVariabilityLabel) {
		if ( (this.bottomHeightVariabilityLabel == null && newBottomHeightVariabilityLabel != null) ||
				(this.bottomHeightVariabilityLabel != null && this.bottomHeightVariabilityLabel.equals(newBottomHeightVariabilityLabel) == false) ) {
			this.bottomHeightVariabilityLabel = newBottomHeightVariabilityLabel;
		}		
	}
	
	
	@Override
	public void setBottomHeight_mm(double newBottomHeight_mm) {
		// Routes through the micrometre setter, so 1.2 mm is stored as 1200 um and passes the same
		// tolerance check.
		setBottomHeight_um(newBottomHeight_mm * 1000.0);
	}
	
	
	@Override
	public void setBottomHeight_um(double newBottomHeight) {
		// Changes of 0.001 um or less are ignored, leaving the old value and recording nothing.
		if ( (Math.abs(this.bottomHeight_um - newBottomHeight) > 0.001) ) {
			this.bottomHeight_um = newBottomHeight;
			addChangeCode("bottomHeight_um", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setBottomHeightVariability_um(double newBottomHeightVariability) {
		// Uses a finer 0.0001 um threshold than the bottom height setter.
		if ( (Math.abs(this.bottomHeightVariability_um - newBottomHeightVariability) > 0.0001) ) {
			this.bottomHeightVariability_um = newBottomHeightVariability;
			addChangeCode("bottomHeightVariability_um", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setColumns(int columns) {
		if ( this.columns != columns ) {
			this.columns = columns;
			// The column count shapes the whole grid, so the cached wells are discarded for
			// getWellMap to rebuild.
			m_WellMap = null;
			addChangeCode("columns", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setFileConfiguration(String newFileConfiguration) {
		// Recorded as a change but does not touch the well map, since the layout does not read
		// this field.
		if ( (this.fileConfiguration == null && newFileConfiguration != null) || 
				(this.fileConfiguration != null && this.fileConfiguration.equals(newFileConfiguration) == false) ) {
			this.fileConfiguration = newFileConfiguration;
			addChangeCode("fileConfiguration", "Plate/Slide");		
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Same instance is equal at once, so no fields need checking.
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		// Requires the exact same runtime class, so two different subclasses never compare equal
		// even with identical fields.
		if ( getClass() != obj.getClass()) return false;
		Device other = (Device)obj;
		
		if ( bottomHeightLabel == null ) {
			if ( other.bottomHeightLabel != null ) return false;
		} else if ( !bottomHeightLabel.equals(other.bottomHeightLabel) ) return false;
		
		if ( bottomHeightVariabilityLabel == null ) {
			if ( other.bottomHeightVariabilityLabel != null ) return false;
		} else if ( !bottomHeightVariabilityLabel.equals(other.bottomHeightVariabilityLabel) ) return false;
		
		// Doubles are compared by bit pattern, so two NaN values count as equal while 0.0 and -0.0
		// do not.
		if ( Double.doubleToLongBits(bottomHeightVariability_um) != Double.doubleToLongBits(other.bottomHeightVariability_um) ) return false;
		if ( Double.doubleToLongBits(bottomHeight_um) != Double.doubleToLongBits(other.bottomHeight_um) ) return false;
		if ( columns != other.columns) return false;
		if ( Double.doubleToLongBits(fineTunedLowerLeftX) != Double.doubleToLongBits(other.fineTunedLowerLeftX) ) return false;
		if ( Double.doubleToLongBits(fineTunedLowerLeftY) != Double.doubleToLongBits(other.fineTunedLowerLeftY) ) return false;
		if ( fineTunedState != other.fineTunedState ) return false;
		if ( Double.doubleToLongBits(fineTunedUpperLeftX) != Double.doubleToLongBits(other.fineTunedUpperLeftX) ) return false;
		if ( Double.doubleToLongBits(fineTunedUpperLeftY) != Double.doubleToLongBits(other.fineTunedUpperLeftY) ) return false;
		if ( Double.doubleToLongBits(fineTunedUpperRightX) != Double.doubleToLongBits(other.fineTunedUpperRightX) )return false;
		if ( Double.doubleToLongBits(fineTunedUpperRightY) != Double.doubleToLongBits(other.fineTunedUpperRightY) ) return false;
		
		if ( substrateMaterial == null ) {
			if ( other.substrateMaterial != null ) return false;
		} else if ( !substrateMaterial.equals(other.substrateMaterial) ) return false;
		
		if ( label == null ) {
			if ( other.label != null ) return false;
		} else if ( !label.equals(other.label) ) return false;
		
		// A device whose map is built and one whose map is still null compare unequal even when
		// all their settings match.
		if ( m_WellMap == null ) {
			if ( other.m_WellMap != null ) return false;
		} else if ( !m_WellMap.equals(other.m_WellMap) ) return false;
		
		if ( name == null ) {
			if ( other.name != null ) return false;
		} else if ( !name.equals(other.name) ) return false;
		
		if ( rows != other.rows) return false;
		
		if ( rowsLabel == null ) {
			if ( other.rowsLabel != null ) return false;
		} else if ( !rowsLabel.equals(other.rowsLabel) ) return false;
		
		if ( Double.doubleToLongBits(topLeftWellCenterOffsetHorizontal_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetHorizontal_MM) ) return false;
		
		if ( topLeftWellCenterOffsetLabel == null ) {
			if ( other.topLeftWellCenterOffsetLabel != null ) return false;
		} else if ( !topLeftWellCenterOffsetLabel.equals(other.topLeftWellCenterOffsetLabel) ) return false;
		
		if ( Double.doubleToLongBits(topLeftWellCenterOffsetVertical_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetVertical_MM) ) return false;
		
		if ( version == null ) {
			if ( other.version != null ) return false;
		} else if ( !version.equals(other.version) ) return false;
		
		if ( wellParametersHeightLabel == null ) {
			if ( other.wellParametersHeightLabel != null ) return false;
		} else if ( !wellParametersHeightLabel.equals(other.wellParametersHeightLabel) ) return false;
		
		if ( Double.doubleToLongBits(wellParametersHeight_MM) != Double.doubleToLongBits(other.wellParametersHeight_MM) ) return false;
		if ( Double.doubleToLongBits(wellParametersRadius_MM) != Double.doubleToLongBits(other.wellParametersRadius_MM) ) return false;
		
		if ( wellParametersShape == null ) {
			if ( other.wellParametersShape != null ) return false;
		} else if ( !wellParametersShape.equals(other.wellParametersShape) ) return false;
		
		if ( wellParametersShapeLabel == null ) {
			if ( other.wellParametersShapeLabel != null ) return false;
		} else if ( !wellParametersShapeLabel.equals(other.wellParametersShapeLabel) ) return false;
		
		if ( wellParametersWidthLabel == null ) {
			if ( other.wellParametersWidthLabel != null ) return false;
		} else if ( !wellParametersWidthLabel.equals(other.wellParametersWidthLabel) ) return false;

		if ( Double.doubleToLongBits(wellParametersWidth_MM) != Double.doubleToLongBits(other.wellParametersWidth_MM) ) return false;
		if ( Double.doubleToLongBits(wellSpacingHorizontal_MM) != Double.doubleToLongBits(other.wellSpacingHorizontal_MM) ) return false;
		
		if ( wellSpacingLabel == null ) {
			if ( other.wellSpacingLabel != null ) return false;
		} else if ( !wellSpacingLabel.equals(other.wellSpacingLabel) ) return false;
		
		if ( Double.doubleToLongBits(wellSpacingVertical_MM) != Double.doubleToLongBits(other.wellSpacingVertical_MM) ) return false;
		
		// isLocal, fileConfiguration and refractive_index are not compared, so devices differing
		// only in those are equal.
		return true;
	}
	
	
	@Override
	public void setFineTunedState(boolean newFineTunedState) {
		// The corner setters compare exactly with no tolerance, so any difference at all is stored
		// and recorded.
		if ( this.fineTunedState != newFineTunedState) {
			this.fineTunedState = newFineTunedState;
			addChangeCode("fineTunedState", "Plate/Slide");		
		}
	}
	
	
	@Override
	public void setFineTunedLowerLeftX(double newValue) {
		if ( this.fineTunedLowerLeftX != newValue) {
			this.fineTunedLowerLeftX = newValue;
			addChangeCode("fineTunedLowerLeftX", "Plate/Slide");		
		}
	}
	
	
	@Override
	public void setFineTunedLowerLeftY(double newValue) {
		if ( this.fineTunedLowerLeftY != newValue) {
			this.fineTunedLowerLeftY = newValue;
			addChangeCode("fineTunedLowerLeftY", "Plate/Slide");		
		}		
	}
	
	
	@Override
	public void setFineTunedUpperLeftX(double newValue) {
		if ( this.fineTunedUpperLeftX != newValue) {
			this.fineTunedUpperLeftX = newValue;
			addChangeCode("fineTunedUpperLeftX", "Plate/Slide");		
		}		
	}

	
	@Override
	public void setFineTunedUpperLeftY(double newValue) {
		if ( this.fineTunedUpperLeftY != newValue) {
			this.fineTunedUpperLeftY = newValue;
			addChangeCode("fineTunedUpperLeftY", "Plate/Slide");		
		}		
	}
	
	
	@Override
	public void setFineTunedUpperRightX(double newValue) {
		if ( this.fineTunedUpperRightX != newValue) {
			this.fineTunedUpperRightX = newValue;
			addChangeCode("fineTunedUpperRightX", "Plate/Slide");		
		}		
	}

	
	@Override
	public void setFineTunedUpperRightY(double newValue) {
		if ( this.fineTunedUpperRightY != newValue) {
			this.fineTunedUpperRightY = newValue;
			addChangeCode("fineTunedUpperRightY", "Plate/Slide");		
		}		
	}

	
	@Override
	public void setSubstrateMaterial(String newSubstrateMaterial) {
		if ( (this.substrateMaterial == null && newSubstrateMaterial != null) ||
				(this.substrateMaterial != null && this.substrateMaterial.equals(newSubstrateMaterial) == false) ) {
			this.substrateMaterial = newSubstrateMaterial;
			// The index is recomputed whenever the material changes, including a change to null,
			// which yields the 1.58 default.
			this.refractive_index = getRefractiveIndexByMaterial (this.substrateMaterial);
			addChangeCode("substrateMaterial", "Plate/Slide");
		}		
	}
	
	
	@Override
	public void setLabel(String newLabel) {
		// Unlike setName, a label change is not recorded through addChangeCode.
		if ( (this.label == null && newLabel != null) ||
				(this.label != null && this.label.equals(newLabel) == false) ) {
			this.label = newLabel;
		}
	}
	
	
	@Override
	public void setLocal(boolean value) {
		// Assigns unconditionally and records nothing.
		this.isLocal = value;
	}
	
	
	@Override
	public void setName(String deviceName) {
		if ( (this.name == null && deviceName != null) ||
				(this.name != null && this.name.equals(deviceName) == false) ) {
			this.name = deviceName;
			addChangeCode("name", "Plate/Slide");		
		}
	}
	
	
	@Override
	public void setRows(int rows) {
		if ( this.rows != rows) {
			this.rows = rows;
			// Like setColumns, a new row count discards the cached wells.
			m_WellMap = null;
			addChangeCode("rows", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setRowsLabel(String rowsLabel) {
		if ( (this.rowsLabel == null && rowsLabel != null) ||
				(this.rowsLabel != null && this.rowsLabel.equals(rowsLabel) == false) ) {
			this.rowsLabel = rowsLabel;
		}
	}

	
	@Override
	public void setTopLeftWellCenterOffsetHorizontal_MM(double horizontalOffset_In_MM) {
		// Shifts of 0.01 mm or less are ignored, so moving from 14.38 to 14.385 keeps the old
		// offset, the map and the change log as they were.
		if ( (Math.abs(this.topLeftWellCenterOffsetHorizontal_MM - horizontalOffset_In_MM) > 0.01) ) {
			this.topLeftWellCenterOffsetHorizontal_MM = horizontalOffset_In_MM;
			m_WellMap = null;
			addChangeCode("topLeftWellCenterOffsetHorizontal_MM", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setTopLeftWellCenterOffsetLabel(String topLeftWellCenterOffsetLabel) {
		// Assigns unconditionally, with no comparison and no change code.
		this.topLeftWellCenterOffsetLabel = topLeftWellCenterOffsetLabel;
	}
	
	
	@Override
	public void setTopLeftWellCenterOffsetVertical_MM(double verticalOffset_In_MM) {
		if ( (Math.abs(this.topLeftWellCenterOffsetVertical_MM - verticalOffset_In_MM) > 0.01) ) {
			this.topLeftWellCenterOffsetVertical_MM = verticalOffset_In_MM;
			m_WellMap = null;
			addChangeCode("topLeftWellCenterOffsetVertical_MM", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setVersion(String value) {
		if ( (this.version == null && value != null) ||
				(this.version != null && this.version.equals(value) == false) ) {
			this.version = value;
		}
	}
	
	
	@Override
	public void setWellParametersShape(String wellParameterShape) {
		// Shape goes into each WellInfo, so a change discards the cached map.
		if ( (this.wellParametersShape == null && wellParameterShape != null) ||
				(this.wellParametersShape != null && this.wellParametersShape.equals(wellParameterShape) == false) ) {
			this.wellParametersShape = wellParameterShape;
			m_WellMap = null;
			addChangeCode("wellParametersShape", "Plate/Slide");		
		}
	}
	
	
	@Override
	public void setWellParametersShapeLabel(String wellParameterShapeLabel) {
		if ( (this.wellParametersShapeLabel == null && wellParameterShapeLabel != null) ||
				(this.wellParametersShapeLabel != null && this.wellParametersShapeLabel.equals(wellParameterShapeLabel) == false) ) {
			this.wellParametersShapeLabel = wellParameterShapeLabel;
		}
	}
	
	
	@Override
	public void setWellParametersWidth_MM(double width) {
		// Width feeds both the stored well size and, when a spacing is zero, the step between
		// wells, so the map is discarded on change.
		if ( (Math.abs(this.wellParametersWidth_MM - width) > 0.001) ) {
			this.wellParametersWidth_MM = width;
			m_WellMap = null;
			addChangeCode("wellParametersWidth_MM", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setWellParametersHeight_MM(double height) {
		// Height plays the same part on the vertical axis and likewise discards the map.
		if ( (Math.abs(this.wellParametersHeight_MM - height) > 0.001) ) {
			this.wellParametersHeight_MM = height;
			m_WellMap = null;
			addChangeCode("wellParametersHeight_MM", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setWellParametersWidthLabel(String wellParameterWidthLabel) {
		if ( (this.wellParametersWidthLabel == null && wellParameterWidthLabel != null) ||
				(this.wellParametersWidthLabel != null && this.wellParametersWidthLabel.equals(wellParameterWidthLabel) == false) ) {
			this.wellParametersWidthLabel = wellParameterWidthLabel;
		}
	}
	
	
	@Override
	public void setWellParametersHeightLabel(String wellParameterHeightLabel) {
		if ( (this.wellParametersHeightLabel == null && wellParameterHeightLabel != null) ||
				(this.wellParametersHeightLabel != null && this.wellParametersHeightLabel.equals(wellParameterHeightLabel) == false) ) {
			this.wellParametersHeightLabel = wellParameterHeightLabel;
		}
	}	
	
	
	@Override
	public void setWellSpacingHorizontal_MM(double horizontal_spacing_MM) {
		if ( (Math.abs(this.wellSpacingHorizontal_MM - horizontal_spacing_MM) > 0.001) ) {
			// A spacing change moves every well after the first in its row, so the map is
			// discarded.
			this.wellSpacingHorizontal_MM = horizontal_spacing_MM;
			m_WellMap = null;
			addChangeCode("wellSpacingHorizontal_MM", "Plate/Slide");
		}
	}
	
	
	@Override
	public void setWellSpacingLabel(String label) {
		// Assigns unconditionally, like the offset label setter.
		this.wellSpacingLabel = label;
	}
	
	
	@Override
	public void setWellSpacingVertical_MM(double verticalSpacing_In_MM) {
		if ( (Math.abs(this.wellSpacingVertical_MM - verticalSpacing_In_MM) > 0.001) ) {
			this.wellSpacingVertical_MM = verticalSpacing_In_MM;
			m_WellMap = null;
			addChangeCode("wellSpacingVertical_MM", "Plate/Slide");
		}
	}	
	
	
	public String toString() {
		// A local device shows as its name plus " (Local)", for example "Plate A (Local)".
		String value = name;
		if ( isLocal ) value += " (Local)";
		return (value);
	}
	

	@Override
	public HashMap<String, WellInfo> getWellMap() {
		// The built map is reused as long as it is non-empty; the layout setters here reset
		// it. A map that came back empty is rebuilt on the next call.
		if ( m_WellMap != null && m_WellMap.isEmpty() == false ) return m_WellMap;
		m_WellMap = new HashMap<String, WellInfo>();
		// Falls back to not inverted when the window is not ready, so the layout can be built
		// before the window is.
		boolean invertedFlag = BoxerAppWindow.isReady() ? BoxerAppWindow.getSharedInstance().isYAxisInverted() : false;
		int rows = getRows();
		int columns = getColumns();
		// Converts millimetres to micrometres, so an offset of 14.38 mm becomes 14380 um.
		double horizontal_offset = getTopLeftWellCenterOffsetHorizontal_MM() * 1000.0;
		double vertical_offset = getTopLeftWellCenterOffsetVertical_MM() * 1000.0;
		// When not inverted, a Plate's first row is measured from the far edge: with a plate
		// height of 85.48 mm and an offset of 11.24 mm, row 0 starts at 85480 - 11240 = 74240 um.
		// Other devices start at the offset itself.
		if ( invertedFlag == false && (this instanceof Plate) ) {
			Plate curDevice = (Plate) this;
			vertical_offset = (curDevice.getPlateHeight_mm()*1000.0) - (getTopLeftWellCenterOffsetVertical_MM() * 1000.0);
		}
		double xWellSpacing = getWellSpacingHorizontal_MM() * 1000.0;
		double yWellSpacing = getWellSpacingVertical_MM() * 1000.0;
		// If either configured spacing is zero, the well width and height become the spacing
		// stored on every WellInfo. The positions advance by the configured spacing, or by the
		// well width or height along an axis whose spacing is zero.
		if ( xWellSpacing == 0 || yWellSpacing == 0 ) {
			xWellSpacing = getWellParametersWidth_MM() * 1000.0;
			yWellSpacing = getWellParametersHeight_MM() * 1000.0;
		}
		double xWidth = getWellParametersWidth_MM() * 1000.0;
		double yHeight = getWellParametersHeight_MM() * 1000.0;
		// 0 = round well, 1 = square well
		int wellShape = 0;
		// Compared case-sensitively, so "round" or any other string keeps the round code 0.
		if ( getWellParametersShape().equals("Round") ) {
			wellShape = 0;
		} else if ( getWellParametersShape().equals("Square") ) {
			wellShape = 1;	
		}
		// With zero rows or columns no wells are added, so the map stays empty and every call
		// rebuilds it.
		for (int row=0; row < rows; row++) {
			// Each row starts again from the left offset, so columns line up from row to row.
			double xPos = horizontal_offset;
			for (int col=0; col < columns; col++) {
				WellInfo wi = new WellInfo();
				wi.setNominalCenterPositionX_um(xPos);
				wi.setNominalCenterPositionY_um(vertical_offset);
				wi.setWellColLabel(PlateUtility.getPlateColumnLabel(col));
				wi.setWellRowLabel(PlateUtility.getPlateRowLabel(row));
				wi.setWellCol(col);
				wi.setWellRow(row);
				wi.setWellSpacingY_um(yWellSpacing);
				wi.setWellSpacingX_um(xWellSpacing);
				wi.setInternalWellWidth_um(xWidth);
				wi.setInternalWellHeight_um(yHeight);
				wi.setWellShape(wellShape);
				// Wells are keyed by their own getWellID(), and a repeated key would replace the
				// earlier well.
				m_WellMap.put(wi.getWellID(), wi);
				// Steps by the configured horizontal spacing, or by the well width when that is
				// zero: with a 14.38 mm offset and 9 mm spacing, the columns sit at 14380, 23380
				// and 32380 um.
				xPos += (getWellSpacingHorizontal_MM() == 0) ? xWidth : getWellSpacingHorizontal_MM() * 1000.0;
			}
			// Each row moves by the vertical spacing, or the well height when that is zero: up in Y
			// when inverted, down otherwise. With 9 mm spacing and the start above, row 1 sits at
			// 65240 um when not inverted.
			double yStep = (getWellSpacingVertical_MM() == 0) ? yHeight : getWellSpacingVertical_MM() * 1000.0;
			if ( invertedFlag ) {
				vertical_offset += yStep;
			} else {
				vertical_offset -= yStep;
			}
		}
		return(m_WellMap);
	}
			
}
