/*
 * Draws a two-tone etched line, a shadow line beside a highlight line, centred across a thin
 * strip. The constructor fixes the strip's thickness and lets layouts stretch it only along its
 * length; paintComponent then takes the colours from the look and feel each time it paints.
 */
package com.api.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A thin line that separates groups of components, drawn across the middle of its space:
 * upright for SwingConstants.VERTICAL, level otherwise.
 */
public class LineSeparator extends JComponent
{
	private static final long serialVersionUID = 1L;

	private static final int THICKNESS = 6;

	private final int m_Orientation;

	public LineSeparator(int orientation)
	{
		m_Orientation = orientation;
		// Vertical means THICKNESS wide and 1 high; the length comes from the layout, which the
		// maximum size lets grow without bound along one axis only.
		Dimension d = (orientation == SwingConstants.VERTICAL) ? new Dimension(THICKNESS, 1) : new Dimension(1, THICKNESS);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize((orientation == SwingConstants.VERTICAL) ? new Dimension(THICKNESS, Integer.MAX_VALUE)
			: new Dimension(Integer.MAX_VALUE, THICKNESS));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Look and feels without these keys give null, so gray and white are used in their place.
		Color shadow = UIManager.getColor("Separator.foreground");
		Color highlight = UIManager.getColor("Separator.background");
		int w = getWidth();
		int h = getHeight();
		if (m_Orientation == SwingConstants.VERTICAL)
		{
			int x = w / 2;
			g.setColor(shadow != null ? shadow : Color.gray);
			// The line keeps 2 pixels clear at the start and 3 at the end: at a height of 100 it
			// runs from y 2 to 97.
			g.drawLine(x, 2, x, h - 3);
			g.setColor(highlight != null ? highlight : Color.white);
			g.drawLine(x + 1, 2, x + 1, h - 3);
		}
		else
		{
			int y = h / 2;
			g.setColor(shadow != null ? shadow : Color.gray);
			g.drawLine(2, y, w - 3, y);
			g.setColor(highlight != null ? highlight : Color.white);
			g.drawLine(2, y + 1, w - 3, y + 1);
		}
	}
}
