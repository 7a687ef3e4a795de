/*
 * Starts inactive. The owner sets the position as the mouse moves and turns the overlay on or off.
 * drawOverlay then draws one camera field outline, centred on that point, through _drawCameraField
 * in a one-pixel orange stroke.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * The cursor of point list selection: the outline of one camera field centred on the mouse
 * position (in panel pixels), so the user sees which area a click would add. Drawn only while
 * active.
 */
public class PointListSelectionCursorOverlayRenderer extends ActiveOverlayRenderer {

	private static final Stroke STROKE = new BasicStroke(1.0f);
	private static final Color COLOR = Color.ORANGE;

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Panel pixels; both are zero until setPosition is first called.
	 */
	private int m_X;
	private int m_Y;

	public PointListSelectionCursorOverlayRenderer(BoxerAppWindow mainFrame) {
		super(false);
		m_MainFrame = mainFrame;
	}

	/**
	 * Only stores the point; nothing here redraws the panel.
	 */
	public void setPosition(int x, int y) {
		m_X = x;
		m_Y = y;
	}

	@Override
	public int getZPriority() {
		return 30;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		// Also draws nothing without a main window, although drawing uses the window for nothing
		// else.
		if (!isActive() || m_MainFrame == null) {
			return;
		}
		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		_drawCameraField(graphics, imageBounds, m_X, m_Y);
	}
}
