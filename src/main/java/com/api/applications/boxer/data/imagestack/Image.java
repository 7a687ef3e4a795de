/*
 * Mutable record of one image. _XdceContentHandler fills it from an Image element and its
 * children, and XmlWriter.writeImage writes it back. The reader converts millisecond values to
 * seconds and percentages to fractions, so the fields hold seconds, micrometres and fractions.
 * Image overrides neither equals nor hashCode, so the LinkedHashSet of an Images element holds
 * images by identity: two images with equal fields are both kept.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.HashMap;
import java.util.UUID;

/**
 * One image of an image stack as its XDCE file describes it: the TIFF file, its GUID, where it
 * was taken (well, field, offset from the well centre, plate and focus position), its indices
 * (field, wavelength, time point, Z), how it was taken (filters, exposure, confocal settings,
 * flat field correction), its intensity statistics and cell count, and the auto focus meta data.
 */
public class Image
{
	/**
	 * The reader replaces this default with the element's version attribute, which is null when
	 * the attribute is absent.
	 */
	private String m_Version = "1.0";
	private String m_Filename;
	private String m_Path;
	/**
	 * This stays null when the Image element has no GUID. Such an image can never receive auto
	 * focus meta data, because that data is matched by GUID.
	 */
	private UUID m_GUID;
	/**
	 * Seconds. The reader divides acquisition_time_ms by 1000, so 2500 becomes 2.5.
	 */
	private double m_AcquisitionTime_sec;
	private double m_Timestamp_sec;
	/**
	 * The reader rounds cell_count to the nearest integer, so 12.6 becomes 13.
	 */
	private int m_CellCount;
	private String m_WellLabel;
	private int m_WellRowNum;
	private int m_WellColNum;
	/**
	 * Micrometres, as read from the x and y attributes of OffsetFromWellCenter.
	 */
	private double m_OffsetFromWellCenterX_um;
	private double m_OffsetFromWellCenterY_um;
	private double m_MinInten;
	private double m_MaxInten;
	private double m_MeanInten;
	private double m_SBR;
	private double m_FocusPosition_cc_um;
	private double m_PlatePositionX_cc_um;
	private double m_PlatePositionY_cc_um;
	/**
	 * This stays null when the Image element has no ConfocalSettings child.
	 */
	private ConfocalSettings m_ConfocalSettings;
	/**
	 * Seconds. The reader divides the Exposure time in milliseconds by 1000, so 250 becomes 0.25.
	 */
	private double m_Exposure_sec;
	private int m_FieldIndex;
	private int m_WaveIndex;
	private int m_TimeIndex;
	private int m_ZIndex;
	private String m_ExFilterName;
	private String m_EmFilterName;
	private String m_AcquisitionSessionType;
	/**
	 * This stays null until an FFC child element is read. Additive and Shading only fill an
	 * existing FFC.
	 */
	private FFC m_FFC;
	/**
	 * This stays null until an AutoFocusResult with this image's GUID is read. The map holds that
	 * element's other attributes, keyed by their names.
	 */
	private HashMap<String, String> m_MetaInfoMap;

	/**
	 * Numeric fields start at zero and object fields at null, except the version.
	 */
	public Image()
	{
	}

	public String getVersion()
	{
		return m_Version;
	}

	public void setVersion(String version)
	{
		m_Version = version;
	}

	/**
	 * The TIFF file's name, in the image stack's images folder.
	 */
	public String getFilename()
	{
		return m_Filename;
	}

	public void setFilename(String filename)
	{
		m_Filename = filename;
	}

	/**
	 * The full path of the TIFF file, once it has been looked up.
	 */
	public String getPath()
	{
		return m_Path;
	}

	/**
	 * The XDCE reader never sets this. It is left to code that resolves the file in the images
	 * folder.
	 */
	public void setPath(String path)
	{
		m_Path = path;
	}

	public UUID getGUID()
	{
		return m_GUID;
	}

	public void setGUID(UUID guid)
	{
		m_GUID = guid;
	}

	public double getAcquisitionTime_sec()
	{
		return m_AcquisitionTime_sec;
	}

	public void setAcquisitionTime_sec(double acquisitionTime_sec)
	{
		m_AcquisitionTime_sec = acquisitionTime_sec;
	}

	public double getTimestamp_sec()
	{
		return m_Timestamp_sec;
	}

	public void setTimestamp_sec(double timestamp_sec)
	{
		m_Timestamp_sec = timestamp_sec;
	}

	public int getCell_count()
	{
		return m_CellCount;
	}

	public void setCell_count(int cellCount)
	{
		m_CellCount = cellCount;
	}

	/**
	 * The well's label, row letters and 1-based column joined by " - ", for example "B - 3".
	 */
	public String getWellLabel()
	{
		return m_WellLabel;
	}

	public void setWellLabel(String wellLabel)
	{
		m_WellLabel = wellLabel;
	}

