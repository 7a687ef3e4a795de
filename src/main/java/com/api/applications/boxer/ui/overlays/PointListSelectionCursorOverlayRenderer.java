package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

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
public class PointListSelectionCursorOverlayRenderer implements IImageOverlayRenderer {

	private static final Stroke STROKE = new BasicStroke(1.0f);
	private static final Color COLOR = Color.ORANGE;

	private final BoxerAppWindow m_MainFrame;
	private int m_X;
	private int m_Y;
	private boolean m_IsActive = false;

	public PointListSelectionCursorOverlayRenderer(BoxerAppWindow mainFrame) {
		m_MainFrame = mainFrame;
	}

	public void setPosition(int x, int y) {
		m_X = x;
		m_Y = y;
	}

	public void activate() {
		m_IsActive = true;
	}

	public void inactivate() {
		m_IsActive = false;
	}

	@Override
	public int getZPriority() {
		return 30;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		if (!m_IsActive || m_MainFrame == null) {
			return;
		}
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		int width = (int) Math.round(SlideImageMapping.toPanelWidth(manager.getCameraPanelWidth_um(), imageBounds,
				manager.getScannerStageWidth_um()));
		int height = (int) Math.round(SlideImageMapping.toPanelHeight(manager.getCameraPanelHeight_um(), imageBounds,
				manager.getScannerStageHeight_um()));
		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		graphics.drawRect(m_X - width / 2, m_Y - height / 2, Math.max(1, width), Math.max(1, height));
	}
}
