/*
 * Holds one field of a well: where it sits on the plate, where it sits in the well's field grid,
 * the id of its image and a thumbnail of that image. The thumbnail writer stores the image with
 * setThumbnailImage and the raw range it stretched with setThumbnailRawRange. toThumbnailLevel
 * maps raw intensities onto the same 0..255 levels, so display limits given in raw units can be
 * passed to getScaledThumbnail. WellInfo.clone copies only the geometry and the indices, never the
 * id, the thumbnail or its raw range.
 */
package com.api.icsconnector.data;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * One field (camera panel) of a well: its centre and size on the plate (um), its place in the well,
 * and the thumbnail of its image with the id of that image.
 */
public class CCDPanelInfo
{
	private double m_PanelCenterPositionX = 0;
	private double m_PanelCenterPositionY = 0;
	private double m_CCDPanelWidth = 0;
	private double m_CCDPanelHeight = 0;
	private int m_RowIndexInWell = 0;
	private int m_ColIndexInWell = 0;
	private int m_FieldIndex = 0;
	/**
	 * Stays null until setGuid is called.
	 */
	private String m_Guid = null;
	/**
	 * Null until set, and getScaledThumbnail then returns null.
	 */
	private BufferedImage m_ThumbnailImage = null;
	/**
	 * While this equals m_ThumbnailRawMax (both are 0 at first), toThumbnailLevel returns its
	 * input unchanged.
	 */
	private double m_ThumbnailRawMin = 0;
	private double m_ThumbnailRawMax = 0;

	public CCDPanelInfo()
	{
	}

	public double getPanelCenterPositionX()
	{
		return m_PanelCenterPositionX;
	}

	public void setPanelCenterPositionX(double x)
	{
		m_PanelCenterPositionX = x;
	}

	public double getPanelCenterPositionY()
	{
		return m_PanelCenterPositionY;
	}

	public void setPanelCenterPositionY(double y)
	{
		m_PanelCenterPositionY = y;
	}

	public double getCCDPanelWidth()
	{
		return m_CCDPanelWidth;
	}

	public void setCCDPanelWidth(double width)
	{
		m_CCDPanelWidth = width;
	}

	public double getCCDPanelHeight()
	{
		return m_CCDPanelHeight;
	}

	public void setCCDPanelHeight(double height)
	{
		m_CCDPanelHeight = height;
	}

	public int getRowIndexInWell()
	{
		return m_RowIndexInWell;
	}

	public void setRowIndexInWell(int row)
	{
		m_RowIndexInWell = row;
	}

	public int getColIndexInWell()
	{
		return m_ColIndexInWell;
	}

	public void setColIndexInWell(int col)
	{
		m_ColIndexInWell = col;
	}

	public int getFieldIndex()
	{
		return m_FieldIndex;
	}

	public void setFieldIndex(int fieldIndex)
	{
		m_FieldIndex = fieldIndex;
	}

	public String getGuid()
	{
		return m_Guid;
	}

	public void setGuid(String guid)
	{
		m_Guid = guid;
	}

	public void setThumbnailImage(BufferedImage image)
	{
		m_ThumbnailImage = image;
	}

	/**
	 * The raw intensities the thumbnail writer spread over the levels 0..255 of this panel's
	 * thumbnail.
	 */
	public void setThumbnailRawRange(double min, double max)
	{
		m_ThumbnailRawMin = min;
		m_ThumbnailRawMax = max;
	}

	/**
	 * The thumbnail level that stands for the raw intensity; the value itself while the raw range
	 * of the thumbnail is not known.
	 */
	public double toThumbnailLevel(double rawIntensity)
	{
		// For a raw range 100..1100, a raw 600 gives (600 - 100) * 255 / 1000 = 127.5. Raw values
		// outside the range give levels below 0 or above 255, which are not clamped here.
		return m_ThumbnailRawMax > m_ThumbnailRawMin
				? (rawIntensity - m_ThumbnailRawMin) * 255 / (m_ThumbnailRawMax - m_ThumbnailRawMin) : rawIntensity;
	}

	/**
	 * The panel on the plate: centred on the panel centre, of the panel's size.
	 */
	public Rectangle2D getPanelBounds()
	{
		// A centre x of 1000 and a width of 400 give a left edge of 800, and likewise for y.
		return new Rectangle2D.Double(m_PanelCenterPositionX - m_CCDPanelWidth / 2, m_PanelCenterPositionY - m_CCDPanelHeight / 2,
				m_CCDPanelWidth, m_CCDPanelHeight);
	}

	/**
	 * The thumbnail with its levels from min to max spread over 0..255 and shown through the
	 * colour model (grey when it is not an indexed one); null without a thumbnail.
	 */
	public BufferedImage getScaledThumbnail(ColorModel cm, double min, double max)
	{
		BufferedImage thumbnail = m_ThumbnailImage;
		if (thumbnail == null)
		{
			return null;
		}
		int w = thumbnail.getWidth();
		int h = thumbnail.getHeight();
		// The output always has byte samples, whatever the thumbnail's sample type.
		BufferedImage out = cm instanceof IndexColorModel ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) cm)
				: new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Raster in = thumbnail.getRaster();
		WritableRaster raster = out.getRaster();
		// The floor of 1 keeps max <= min from dividing by zero or flipping the scale; with min
		// 100 and max 100 a level of 101 maps to 255.
		double range = Math.max(1, max - min);
		int[] row = new int[w];
		for (int y = 0; y < h; y++)
		{
			// Reads only band 0, one row at a time, into the reused buffer.
			in.getSamples(0, y, w, 1, 0, row);
			for (int x = 0; x < w; x++)
			{
				// With min 100 and max 355, a level of 200 gives round(100 * 255 / 255) = 100 and
				// a level of 50 gives a negative value that is clamped to 0.
				row[x] = (int) Math.max(0, Math.min(255, Math.round((row[x] - min) * 255.0 / range)));
			}
			raster.setSamples(0, y, w, 1, 0, row);
		}
		return out;
	}

	public void showInfo()
	{
		// Prints to standard output, not to the log.
		System.out.println("Panel " + m_FieldIndex + ": centre (" + m_PanelCenterPositionX + ", " + m_PanelCenterPositionY + "), size "
				+ m_CCDPanelWidth + " x " + m_CCDPanelHeight + ", row " + m_RowIndexInWell + ", column " + m_ColIndexInWell);
	}
}
