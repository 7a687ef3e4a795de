/*
 * Draws outlines over a preview image in one of two ways, chosen by the constructor used. With
 * only a cell counting model it defers to the inherited rectangle drawing. With a contour model it
 * draws each contour polygon scaled to the screen. The contour constructor gives the parent an
 * empty cell counting model of its own, so the inherited drawing has nothing to show in that mode.
 * clone keeps both models and copies the colour and the enabled state.
 */
package com.api.scripting.impl_p;

import com.api.scripting.IJyContourModel;
import com.api.scripting.IJyPreviewOverlayRenderer;
import com.api.tools.cellcounting.CellCountingModel;
import com.api.tools.cellcounting.CellCountingOverlayRenderer;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;

/**
 * Outlines cells over the preview image for an analysis: those of a cell counting model, or the
 * contours of an analysis' contour model, in the border colour.
 */
public class JyPreviewContourOverlayRenderer extends CellCountingOverlayRenderer implements IJyPreviewOverlayRenderer
{
	private final CellCountingModel m_CellCountingModel;
	private final IJyContourModel m_ContourModel;

	public JyPreviewContourOverlayRenderer(CellCountingModel model)
	{
		super(model);
		m_CellCountingModel = model;
		// Null marks cell counting mode, which paint checks first.
		m_ContourModel = null;
	}

	public JyPreviewContourOverlayRenderer(IJyContourModel contourModel)
	{
		this(new CellCountingModel(), contourModel);
	}

	private JyPreviewContourOverlayRenderer(CellCountingModel model, IJyContourModel contourModel)
	{
		super(model);
		m_CellCountingModel = model;
		m_ContourModel = contourModel;
	}

	/**
	 * A copy outlines the same model, in the same colour.
	 */
	@Override
	public Object clone()
	{
		JyPreviewContourOverlayRenderer copy = new JyPreviewContourOverlayRenderer(m_CellCountingModel, m_ContourModel);
		copy.setBorderColor(getBorderColor());
		copy.setEnabled(isEnabled());
		return copy;
	}

	/**
	 * Draws the contours scaled from image pixels by scale (screen pixels per image pixel).
	 */
	@Override
	public void paint(Graphics2D g, double scale)
	{
		// Without contours the inherited paint draws the cell rectangles and applies its own
		// enabled check.
		if (m_ContourModel == null)
		{
			super.paint(g, scale);
			return;
		}
		if (!isEnabled())
		{
			return;
		}
		g.setColor(getBorderColor());
		// The transform only scales, so a contour point (10, 4) at scale 2 lands at (20, 8). The
		// move to the image origin is done before paint is called, for example by the inherited
		// drawOverlay, which calls this override.
		AffineTransform toScreen = AffineTransform.getScaleInstance(scale, scale);
		for (Polygon contour : m_ContourModel.getContours())
		{
			g.draw(toScreen.createTransformedShape(contour));
		}
	}
}
