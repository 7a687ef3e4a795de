package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Shows where the camera is over the plate: the outline of the camera field centred on the
 * camera position, with a cross through its centre. Drawn only while active.
 */
public class CameraPositionOverlayRenderer implements IImageOverlayRenderer {

	private static final Stroke STROKE = new BasicStroke(2.0f);
	private static final Color COLOR = Color.RED;
	private static final int CROSS_HALF_LENGTH = 6;

	private final BoxerAppWindow m_MainFrame;
	private boolean m_IsActive = true;

	public CameraPositionOverlayRenderer(BoxerAppWindow mainFrame) {
		m_MainFrame = mainFrame;
	}

	public void activate() {
		m_IsActive = true;
	}

	public void inactivate() {
		m_IsActive = false;
	}

	public boolean isActive() {
		return m_IsActive;
	}

	@Override
	public int getZPriority() {
		return 20;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		if (!m_IsActive) {
			return;
		}
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		double slideWidth = manager.getScannerStageWidth_um();
		double slideHeight = manager.getScannerStageHeight_um();
		boolean inverted = m_MainFrame != null && m_MainFrame.isYAxisInverted();
		ICCamera camera = ICScanner.getSharedInstance().getCamera();

		int x = (int) Math.round(SlideImageMapping.toPanelX(camera.getCameraPositionX_cc(), imageBounds, slideWidth));
		int y = (int) Math.round(SlideImageMapping.toPanelY(camera.getCameraPositionY_cc(), imageBounds, slideHeight, inverted));
		int width = (int) Math.round(SlideImageMapping.toPanelWidth(manager.getCameraPanelWidth_um(), imageBounds, slideWidth));
		int height = (int) Math.round(SlideImageMapping.toPanelHeight(manager.getCameraPanelHeight_um(), imageBounds, slideHeight));

		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		graphics.drawRect(x - width / 2, y - height / 2, Math.max(1, width), Math.max(1, height));
		graphics.drawLine(x - CROSS_HALF_LENGTH, y, x + CROSS_HALF_LENGTH, y);
		graphics.drawLine(x, y - CROSS_HALF_LENGTH, x, y + CROSS_HALF_LENGTH);
	}
}
