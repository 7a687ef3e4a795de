/*
 * Starts active. While active, drawOverlay reads the camera position from the ICScanner shared
 * instance and maps it to panel pixels with the scanner stage size and the main window's Y
 * inversion. It then draws the field outline through _drawCameraField, plus a cross reaching six
 * pixels to each side of the centre.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Shows where the camera is over the plate: the outline of the camera field centred on the
 * camera position, with a cross through its centre. Drawn only while active.
 */
public class CameraPositionOverlayRenderer extends ActiveOverlayRenderer {

	private static final Stroke STROKE = new BasicStroke(2.0f);
	private static final Color COLOR = Color.RED;
	private static final int CROSS_HALF_LENGTH = 6;

	private final BoxerAppWindow m_MainFrame;

	public CameraPositionOverlayRenderer(BoxerAppWindow mainFrame) {
		super(true);
		m_MainFrame = mainFrame;
	}

	@Override
	public int getZPriority() {
		// Higher than the 15 of the field overlay, lower than the 30 and 40 of the selection
		// overlays.
		return 20;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		if (!isActive()) {
			return;
		}
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		boolean inverted = m_MainFrame != null && m_MainFrame.isYAxisInverted();
		// The position is read afresh on every draw, so the mark follows the camera only as often
		// as the panel is redrawn.
		ICCamera camera = ICScanner.getSharedInstance().getCamera();

		// The camera coordinates are mapped against the same stage width and height as the plate
		// fields, with no inversion when the main window is missing.
		int x = (int) Math.round(SlideImageMapping.toPanelX(camera.getCameraPositionX_cc(), imageBounds, manager.getScannerStageWidth_um()));
		int y = (int) Math.round(SlideImageMapping.toPanelY(camera.getCameraPositionY_cc(), imageBounds, manager.getScannerStageHeight_um(), inverted));

		// Colour and stroke are set before _drawCameraField, which draws with whatever is set, so
		// the outline and cross are both two-pixel red.
		graphics.setColor(COLOR);
		graphics.setStroke(STROKE);
		_drawCameraField(graphics, imageBounds, x, y);
		graphics.drawLine(x - CROSS_HALF_LENGTH, y, x + CROSS_HALF_LENGTH, y);
		graphics.drawLine(x, y - CROSS_HALF_LENGTH, x, y + CROSS_HALF_LENGTH);
	}
}
