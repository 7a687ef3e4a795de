/*
 * Describes a camera's settings in an acquisition protocol: binning, region of interest, gain,
 * bias, sensor rows and columns, flat-field and chromatic correction flags, name, description and
 * version. Most setters store a value only when it differs and then record a change code.
 * setBinning and setRoiValue also notify protocol listeners through EventNotifier, while
 * setBinningValue changes binning quietly and clamps it. The adjusted row and column getters
 * return the region-of-interest size unless it is full size, and the panel size methods multiply
 * those counts by the scanner's pixel size divided by the objective magnification. Copies come
 * from the copy constructor or clone; both make fresh strings but share the roi object with the
 * source.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.icsconnector.hardware.ICScanner;

/**************************************************************************
 * 
 * 	<code>Camera</code> is an acquisition protocol parameter block
 * 		  that defines the camera settings used to acquire data.
 * 		  
 * 		  Note: The name in the protocol is the string name of the camera.
 *
 **************************************************************************/

public class Camera extends ProtocolMember implements IProtocolParameter {
	
	/**
	 * Public and preset to "1.0", so a new Camera carries a version before any setter runs.
	 */
	public String version = "1.0";

	private String description;
	/**
	 * Defaults of one for binning, rows and columns keep the adjusted sizes and panel dimensions
	 * nonzero before real values are set.
	 */
	private	int binning = 1;
	private	CameraRoiSettings		roi = new CameraRoiSettings();
	private double gain = 1.0;
	private double bias = 100.0;
	private int cols = 1;
	private int rows = 1;
	private	String name;			// This is the string name of the camera.
	private	boolean use_ffc = false;
	private	boolean apply_ffc = false;
	private	boolean apply_chromatic_correction = false;


	public Camera(AcquisitionProtocol protocol) {
		super(protocol);
	}

	// Copy constructor
	public Camera(Camera camera, AcquisitionProtocol protocol) {
		super(camera, protocol);
		version = (camera.version != null) ? new String(camera.version) : null;
		description = (camera.description != null) ? new String(camera.description) : null;
		binning = camera.binning;
		// roi is assigned by reference, so the copy and the source point at the same
		// CameraRoiSettings object, and changing it in place affects both.
		roi = camera.roi;
		gain = camera.gain;
		bias = camera.bias;
		name = (camera.name != null) ? new String(camera.name) : null;
		use_ffc = camera.use_ffc;
		apply_ffc = camera.apply_ffc;
		apply_chromatic_correction = camera.apply_chromatic_correction;
		rows = camera.rows;
		cols = camera.cols;
	}

