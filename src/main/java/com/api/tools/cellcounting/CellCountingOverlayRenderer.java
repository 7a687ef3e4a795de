/*
 * Draws rectangle outlines for the cells last counted by a shared model. drawOverlay copies the
 * graphics, moves the origin to the image's top-left pixel and calls paint, which scales each box
 * to screen pixels. Cells are read from the model on each paint, so a new count shows at the next
 * repaint. Subclasses may override paint, and drawOverlay then calls their version.
 */
package com.api.tools.cellcounting;

import com.api.ui.renderers.ImageOverlayRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Outlines the cells of the last count of a CellCountingModel over the image, when enabled.
 */
public class CellCountingOverlayRenderer implements ImageOverlayRenderer
{
	private final CellCountingModel m_Model;
	private Color m_BorderColor = Color.yellow;
	private boolean m_Enabled = true;

	public CellCountingOverlayRenderer(CellCountingModel model)
	{
		m_Model = model;
	}

	public void setBorderColor(Color color)
	{
		m_BorderColor = color;
	}

	public Color getBorderColor()
	{
		return m_BorderColor;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	public boolean isEnabled()
	{
		return m_Enabled;
	}

	/** Draws the cell outlines, scaling image pixels by scale (screen pixels per image pixel). */
	public void paint(Graphics2D g, double scale)
	{
		if (!m_Enabled) {
			return;
		}
		g.setColor(m_BorderColor);

		for (Rectangle r : m_Model.getCells()) {
			// Each value is rounded on its own: a box (3, 2, 5, 5) at scale 1.5 is drawn at (5, 3)
			// with size 8 by 8, so neighbouring boxes can be off by a pixel.
			g.drawRect((int) Math.round(r.x * scale), (int) Math.round(r.y * scale), (int) Math.round(r.width * scale), (int) Math.round(r.height * scale));
		}
	}

	/** The outlines are drawn at the scale given to drawOverlay. */
	public void setCanvasScale(float scale)
	{
	}

	/** Draws the outlines over the image, whose pixel (0, 0) lies at (xOffset, yOffset) on the canvas. */
	public void drawOverlay(Graphics2D graphics, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion,
		double scale, int xOffset, int yOffset)
	{
		// Drawing on a copy keeps the translation and the colour out of the caller's context.
		final Graphics2D g = (Graphics2D) graphics.create();

		try {
			g.translate(xOffset, yOffset);
			paint(g, scale);
		} finally {
			g.dispose();
		}
	}
}
