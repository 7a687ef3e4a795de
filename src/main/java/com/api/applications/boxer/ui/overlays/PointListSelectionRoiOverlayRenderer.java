/*
 * Starts inactive. The owner sets the start corner when a drag begins and the end corner as it
 * goes. drawOverlay and getSelection build the same normalised rectangle from the two corners,
 * with no coordinate mapping, so the corners are drawn directly as panel pixels.
 */
package com.api.applications.boxer.ui.overlays;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * The rubber band of a drag selection: a dashed rectangle between the point where the drag
 * started and where the mouse is now, both in panel pixels. Drawn only while active.
 */
public class PointListSelectionRoiOverlayRenderer extends ActiveOverlayRenderer {

	private static final Stroke STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
			new float[] { 4.0f, 4.0f }, 0.0f);

	/**
	 * Panel pixels. All four start at zero, so before any setter is called getSelection is an
	 * empty rectangle at the origin.
	 */
	private int m_StartX;
	private int m_StartY;
	private int m_EndX;
	private int m_EndY;
	private static final Color COLOR = Color.ORANGE;

	public PointListSelectionRoiOverlayRenderer() {
		super(false);
	}

	/**
	 * The end corner keeps its old value until setEndPosition is called, so a new drag shows the
	 * old end until then.
	 */
	public void setStartPosition(int x, int y) {
		m_StartX = x;
		m_StartY = y;
	}

	public void setEndPosition(int x, int y) {
		m_EndX = x;
		m_EndY = y;
	}

	/**
	 * The selected rectangle in panel pixels, whichever way the drag went.
	 */
	public Rectangle getSelection() {
		// Example: a start of 100,30 and an end of 60,80 give x 60, y 30, width 40, height 50.
		return new Rectangle(Math.min(m_StartX, m_EndX), Math.min(m_StartY, m_EndY),
				Math.abs(m_EndX - m_StartX), Math.abs(m_EndY - m_StartY));
	}

	@Override
	public int getZPriority() {
		return 30;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		if (!isActive()) {
			return;
		}
		Rectangle r = getSelection();
		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		// The rectangle is drawn even when it has zero size.
		graphics.drawRect(r.x, r.y, r.width, r.height);
	}
}