	// Clone that copies the string fields instead of sharing them.
	@Override public Object clone() {
		Object o = null;

		try {
			// super.clone() makes a field-by-field copy, and the assignments below then replace
			// the strings with new instances. CloneNotSupportedException is turned into an
			// InternalError, so callers need no checked handler.
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		
		Camera camera = (Camera)o; 
		
		// Copy over all the fields.
		camera.version = (version != null) ? new String(version) : null;
		camera.description = (description != null) ? new String(description) : null;
		camera.binning = binning;
		camera.roi = roi;
		camera.gain = gain;
		camera.bias = bias;
		camera.name = (name != null) ? new String(name) : null;
		camera.use_ffc = use_ffc;
		camera.apply_ffc = apply_ffc;
		camera.apply_chromatic_correction = apply_chromatic_correction;
		camera.rows = rows;
		camera.cols = cols;
		

		return camera;
	}

	public String getDescription() {return description;}
	public void setDescription(String description) {
		if ((this.description == null && description != null) || (this.description != null && !this.description.equals(description))) {
			this.description = description;
			this.addChangeCode("description");
		}
	}
	
	// Sets the binning without notifying the binning listeners.
	public void setBinningValue(int binning) {
		// Can't let the binning go to zero.
		if (binning < 1) binning = 1;
		// Example: setBinningValue(0) becomes 1. If binning is already 1 nothing is recorded;
		// otherwise binning becomes 1 and the change code is added without a group name.
		if (this.binning != binning) {
			this.binning = binning;
			this.addChangeCode("binning");
		}
	}
	
	public int getBinningValue() {return this.binning;}

	public int getBinning() {return this.binning;}
	
	public void setBinning(int binning) {
		// Unlike setBinningValue, this path has no lower bound. It fires the binning listeners
		// with the new value, then records the change under "Channel Settings".
		if (this.binning != binning) {
			this.binning = binning;

			// Notify the listeners of the binning change.
			EventNotifier.notifyPclBinningListeners(m_Protocol, this.binning);
			addChangeCode("binning", "Channel Settings");
		}
	}
	
	public CameraRoiSettings getRoiValue() {return this.roi;}

	public void setRoiValue(CameraRoiSettings roi) {

		// This compares references, not contents: passing a different CameraRoiSettings with the
		// same settings still replaces the field, notifies listeners and records a change.
		if (this.roi != roi) {
			this.roi = roi;
			
			// Send out notice to potentially update table
			EventNotifier.notifyPclCameraRoiListeners(m_Protocol, this.roi);
			
			addChangeCode("roi", "Channel Settings");
		}
	}

	public double getGain() {return gain;}
	public void setGain(double gain) {
		if (this.gain != gain) {
			this.gain = gain;
			this.addChangeCode("gain");
		}
	}
	
	public int getCols() {return cols;}
	
	// Roi adjusted rows and columns
	public int getAdjustedCols() {
		// Example: with a full-size roi and cols of 2048 the result is 2048; with a 512-column roi
		// it is 512, whatever cols holds.
		return (roi.isFullSize()) ? cols : roi.getColumns();
	}
	
	public void setCols(int cols) {
		if (this.cols != cols) {
			this.cols = cols;
			this.addChangeCode("cols");
		}
	}

	public int getRows() {return rows;}
	
	// Roi adjusted rows and columns
	public int getAdjustedRows() {
		return (roi.isFullSize()) ? rows : roi.getRows();
	}
	
	public void setRows(int rows) {
		if (this.rows != rows) {
			this.rows = rows;
			this.addChangeCode("rows");
		}
	}
	
	public String getName() {return name;}
	
	public void setName(String name) {
		if ((this.name == null && name != null) || (this.name != null && !this.name.equals(name))) {
			this.name = name;
			this.addChangeCode("name");
		}
	}

	public boolean isUse_ffc() {return use_ffc;}
	public void setUse_ffc(boolean use_ffc) {
		if (this.use_ffc != use_ffc) {
			this.use_ffc = use_ffc;
			this.addChangeCode("use_ffc");
		}
	}

	public boolean isApply_ffc() {return apply_ffc;}
	public void setApply_ffc(boolean apply_ffc) {
		if (this.apply_ffc != apply_ffc) {
			this.apply_ffc = apply_ffc;
			this.addChangeCode("apply_ffc");
		}
	}

	public boolean isApply_Chromatic_Correction() {return apply_chromatic_correction;}
	public void setApply_Chromatic_Correction(boolean apply_chromatic_correction) {
		if (this.apply_chromatic_correction != apply_chromatic_correction) {
			this.apply_chromatic_correction = apply_chromatic_correction;
			this.addChangeCode("apply_chromatic_correction");
		}
	}

	public String getVersion() {return version;}
	public void setVersion(String version) {
		if ((this.version == null && version != null) || (this.version != null && !this.version.equals(version))) {
			this.version = version;
			this.addChangeCode("version");
		}
	}

	public double getBias() {return bias;}
	public void setBias(double bias) {this.bias = bias;}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode leaves roi out while equals compares it, so cameras that differ only in roi
		// share a hash, and equal cameras still hash alike.
		result = prime * result + (apply_ffc ? 1231 : 1237);
		result = prime * result + (apply_chromatic_correction ? 1231 : 1237);
		long temp;
		// The int fields binning, cols and rows are widened to double and folded from their 64-bit
		// pattern, the same way as gain and bias.
		temp = Double.doubleToLongBits(binning);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(gain);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bias);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(cols);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(rows);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (use_ffc ? 1231 : 1237);
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		Camera other = (Camera) obj;
		if (apply_ffc != other.apply_ffc)
			return false;
		if (apply_chromatic_correction != other.apply_chromatic_correction)
			return false;
		if (use_ffc != other.use_ffc)
			return false;
		if (binning != other.binning)
			return false;
		if (roi == null) {
			if (other.roi != null)
				return false;
		} else if (!roi.equals(other.roi))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (gain != other.gain)
			return false;
		if (bias != other.bias)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (cols != other.cols)
			return false;
		if (rows != other.rows)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	public double getProtocolPanelHeight_um() {
		// Pixel size scaled by the objective magnification, times the roi adjusted rows.
		double scale = 1.0 / m_Protocol.getObjectiveLensInfo().getMagnification();
		// Example: a 6.5 µm pixel height, magnification 20 and 1024 adjusted rows give 6.5 × 0.05
		// × 1024 = 332.8 µm. The result needs the protocol to have objective lens info and the
		// shared scanner instance to have a camera.
		return ICScanner.getSharedInstance().getCamera().getCCDPixelSizeY_um() * scale * getAdjustedRows();
	}
	
	public double getProtocolPanelWidth_um() {
		// Pixel size scaled by the objective magnification, times the roi adjusted columns.
		double scale = 1.0 / m_Protocol.getObjectiveLensInfo().getMagnification();
		return ICScanner.getSharedInstance().getCamera().getCCDPixelSizeX_um() * scale * getAdjustedCols();
	}
}