	/**
	 * The well's row, 1-based.
	 */
	public int getWellRowNum()
	{
		return m_WellRowNum;
	}

	public void setWellRowNum(int wellRowNum)
	{
		m_WellRowNum = wellRowNum;
	}

	/**
	 * The well's column, 1-based.
	 */
	public int getWellColNum()
	{
		return m_WellColNum;
	}

	public void setWellColNum(int wellColNum)
	{
		m_WellColNum = wellColNum;
	}

	public double getOffsetFromWellCenterX_um()
	{
		return m_OffsetFromWellCenterX_um;
	}

	public void setOffsetFromWellCenterX_um(double offset)
	{
		m_OffsetFromWellCenterX_um = offset;
	}

	public double getOffsetFromWellCenterY_um()
	{
		return m_OffsetFromWellCenterY_um;
	}

	public void setOffsetFromWellCenterY_um(double offset)
	{
		m_OffsetFromWellCenterY_um = offset;
	}

	public double getMinInten()
	{
		return m_MinInten;
	}

	public void setMinInten(double minInten)
	{
		m_MinInten = minInten;
	}

	public double getMaxInten()
	{
		return m_MaxInten;
	}

	public void setMaxInten(double maxInten)
	{
		m_MaxInten = maxInten;
	}

	public double getMeanInten()
	{
		return m_MeanInten;
	}

	public void setMeanInten(double meanInten)
	{
		m_MeanInten = meanInten;
	}

	/**
	 * The signal to background ratio.
	 */
	public double getSBR()
	{
		return m_SBR;
	}

	public void setSBR(double sbr)
	{
		m_SBR = sbr;
	}

	public double getFocusPosition_cc_um()
	{
		return m_FocusPosition_cc_um;
	}

	public void setFocusPosition_cc_um(double focusPosition)
	{
		m_FocusPosition_cc_um = focusPosition;
	}

	public double getPlatePosition_X_cc_um()
	{
		return m_PlatePositionX_cc_um;
	}

	public double getPlatePosition_Y_cc_um()
	{
		return m_PlatePositionY_cc_um;
	}

	/**
	 * X and Y are always set together, and the reader takes both from one PlatePosition_um
	 * element.
	 */
	public void setPlatePosition_cc_um(double x, double y)
	{
		m_PlatePositionX_cc_um = x;
		m_PlatePositionY_cc_um = y;
	}

	public ConfocalSettings getConfocalSettings()
	{
		return m_ConfocalSettings;
	}

	public void setConfocalSettings(ConfocalSettings confocalSettings)
	{
		m_ConfocalSettings = confocalSettings;
	}

	public double getExposure_sec()
	{
		return m_Exposure_sec;
	}

	public void setExposure_sec(double exposure_sec)
	{
		m_Exposure_sec = exposure_sec;
	}

	/**
	 * The reader rounds each index of the Identifier element, and a missing attribute gives 0.
	 */
	public int getFieldIndex()
	{
		return m_FieldIndex;
	}

	public void setFieldIndex(int fieldIndex)
	{
		m_FieldIndex = fieldIndex;
	}

	/**
	 * ImageComparator orders by this index first.
	 */
	public int getWaveIndex()
	{
		return m_WaveIndex;
	}

	public void setWaveIndex(int waveIndex)
	{
		m_WaveIndex = waveIndex;
	}

	public int getTimeIndex()
	{
		return m_TimeIndex;
	}

	public void setTimeIndex(int timeIndex)
	{
		m_TimeIndex = timeIndex;
	}

	/**
	 * ImageComparator orders by this index second, among images with the same wavelength index.
	 */
	public int getZIndex()
	{
		return m_ZIndex;
	}

	public void setZIndex(int zIndex)
	{
		m_ZIndex = zIndex;
	}

	public String getExFilterName()
	{
		return m_ExFilterName;
	}

	public void setExFilterName(String exFilterName)
	{
		m_ExFilterName = exFilterName;
	}

	public String getEmFilterName()
	{
		return m_EmFilterName;
	}

	public void setEmFilterName(String emFilterName)
	{
		m_EmFilterName = emFilterName;
	}

	/**
	 * How the image was taken, for example "ACQUISITION".
	 */
	public String getAcquisitionSessionType()
	{
		return m_AcquisitionSessionType;
	}

	public void setAcquisitionSessionType(String type)
	{
		m_AcquisitionSessionType = type;
	}

	public FFC getFFC()
	{
		return m_FFC;
	}

	public void setFFC(FFC ffc)
	{
		m_FFC = ffc;
	}

	/**
	 * The auto focus meta data of the image, by key.
	 */
	public HashMap<String, String> getMetaInfoMap()
	{
		return m_MetaInfoMap;
	}

	public void setMetaInfoMap(HashMap<String, String> metaInfoMap)
	{
		m_MetaInfoMap = metaInfoMap;
	}
}
