/*
 * Holds one on/off flag, set at construction and changed by activate and inactivate, which
 * subclasses check at the start of drawOverlay. The shared helper _drawCameraField sizes a
 * rectangle from the camera field size in micrometres. It scales that size by SlideImageMapping
 * from the scanner stage size to the image bounds and draws the rectangle centred on a panel
 * point.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Base of the plate view overlays that are drawn only while active.
 */
public abstract class ActiveOverlayRenderer implements IImageOverlayRenderer {

	private boolean m_IsActive;

	protected ActiveOverlayRenderer(boolean active) {
		m_IsActive = active;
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

	/**
	 * Draws the outline of one camera field centred on the given panel point, over a plate image
	 * that spans imageBounds.
	 */
	protected static void _drawCameraField(Graphics2D graphics, Rectangle imageBounds, int x, int y) {
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		int width = (int) Math.round(SlideImageMapping.toPanelWidth(manager.getCameraPanelWidth_um(), imageBounds,
				manager.getScannerStageWidth_um()));
		int height = (int) Math.round(SlideImageMapping.toPanelHeight(manager.getCameraPanelHeight_um(), imageBounds,
				manager.getScannerStageHeight_um()));
		// Half the size is taken off each coordinate to centre the outline, and a width and height
		// of at least one pixel keep a tiny field visible. Example: a field 40 by 30 pixels at
		// 100,100 is drawn from 80,85.
		graphics.drawRect(x - width / 2, y - height / 2, Math.max(1, width), Math.max(1, height));
	}
}
