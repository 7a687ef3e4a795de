/*
 * Paints a small ARGB image in three layers: the optional background fill, then the base icon,
 * then a solid bar of the chosen colour. The image is rebuilt on every colour change, and callers
 * take the result as an ImageIcon.
 */
package com.api.applications.boxer.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * A tool bar icon that shows a colour: the base icon over the background with a bar of the
 * colour along its bottom edge.
 */
public class ColorLineIcon
{
	/** Height of the colour bar in pixels. */
	private static final int BAR_HEIGHT = 4;
	private static final int DEFAULT_SIZE = 16;

	private final ImageIcon m_BaseIcon;
	private final Color m_Background;
	private Color m_Color;
	private ImageIcon m_ImageIcon;

	/**
	 * @param baseIcon the icon drawn above the bar; without one, a 16 by 16 icon shows only the bar
	 * @param color the colour of the bar
	 * @param background the colour behind the icon
	 */
	public ColorLineIcon(ImageIcon baseIcon, Color color, Color background)
	{
		m_BaseIcon = baseIcon;
		m_Background = background;
		setColor(color);
	}

	/**
	 * Draws the icon again with the new colour.
	 */
	public void setColor(Color color)
	{
		m_Color = color;
		// The base icon sets the size; a missing icon or one reporting a non-positive size gives
		// 16 by 16.
		int width = (m_BaseIcon != null && m_BaseIcon.getIconWidth() > 0) ? m_BaseIcon.getIconWidth() : DEFAULT_SIZE;
		int height = (m_BaseIcon != null && m_BaseIcon.getIconHeight() > 0) ? m_BaseIcon.getIconHeight() : DEFAULT_SIZE;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (m_Background != null)
		{
			g.setColor(m_Background);
			g.fillRect(0, 0, width, height);
		}
		// The base image is drawn at its own size from the top left corner, so the bar drawn
		// afterwards covers its bottom rows.
		if (m_BaseIcon != null && m_BaseIcon.getImage() != null)
			g.drawImage(m_BaseIcon.getImage(), 0, 0, null);
		if (m_Color != null)
		{
			g.setColor(m_Color);
			// For a 16 pixel high icon the bar fills rows 12 to 15 across the full width.
			g.fillRect(0, height - BAR_HEIGHT, width, BAR_HEIGHT);
		}
		g.dispose();
		// Each call makes a new ImageIcon, so a holder of the previous one has to call
		// getImageIcon again to see the change.
		m_ImageIcon = new ImageIcon(image);
	}

	public ImageIcon getImageIcon()
	{
		return m_ImageIcon;
	}
}
