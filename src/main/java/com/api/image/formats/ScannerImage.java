/*
 * Holds an in-memory image created at a given size, plus acquisition settings stored alongside it
 * through plain getters and setters. It cannot be decoded from a source or saved in a file format,
 * so its pixels are filled from outside through the base image. copy carries the settings over
 * only when the source is also a ScannerImage.
 */
package com.api.image.formats;

import com.api.image.FiveDImage;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.formats.codecs.IDecoder;

/**
 * An image taken by the instrument's camera, held in memory: the pixels of the snapshot and
 * the acquisition settings it was taken with (channel, field, Z and time indexes, exposure,
 * filters, stage position, laser power).
 */
public class ScannerImage extends FiveDImage
{
	/**
	 * Indexes recorded with the snapshot; they are independent of the image's own channel, Z and
	 * time counts.
	 */
	private int m_ChannelIndex;
	private int m_FieldIndex;
	private int m_TimePointIndex;
	private int m_ZSectionIndex;
	private float m_ExposureTime_sec;
	private String m_ExFilterName;
	private String m_EmFilterName;
	private float m_StagePositionX_cc;
	private float m_StagePositionY_cc;
	private float m_StagePositionZ_cc;
	private double m_LaserPower_frac;
	private int m_ImageType;
	private long m_MeasurementTime_ms;
	private String m_WellID;
	private int m_ApertureRows;
	private String m_UserDefineWavelengthName;
	private boolean m_CenterZ;
	private boolean m_Deconvolved;
	private boolean m_UserDefinedWavelength;

	/**
	 * An image of the given size, all frames zero.
	 *
	 * @param dataType pixel data type (4: unsigned 16 bit).
	 */
	public ScannerImage(int width, int height, int numZSections, int numChannels, int numTimePoints, int dataType) throws FailedToAllocateMemoryException
	{
		super();
		setImageWidth(width);
		setImageHeight(height);
		setNumZSections(numZSections);
		setNumChannels(numChannels);
		setNumTimePoints(numTimePoints);
		setDestinationDataType(dataType);
		// Marked as inverted along Y, unlike the TIFF, JPEG and composite images, which set it
		// false; CompositeImage flips rows when it copies from such an image.
		setImageInvertedAlongY(true);
		// Channels beyond MAX_CHANNELS are counted but not enabled.
		for (int c = 0; c < numChannels && c < MAX_CHANNELS; ++c) {
			setChannelEnabled(c, true);
			setDefaultChannelEnabled(c, true);
		}
		// Channel 0 is marked as the most recently enabled one from the start.
		setMostRecentlyEnabledChannel(0);
	}

	/** Scanner images are not read from or written to files. */
	@Override
	public FileFormat getFileFormat()
	{
		return null;
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType)
	{
		return false;
	}

	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException
	{
		// Always throws; isDecoderSupported answers false for every type, in keeping with this.
		throw new UnsupportedDecoderTypeException("Scanner images are filled by the scanner, not decoded");
	}

	/**
	 * Copies the attributes of img and, for a scanner image, its acquisition settings. The
	 * pixels are not copied.
	 */
	@Override
	public void copy(FiveDImage img)
	{
		// The base attributes are copied first; the settings below are copied only from another
		// ScannerImage, otherwise this image keeps its own.
		super.copy(img);

		if (img instanceof ScannerImage) {
			final ScannerImage si = (ScannerImage) img;
			m_ChannelIndex = si.m_ChannelIndex;
			m_FieldIndex = si.m_FieldIndex;
			m_TimePointIndex = si.m_TimePointIndex;
			m_ZSectionIndex = si.m_ZSectionIndex;
			m_ExposureTime_sec = si.m_ExposureTime_sec;
			// Strings are immutable, so sharing them between the two images is enough.
			m_ExFilterName = si.m_ExFilterName;
			m_EmFilterName = si.m_EmFilterName;
			m_StagePositionX_cc = si.m_StagePositionX_cc;
			m_StagePositionY_cc = si.m_StagePositionY_cc;
			m_StagePositionZ_cc = si.m_StagePositionZ_cc;
			m_LaserPower_frac = si.m_LaserPower_frac;
			m_ImageType = si.m_ImageType;
			m_MeasurementTime_ms = si.m_MeasurementTime_ms;
			m_WellID = si.m_WellID;
			m_ApertureRows = si.m_ApertureRows;
			m_UserDefineWavelengthName = si.m_UserDefineWavelengthName;
			m_CenterZ = si.m_CenterZ;
			m_Deconvolved = si.m_Deconvolved;
			m_UserDefinedWavelength = si.m_UserDefinedWavelength;
		}
	}

	public int getChannelIndex()
	{
		return m_ChannelIndex;
	}

	public void setChannelIndex(int value)
	{
		m_ChannelIndex = value;
	}

	public int getFieldIndex()
	{
		return m_FieldIndex;
	}

	public void setFieldIndex(int value)
	{
		m_FieldIndex = value;
	}

	public int getTimePointIndex()
	{
		return m_TimePointIndex;
	}

	public void setTimePointIndex(int value)
	{
		m_TimePointIndex = value;
	}

	public int getZSectionIndex()
	{
		return m_ZSectionIndex;
	}

	public void setZSectionIndex(int value)
	{
		m_ZSectionIndex = value;
	}

	public float getExposureTime_sec()
	{
		return m_ExposureTime_sec;
	}

	public void setExposureTime_sec(float value)
	{
		m_ExposureTime_sec = value;
	}

	public String getExFilterName()
	{
		return m_ExFilterName;
	}

	public void setExFilterName(String value)
	{
		m_ExFilterName = value;
	}

	public String getEmFilterName()
	{
		return m_EmFilterName;
	}

	public void setEmFilterName(String value)
	{
		m_EmFilterName = value;
	}

	public float getStagePositionX_cc()
	{
		return m_StagePositionX_cc;
	}

	public void setStagePositionX_cc(float value)
	{
		m_StagePositionX_cc = value;
	}

	public float getStagePositionY_cc()
	{
		return m_StagePositionY_cc;
	}

	public void setStagePositionY_cc(float value)
	{
		m_StagePositionY_cc = value;
	}

	public float getStagePositionZ_cc()
	{
		return m_StagePositionZ_cc;
	}

	public void setStagePositionZ_cc(float value)
	{
		m_StagePositionZ_cc = value;
	}

	public double getLaserPower_frac()
	{
		return m_LaserPower_frac;
	}

	public void setLaserPower_frac(double value)
	{
		m_LaserPower_frac = value;
	}

	public int getImageType()
	{
		return m_ImageType;
	}

	public void setImageType(int value)
	{
		m_ImageType = value;
	}

	public long getMeasurementTime_ms()
	{
		return m_MeasurementTime_ms;
	}

	public void setMeasurementTime_ms(long value)
	{
		m_MeasurementTime_ms = value;
	}

	public String getWellID()
	{
		return m_WellID;
	}

	public void setWellID(String value)
	{
		m_WellID = value;
	}

	public int getApertureRows()
	{
		return m_ApertureRows;
	}

	public void setApertureRows(int value)
	{
		m_ApertureRows = value;
	}

	public String getUserDefineWavelengthName()
	{
		return m_UserDefineWavelengthName;
	}

	public boolean isCenterZ()
	{
		return m_CenterZ;
	}

	public void setIsCenterZ(boolean centerZ)
	{
		m_CenterZ = centerZ;
	}

	public void setDeconvolved(boolean deconvolved)
	{
		m_Deconvolved = deconvolved;
	}

	public boolean isUserDefinedWavelength()
	{
		return m_UserDefinedWavelength;
	}
}
