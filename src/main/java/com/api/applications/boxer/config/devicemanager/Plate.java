/*
 * Models a multi-well plate: it adds plate height, bottom thickness, well volume and a plate-list
 * label and version to the shared device fields, and presets every display label when built.
 * Numeric setters store a value only when it differs from the current one by more than a
 * tolerance, and they and the plate-list version setter then call addChangeCode with the field
 * name and "Plate/Slide"; label setters store without recording a change. The optical calculations
 * read the immersion index of the current lens from the ScanManager singleton, so their result
 * depends on which lens is active at call time. An inner writer hands the plate to XmlWriter for
 * XML output.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.xml.IXmlDeviceWriter;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.icsconnector.managers.ScanManager;

import java.util.Map;
import java.util.Vector;

public class Plate extends Device
{
	/**
	 * Thickness of the plate bottom in micrometres; it is also what getSubstrateThickness_um
	 * reports.
	 */
	private double bottomThickness_um;
	private String bottomThicknessLabel;
	
	private String plateHeightLabel;
	private double plateHeight_mm;
	private String plateListLabel;
	/**
	 * The only string field here whose setter records a change code.
	 */
	private String plateListVersion;
	
	private String wellVolumeLabel;
	/**
	 * Compared with a tolerance of 0.1 microlitres in its setter, not 1e-3 like the other numbers.
	 */
	private double wellVolume_ul;
	
	/**
	 * Sets version "1.0" and every display label; this class's own numeric fields start at Java's
	 * default of 0.
	 */
	public Plate(AcquisitionProtocol parentProtocol)
	{
		super(parentProtocol);

		this.setVersion("1.0");
		this.setLabel("Name");
		this.setRowsLabel("Number of wells");
		
		this.setPlateHeightLabel("Plate height");
		this.setBottomThicknessLabel("Bottom thickness");
		
		this.setBottomHeightLabel("Bottom height");
		this.setBottomHeightVariabilityLabel("Bottom height variability");

		this.setWellVolumeLabel("Well volume");

		this.setWellParametersShapeLabel("Well shape");
		this.setWellParametersWidthLabel("Well width");
		this.setWellParametersHeightLabel("Well height");
		this.setWellSpacingLabel("Spacing");
		this.setTopLeftWellCenterOffsetLabel("Top-left well center");
	}
	
	/**
	 * Inherited fields are copied by the superclass constructor; own numbers are copied directly,
	 * and each non-null string is copied into a new String while null stays null.
	 */
	public Plate(Plate plate, AcquisitionProtocol parentProtocol)
	{
		super(plate, parentProtocol);

		this.plateHeight_mm 	= plate.plateHeight_mm;
		this.plateHeightLabel	= (plate.plateHeightLabel != null) ? new String(plate.plateHeightLabel) : null;

		this.bottomThickness_um = plate.bottomThickness_um;
		this.bottomThicknessLabel = (plate.bottomThicknessLabel != null) ? new String(plate.bottomThicknessLabel) : null;
		
		this.wellVolume_ul 		= plate.wellVolume_ul;
		this.wellVolumeLabel 	= (plate.wellVolumeLabel != null) ? new String(plate.wellVolumeLabel) : null;
		
		this.plateListVersion	= (plate.plateListVersion != null) ? new String(plate.plateListVersion) : null;
		this.plateListLabel		= (plate.plateListLabel != null) ? new String(plate.plateListLabel) : null;
	}
	
	@Override
	public String getDeviceTypeLabel()
	{
		return "Plate";
	}
	
	@Override
	public Map<String, ? extends Device> getDevicesOfSameType()
	{
		return PlateConfig.getPlates();
	}
	
	@Override
	public Vector<? extends Device> getDevicesOfSameType_Sorted() 
	{
		return PlateConfig.getSortedPlates();
	}
	
	@Override
	public Device copyObject(AcquisitionProtocol parentProtocol)
	{
		return new Plate(this, parentProtocol);
	}
	
	/**
	 * Whatever the starting object, the fields set below are overwritten from this plate.
	 */
	@Override
	public PlateTypeConfigInfo getPlateTypeConfigInfo(boolean allFields)
	{
		PlateTypeConfigInfo pi = (allFields)  ? BoxerConfigEngine.getSharedInstance().defaultPlate() : new PlateTypeConfigInfo();
		
		pi.setColumns(this.getColumns());
		pi.setRows(this.getRows());
		pi.setPlateName(this.getName());
		pi.setPlateShape(this.getWellParametersShape());
		pi.setPlateType("plate");
		// Labels are shown only up to 384 wells: 16 x 24 = 384 gives "true", 32 x 48 = 1536 gives
		// "false".
		pi.setShowLabelTagValue((this.getColumns() * this.getRows() > 384) ? (String.valueOf(false)) : (String.valueOf(true)));
		// Millimetres become micrometres by casting to float and then multiplying by 1000, so
		// 14.38 mm gives about 14380 within float precision.
		pi.setWellOriginX_um((float)this.getTopLeftWellCenterOffsetHorizontal_MM() * 1000);
		pi.setWellOriginY_um((float)this.getTopLeftWellCenterOffsetVertical_MM() * 1000);
		pi.setWellSizeX_um((float)this.getWellParametersWidth_MM() * 1000);
		pi.setWellSizeY_um((float)this.getWellParametersHeight_MM() * 1000);
		pi.setWellSpacingX_um((float)this.getWellSpacingHorizontal_MM() * 1000);
		pi.setWellSpacingY_um((float)this.getWellSpacingVertical_MM() * 1000);
		
		return pi;
	}
	
	/**
	 * Requires the exact same class, so an instance of a subclass never equals a Plate. Doubles
	 * are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ. Labels,
	 * plateListLabel and plateListVersion take no part, and super.equals is checked last.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Plate other = (Plate) obj;
		if (Double.doubleToLongBits(bottomHeight_um) != Double.doubleToLongBits(other.bottomHeight_um))
			return false;
		if (Double.doubleToLongBits(bottomHeightVariability_um) != Double.doubleToLongBits(other.bottomHeightVariability_um))
			return false;
		if (substrateMaterial == null)
		{
			if (other.substrateMaterial != null)
				return false;
		}
		else if (!substrateMaterial.equals(other.substrateMaterial))
			return false;
		if (Double.doubleToLongBits(bottomThickness_um) != Double.doubleToLongBits(other.bottomThickness_um))
			return false;
		if (columns != other.columns)
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (Double.doubleToLongBits(plateHeight_mm) != Double.doubleToLongBits(other.plateHeight_mm))
			return false;
		if (rows != other.rows)
			return false;
		if (Double.doubleToLongBits(topLeftWellCenterOffsetHorizontal_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetHorizontal_MM))
			return false;
		if (Double.doubleToLongBits(topLeftWellCenterOffsetVertical_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetVertical_MM))
			return false;
		if (wellParametersShape == null)
		{
			if (other.wellParametersShape != null)
				return false;
		}
		else if (!wellParametersShape.equals(other.wellParametersShape))
			return false;
		if (Double.doubleToLongBits(wellParametersWidth_MM) != Double.doubleToLongBits(other.wellParametersWidth_MM))
			return false;
		if (Double.doubleToLongBits(wellParametersHeight_MM) != Double.doubleToLongBits(other.wellParametersHeight_MM))
			return false;
		if (Double.doubleToLongBits(wellSpacingHorizontal_MM) != Double.doubleToLongBits(other.wellSpacingHorizontal_MM))
			return false;
		if (Double.doubleToLongBits(wellSpacingVertical_MM) != Double.doubleToLongBits(other.wellSpacingVertical_MM))
			return false;
		if (Double.doubleToLongBits(wellVolume_ul) != Double.doubleToLongBits(other.wellVolume_ul))
			return false;
		if (!super.equals(other))
			return false;
		return true;
	}

	/**
	 * Bottom height in micrometres plus the optical bottom thickness. With 14.0 mm, 170 um,
	 * immersion index 1.0 and refractive index 1.5: 14000 + 170 * 1.0 / 1.5 = 14113.33. A
	 * refractive index of 0 makes the division yield infinity or NaN.
	 */
	@Override
	public double calculateNominalFocus_um()
	{
		double immersionIndex = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex();
        return getBottomHeight_mm() * 1000 + (getBottomThickness_um() * immersionIndex / getRefractiveIndex());
	}

	/**
	 * Scales the physical thickness by immersion index over refractive index; with equal indices
	 * it returns the thickness unchanged.
	 */
	@Override
	public double getOpticalBottomThickness_um()
	{
		double immersionIndex = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex();
		return getBottomThickness_um() * immersionIndex / getRefractiveIndex();
	}

	@Override
	public double getSubstrateThickness_um()
	{
		return bottomThickness_um;
	}

	public double getBottomThickness_um()
	{
		return bottomThickness_um;
	}

	public String getBottomThicknessLabel()
	{
		return bottomThicknessLabel;
	}

	public String getPlateHeightLabel()
	{
		return plateHeightLabel;
	}

	public double getPlateHeight_mm()
	{
		return plateHeight_mm;
	}

	public String getPlateListLabel()
	{
		return plateListLabel;
	}

	public String getPlateListVersion()
	{
		return plateListVersion;
	}

	public String getWellVolumeLabel()
	{
		return wellVolumeLabel;
	}

	public double getWellVolume_ul()
	{
		return wellVolume_ul;
	}

	/**
	 * Uses a subset of the fields that equals compares (bottomHeightVariability_um and whatever
	 * super.equals checks are left out), so plates that are equal still hash alike. Each double is
	 * folded into an int by XORing its high and low 32 bits.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(bottomHeight_um);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((substrateMaterial == null) ? 0 : substrateMaterial.hashCode());
		temp = Double.doubleToLongBits(bottomThickness_um);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + columns;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		temp = Double.doubleToLongBits(plateHeight_mm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + rows;
		temp = Double.doubleToLongBits(topLeftWellCenterOffsetHorizontal_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(topLeftWellCenterOffsetVertical_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((wellParametersShape == null) ? 0 : wellParametersShape.hashCode());
		temp = Double.doubleToLongBits(wellParametersWidth_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(wellParametersHeight_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(wellSpacingHorizontal_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(wellSpacingVertical_MM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(wellVolume_ul);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Ignores changes of 1e-3 um or less: from 170.0, the value 170.0005 is dropped with no change
	 * code, while 170.01 is stored and recorded. NaN never passes the test, so it is never stored.
	 */
	public void setBottomThickness_um(double bottomThickness_um)
	{
		if (Math.abs(this.bottomThickness_um - bottomThickness_um) > 1e-3)
		{
			this.bottomThickness_um = bottomThickness_um;
			addChangeCode("bottomThickness_um", "Plate/Slide");
		}
	}

	/**
	 * The null-safe check stores a value only when it differs from the current one, null included;
	 * no change code is recorded.
	 */
	public void setBottomThicknessLabel(String bottomThicknessLabel)
	{
		if ((this.bottomThicknessLabel == null && null != bottomThicknessLabel) || (this.bottomThicknessLabel != null && !this.bottomThicknessLabel.equals(bottomThicknessLabel)))
		{
			this.bottomThicknessLabel = bottomThicknessLabel;
		}
	}

	public void setPlateHeightLabel(String plateHeightLabel)
	{
		if ((this.plateHeightLabel == null && null != plateHeightLabel) || (this.plateHeightLabel != null && !this.plateHeightLabel.equals(plateHeightLabel)))
		{
			this.plateHeightLabel = plateHeightLabel;
		}
	}

	public void setPlateHeight_mm(double plateHeight_mm)
	{
		if (Math.abs(this.plateHeight_mm - plateHeight_mm) > 1e-3)
		{
			this.plateHeight_mm = plateHeight_mm;
			addChangeCode("plateHeight_mm", "Plate/Slide");
		}
	}

	public void setPlateListLabel(String plateListLabel)
	{
		if ((this.plateListLabel == null && null != plateListLabel) || (this.plateListLabel != null && !this.plateListLabel.equals(plateListLabel)))
		{
			this.plateListLabel = plateListLabel;
		}
	}

	/**
	 * Uses the same null-safe difference test as the label setters, but also records a change.
	 */
	public void setPlateListVersion(String plateListVersion)
	{
		if ((this.plateListVersion == null && null != plateListVersion) || (this.plateListVersion != null && !this.plateListVersion.equals(plateListVersion)))
		{
			this.plateListVersion = plateListVersion;
			addChangeCode("plateListVersion", "Plate/Slide");
		}
	}

	public void setWellVolumeLabel(String wellVolumeLabel)
	{
		if ((this.wellVolumeLabel == null && null != wellVolumeLabel) || (this.wellVolumeLabel != null && !this.wellVolumeLabel.equals(wellVolumeLabel)))
		{
			this.wellVolumeLabel = wellVolumeLabel;
		}
	}

	/**
	 * From 100.0, a value of 100.05 is ignored, while 100.2 is stored and recorded.
	 */
	public void setWellVolume_ul(double wellVolume_ul)
	{
		if (Math.abs(this.wellVolume_ul - wellVolume_ul) > 1e-1)
		{
			this.wellVolume_ul = wellVolume_ul;
			addChangeCode("wellVolume_ul", "Plate/Slide");
		}
	}
	
	/**
	 * Returns a new writer on each call, bound to this plate.
	 */
	@Override
	public IXmlDeviceWriter getXmlDeviceWriter()
	{
		return new _XmlPlateWriter();
	}
	
	/**
	 * Non-static, so each writer refers to the Plate that created it through Plate.this.
	 */
	private class _XmlPlateWriter implements IXmlDeviceWriter 
	{
		@Override
		public void writeDeviceAsXml(XmlWriter xmlWriter, boolean writeFull)
		{
			// The writeFull flag is passed on unchanged to XmlWriter.
			xmlWriter.elementDevice_Plate(Plate.this, writeFull);
		}
	}

}
