/*
 * Registered as both mouse and motion listener on image events. It records a press as the start
 * corner and each drag or release as the end corner, taking constrained image coordinates from the
 * event; clicks, moves, entry and exit are ignored. activate clears the previous region,
 * inactivate hides it, and getROI turns the two corners into a rectangle. drawOverlay scales that
 * rectangle by the panel scale and offsets it by the image bounds to reach panel pixels.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.iwl.interfacedef.IImageOverlayRenderer;
import com.api.iwl.panel.BaseImageDisplayPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Lets the user draw a region of interest with the mouse over an image panel: pressing starts it
 * and dragging stretches it, in image pixels kept within the image. While active, the region is
 * drawn as a dashed rectangle and the panel is redrawn on each drag.
 */
public class DefaultROIImageOverlayRenderer implements IImageOverlayRenderer, ImageMouseListener, ImageMouseMotionListener {

	private static final Stroke STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
			new float[] { 4.0f, 4.0f }, 0.0f);
	private static final Color COLOR = Color.YELLOW;

	private final BaseImageDisplayPanel m_Panel;
	/**
	 * While this is false, mouse events and drawing do nothing.
	 */
	private boolean m_IsActive = false;
	/**
	 * False until a press after activate; until then getROI returns null and drags are ignored.
	 */
	private boolean m_HasStart = false;
	private int m_StartX;
	private int m_StartY;
	private int m_EndX;
	private int m_EndY;

	public DefaultROIImageOverlayRenderer(BaseImageDisplayPanel panel) {
		m_Panel = panel;
	}

	/** Starts a new region; the previous one is forgotten. */
	public void activate() {
		m_IsActive = true;
		// The old corners stay stored but are ignored until the next press sets m_HasStart.
		m_HasStart = false;
	}

	public void inactivate() {
		// Keeps the corners, so getROI still returns the last region after inactivation.
		m_IsActive = false;
	}

	public boolean isActive() {
		return m_IsActive;
	}

	/**
	 * The region drawn, in image pixels, whichever way the mouse was dragged; null before a press.
	 */
	public Rectangle getROI() {
		if (!m_HasStart) {
			return null;
		}
		// Example: a press at 50,40 and a drag to 20,70 give x 20, y 40, width 30, height 30. A
		// press with no drag gives a zero-size rectangle, not null.
		return new Rectangle(Math.min(m_StartX, m_EndX), Math.min(m_StartY, m_EndY), Math.abs(m_EndX - m_StartX),
				Math.abs(m_EndY - m_StartY));
	}

	@Override
	public void mousePressed(ImageMouseEvent e) {
		if (!m_IsActive) {
			return;
		}
		m_StartX = e.getConstrainedImageX();
		m_StartY = e.getConstrainedImageY();
		// The end starts at the start, so the region is empty until a drag.
		m_EndX = m_StartX;
		m_EndY = m_StartY;
		m_HasStart = true;
	}

	@Override
	public void mouseDragged(ImageMouseEvent e) {
		if (!m_IsActive || !m_HasStart) {
			return;
		}
		m_EndX = e.getConstrainedImageX();
		m_EndY = e.getConstrainedImageY();
		if (m_Panel != null) {
			// Redraws the panel so the dashed region follows the mouse.
			m_Panel.redrawImage();
		}
	}

	@Override
	public void mouseReleased(ImageMouseEvent e) {
		// The release position becomes the final end corner, and the panel is redrawn once more.
		mouseDragged(e);
	}

	@Override
	public void mouseClicked(ImageMouseEvent e) {
	}

	@Override
	public void mouseEntered(ImageMouseEvent e) {
	}

	@Override
	public void mouseExited(ImageMouseEvent e) {
	}

	@Override
	public void mouseMoved(ImageMouseEvent e) {
	}

	@Override
	public int getZPriority() {
		return 40;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		Rectangle roi = getROI();
		if (!m_IsActive || roi == null) {
			return;
		}
		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		// Maps image pixels to panel pixels: scaled, then shifted by the image's origin in the
		// panel. Example: with scale 0.5 and the image at 10,10, region x 20 lands at 20.
		graphics.drawRect((int) Math.round(imageBounds.x + roi.x * scale), (int) Math.round(imageBounds.y + roi.y * scale),
				(int) Math.round(roi.width * scale), (int) Math.round(roi.height * scale));
	}
}
