/*
 * Holds a crop rectangle for a cropping processor, with -1 in any corner meaning the crop is off.
 * setCroppingPoints orders the corners, and isConfiguredForProcessing turns the crop on only when
 * all four are set.
 */
package com.api.image.processing.dataprocessors;

/**
 * The corners of a crop, inclusive, in pixels of the source image. -1 means no crop.
 */
public class CroppingProcessingAttributes extends DataProcessingAttributes
{
	private int m_CropX1 = -1;
	private int m_CropY1 = -1;
	private int m_CropX2 = -1;
	private int m_CropY2 = -1;

	@Override
	public void clear()
	{
		m_CropX1 = -1;
		m_CropY1 = -1;
		m_CropX2 = -1;
		m_CropY2 = -1;
	}

	/** Stores the corners with x1 and y1 as the smaller ones. */
	public void setCroppingPoints(int x1, int y1, int x2, int y2)
	{
		// Corners may come in any order: (10, 5, 3, 20) is stored as x 3..10 and y 5..20.
		m_CropX1 = Math.min(x1, x2);
		m_CropX2 = Math.max(x1, x2);
		m_CropY1 = Math.min(y1, y2);
		m_CropY2 = Math.max(y1, y2);
	}

	/** True when every corner is set and none is negative. */
	@Override
	public boolean isConfiguredForProcessing()
	{
		return m_CropX1 >= 0 && m_CropY1 >= 0 && m_CropX2 >= 0 && m_CropY2 >= 0;
	}

	public int getCropX1()
	{
		return m_CropX1;
	}

	public int getCropY1()
	{
		return m_CropY1;
	}

	public int getCropX2()
	{
		return m_CropX2;
	}

	public int getCropY2()
	{
		return m_CropY2;
	}
}
