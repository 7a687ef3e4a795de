/*
 * A BoxerBalloonTipStyle that draws a rounded body and a ten-pixel-wide triangular pointer as one
 * shape. getInsets reserves room for the corner arcs plus padding, and paint joins the triangle to
 * the rounded rectangle before filling and outlining them.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * A balloon with rounded corners, filled and outlined in the given colours.
 */
public class BoxerBalloonTipRoundedStyle
	extends BoxerBalloonTipStyle
{
	private final int m_ArcWidth;
	private final int m_ArcHeight;
	private final int m_Padding;
	private final Color m_FillColor;
	private final Color m_BorderColor;

	/**
	 * @param arcWidth width of the corner arcs
	 * @param arcHeight height of the corner arcs
	 * @param padding room between the outline and the contents, beside the corner arcs
	 * @param fillColor colour of the inside
	 * @param borderColor colour of the outline
	 */
	public BoxerBalloonTipRoundedStyle(int arcWidth, int arcHeight, int padding, Color fillColor, Color borderColor)
	{
		m_ArcWidth = arcWidth;
		m_ArcHeight = arcHeight;
		m_Padding = padding;
		m_FillColor = fillColor;
		m_BorderColor = borderColor;
	}

	@Override
	public Insets getInsets()
	{
		// Half an arc plus the padding keeps the contents clear of the corners: arc 10 with
		// padding 4 gives insets of 9.
		int v = m_ArcHeight / 2 + m_Padding;
		int h = m_ArcWidth / 2 + m_Padding;
		return new Insets(v, h, v, h);
	}

	@Override
	public void paint(Graphics2D g, Rectangle body, int tipX, int tipY)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One pixel is taken off the width and height so the outline's right and bottom edges fall
		// inside the body.
		Area shape = new Area(new RoundRectangle2D.Double(body.x, body.y, body.width - 1, body.height - 1,
			m_ArcWidth, m_ArcHeight));
		// The pointer's base lies on the body's edge nearest the tip, beside the corner arc.
		int baseLeft = Math.max(body.x + m_ArcWidth / 2, Math.min(tipX, body.x + body.width - m_ArcWidth / 2 - 10));
		// The base sits just inside the body edge, one pixel in at the top and two at the bottom,
		// so the triangle overlaps the body and the union has no gap.
		int baseY = (tipY < body.y) ? body.y + 1 : body.y + body.height - 2;
		Polygon pointer = new Polygon(new int[] { baseLeft, tipX, baseLeft + 10 }, new int[] { baseY, tipY, baseY }, 3);
		// The union gives a single outline, with no line drawn between the body and the pointer.
		shape.add(new Area(pointer));
		g.setColor(m_FillColor);
		g.fill(shape);
		g.setColor(m_BorderColor);
		g.draw(shape);
	}
}
