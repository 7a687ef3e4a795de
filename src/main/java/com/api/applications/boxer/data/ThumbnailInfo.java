/*
 * A mutable record of one panel's thumbnail and placement, filled in through setters. Its static
 * method builds the 8-bit palette used to show such thumbnails.
 */
package com.api.applications.boxer.data;

import com.api.tools.color.ColorMapModel;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * A thumbnail of one camera panel acquired during a scan, with where the panel lies on the plate
 * (its centre and size in micrometres) and the well it belongs to.
 */
public class ThumbnailInfo
{
	private BufferedImage m_Thumbnail;
	private double m_PositionX;
	private double m_PositionY;
	private double m_PositionZ;
	private double m_PanelWidth;
	private double m_PanelHeight;
	private String m_WellId;
	private int m_Row;
	private int m_Column;

	public ThumbnailInfo()
	{
	}

	/**
	 * The colour model that shows 8-bit thumbnails (their 0..255 spread from displayMin to
	 * displayMax) in the colour map's colours; grey levels without a colour map.
	 */
	public static ColorModel getColorModel(ColorMapModel colorMap, double displayMin, double displayMax)
	{
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		// A null colour map gives the grey ramp.
		int[] colors = (colorMap != null) ? colorMap.getColorMap() : null;
		for (int i = 0; i < 256; i++)
		{
			// The colour map is used only when it has at least 256 entries. A shorter one falls
			// back to grey for every index.
			if (colors != null && colors.length >= 256)
			{
				r[i] = (byte) ColorMapModel.getRedAtIndex(i, colors);
				g[i] = (byte) ColorMapModel.getGreenAtIndex(i, colors);
				b[i] = (byte) ColorMapModel.getBlueAtIndex(i, colors);
			}
			else
			{
				// Index i maps to grey (i, i, i); for example 128 maps to (128, 128, 128). The
				// byte cast makes values above 127 negative, but IndexColorModel reads the bytes
				// as unsigned.
				r[i] = g[i] = b[i] = (byte) i;
			}
		}
		// An 8-bit palette of 256 entries, one for each grey level of a thumbnail.
		return new IndexColorModel(8, 256, r, g, b);
	}

	public BufferedImage getThumbnail()
	{
		return m_Thumbnail;
	}

	public void setThumbnail(BufferedImage thumbnail)
	{
		m_Thumbnail = thumbnail;
	}

	public double getPositionX()
	{
		return m_PositionX;
	}

	public void setPositionX(double positionX)
	{
		m_PositionX = positionX;
	}

	public double getPositionY()
	{
		return m_PositionY;
	}

	public void setPositionY(double positionY)
	{
		m_PositionY = positionY;
	}

	public void setPositionZ(double positionZ)
	{
		m_PositionZ = positionZ;
	}

	public double getPanelWidth()
	{
		return m_PanelWidth;
	}

	public void setPanelWidth(double panelWidth)
	{
		m_PanelWidth = panelWidth;
	}

	public double getPanelHeight()
	{
		return m_PanelHeight;
	}

	public void setPanelHeight(double panelHeight)
	{
		m_PanelHeight = panelHeight;
	}

	public void setWellId(String wellId)
	{
		m_WellId = wellId;
	}

	public void setRow(int row)
	{
		m_Row = row;
	}

	public void setColumn(int column)
	{
		m_Column = column;
	}
}
