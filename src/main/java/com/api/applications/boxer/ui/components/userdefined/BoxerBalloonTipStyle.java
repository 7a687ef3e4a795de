package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * How a balloon tip is drawn: the body around its contents and the pointer from the body to the
 * point the tip is attached to.
 */
public abstract class BoxerBalloonTipStyle
{
	/**
	 * The room the style needs between the edge of the body and its contents.
	 */
	public abstract Insets getInsets();

	/**
	 * Paints the balloon: the body in the given rectangle and a pointer from the body's edge to
	 * the point (tipX, tipY), which lies outside the body, above or below it.
	 */
	public abstract void paint(Graphics2D g, Rectangle body, int tipX, int tipY);
}
