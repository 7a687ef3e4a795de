/*
 * Paints a fixed 12-pixel channel swatch as a Swing Icon. It fills each half from its optional
 * colour, then draws a dark grey outline over both halves.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small square icon of a channel: its left half in the colour of the excitation filter, its
 * right half in the colour of the emission filter. A half without a colour is left empty inside
 * the outline.
 */
public class ChannelFilterIcon
	implements Icon
{
	private static final int SIZE = 12;

	private final Color m_ExColor;
	private final Color m_EmColor;

	public ChannelFilterIcon(Color exColor, Color emColor)
	{
		m_ExColor = exColor;
		m_EmColor = emColor;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Color old = g.getColor();
		// With SIZE 12, half is 6, so excitation fills columns x to x+5 and emission fills x+6 to
		// x+11. Using SIZE - half would still cover an odd size completely.
		int half = SIZE / 2;
		if (m_ExColor != null) {
			g.setColor(m_ExColor);
			g.fillRect(x, y, half, SIZE);
		}
		if (m_EmColor != null) {
			g.setColor(m_EmColor);
			g.fillRect(x + half, y, SIZE - half, SIZE);
		}
		g.setColor(Color.DARK_GRAY);
		// drawRect spans width+1 pixels, so SIZE - 1 keeps the outline inside the 12x12 icon
		// bounds.
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
		// Restores the caller's colour, because the Graphics object is shared with the rest of the
		// paint.
		g.setColor(old);
	}

	@Override
	public int getIconWidth()
	{
		return SIZE;
	}

	@Override
	public int getIconHeight()
	{
		return SIZE;
	}
}
