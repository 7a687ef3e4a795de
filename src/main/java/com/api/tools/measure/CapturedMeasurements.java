/*
 * Keeps one capture as an unchanging record: a label, the image's file name, a method code and a
 * copy of the measured values.
 */
package com.api.tools.measure;

/**
 * A labelled snapshot of the line distances measured on an image, for export.
 */
public class CapturedMeasurements
{
	private final String m_Label;
	private final String m_ImageFilename;
	private final int m_MeasurementMethod;
	private final float[] m_DataValues;

	public CapturedMeasurements(String label, String imageFilename, int measurementMethod, float[] dataValues)
	{
		m_Label = label;
		m_ImageFilename = imageFilename;
		m_MeasurementMethod = measurementMethod;
		// The array is copied here and again on each get, so neither the caller's array nor an
		// edited returned array changes the record; a null array throws NullPointerException.
		m_DataValues = dataValues.clone();
	}

	public String getLabel()
	{
		return m_Label;
	}

	public String getImageFilename()
	{
		return m_ImageFilename;
	}

	public int getMeasurementMethod()
	{
		return m_MeasurementMethod;
	}

	public float[] getDataValues()
	{
		return m_DataValues.clone();
	}
}
