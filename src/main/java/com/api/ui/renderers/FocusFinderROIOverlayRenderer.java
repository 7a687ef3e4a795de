/*
 * Draws a rectangle in a fixed colour and stroke for a camera region of interest, centred on a
 * canvas's image. The canvas, the settings and the enabled flag are set separately and read again
 * on each draw, so the outline follows whatever they hold at paint time. drawOverlay places the
 * rectangle with the scale and offsets that the canvas passes in.
 */
package com.api.ui.renderers;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.image.FiveDImage;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Outlines the camera region of interest, centred on the image, while enabled. A full-size region
 * has nothing to outline.
 */
public class FocusFinderROIOverlayRenderer implements ImageOverlayRenderer
{
	private final Color m_Color;
	private final Stroke m_Stroke;
	private ImageCanvas m_ImageCanvas;
	private CameraRoiSettings m_CameraRoiSettings;
	private boolean m_Enabled = false;

	public FocusFinderROIOverlayRenderer(Color color, Stroke stroke)
	{
		m_Color = color;
		m_Stroke = stroke;
	}

	/**
	 * The canvas whose image the region is centred on.
	 */
	public void setImageCanvas(ImageCanvas canvas)
	{
		m_ImageCanvas = canvas;
	}

	public void setCameraRoiSettings(CameraRoiSettings settings)
	{
		m_CameraRoiSettings = settings;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	@Override
	public void setCanvasScale(float scale)
	{
	}

	@Override
	public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion, double scale,
		int xOffset, int yOffset)
	{
		if (!m_Enabled || m_CameraRoiSettings == null || m_CameraRoiSettings.isFullSize() || m_ImageCanvas == null)
		{
			return;
		}
		FiveDImage image = m_ImageCanvas.get5DImage();
		if (image == null)
		{
			return;
		}
		// The region is clamped to the image, so a region larger than the image outlines the
		// image's own edge.
		int columns = Math.min(m_CameraRoiSettings.getColumns(), image.getImageWidth());
		int rows = Math.min(m_CameraRoiSettings.getRows(), image.getImageHeight());
		// Centring example: a 1000-wide image with 600 columns leaves 400 spare, so the left edge
		// sits at image column 200.
		double left = (image.getImageWidth() - columns) / 2.0;
		double top = (image.getImageHeight() - rows) / 2.0;
		g2.setColor(m_Color);
		g2.setStroke(m_Stroke);
		g2.drawRect((int) Math.round(xOffset + left * scale), (int) Math.round(yOffset + top * scale),
			(int) Math.round(columns * scale), (int) Math.round(rows * scale));
	}

	@Override
	public Object clone()
	{
		// The copy gets the same canvas and settings references, not copies of those objects.
		FocusFinderROIOverlayRenderer copy = new FocusFinderROIOverlayRenderer(m_Color, m_Stroke);
		copy.m_ImageCanvas = m_ImageCanvas;
		copy.m_CameraRoiSettings = m_CameraRoiSettings;
		copy.m_Enabled = m_Enabled;
		return copy;
	}
}
