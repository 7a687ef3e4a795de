/*
 * Renders an ARGB picture 300 pixels wide whose height follows the slide's width-to-height ratio:
 * a rounded outline, then a filled disc for each WellInfo at its nominal centre. Micrometre
 * coordinates are multiplied by one scale, with no offset, so well centres are measured from the
 * image's top-left corner. Every call draws a new image; nothing is cached.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICSlide;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Draws a small picture of the plate (or slide holder): its outline in proportion to its size and
 * each well of the list at its nominal centre.
 */
public class PlateViewerUtil
{
	/** Width of the picture in pixels; the height follows the plate's proportions. */
	static final int IMAGE_WIDTH = 300;

	private final ICSlide m_Slide;
	private final Vector<?> m_WellInfoList;

	public PlateViewerUtil(ICSlide slide, Vector<?> wellInfoList)
	{
		m_Slide = slide;
		m_WellInfoList = wellInfoList;
	}

	public BufferedImage createPlateViewerBufferedImage()
	{
		// A null slide, or a width or height of 0 or less, falls back to the default proportions
		// below.
		double width_um = m_Slide == null ? 0 : m_Slide.getSlideWidth_um();
		double height_um = m_Slide == null ? 0 : m_Slide.getSlideHeight_um();
		if (width_um <= 0 || height_um <= 0)
		{
			// an unknown plate is drawn with the proportions of a standard plate
			width_um = 127760;
			height_um = 85480;
		}
		// For example, 127760 µm across 300 pixels gives about 0.00235 pixels per µm, and a height
		// of 85480 µm rounds to 201 pixels.
		double scale = IMAGE_WIDTH / width_um;
		// The image is at least 1 pixel high.
		int imageHeight = Math.max(1, (int) Math.round(height_um * scale));
		BufferedImage image = new BufferedImage(IMAGE_WIDTH, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(230, 230, 230));
		// The half-pixel offset and the size reduced by 1 keep the 1-pixel stroke inside the
		// image; the corner arcs are 10 pixels.
		RoundRectangle2D outline = new RoundRectangle2D.Double(0.5, 0.5, IMAGE_WIDTH - 1, imageHeight - 1, 10, 10);
		g.fill(outline);
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(1f));
		g.draw(outline);
		if (m_WellInfoList != null)
		{
			g.setColor(new Color(70, 110, 200));
			// The list must hold only WellInfo objects, or the cast throws ClassCastException.
			for (Object o : m_WellInfoList)
			{
				WellInfo well = (WellInfo) o;
				// The disc is 80% of the smaller spacing and at least 2 pixels; a 9000 µm spacing
				// at 0.00235 gives about 16.9 pixels.
				double diameter = Math.max(2.0, 0.8 * Math.min(well.getWellSpacingX_um(), well.getWellSpacingY_um()) * scale);
				double x = well.getNominalCenterPositionX_um() * scale;
				double y = well.getNominalCenterPositionY_um() * scale;
				g.fill(new Ellipse2D.Double(x - diameter / 2, y - diameter / 2, diameter, diameter));
			}
		}
		// The graphics context is released; the finished image goes to the caller.
		g.dispose();
		return image;
	}
}
