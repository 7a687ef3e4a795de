package com.api.scripting.impl_p;

import com.api.scripting.IJyPreviewOverlayRenderer;
import com.api.scripting.IJyShapeModel;
import com.api.ui.renderers.ImageOverlayRenderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Draws the shapes of an analysis' shape model over the preview image, in the model's colour.
 */
public class JyPreviewShapeOverlayRenderer implements ImageOverlayRenderer, IJyPreviewOverlayRenderer
{
	private final IJyShapeModel m_ShapeModel;
	private boolean m_Enabled = true;

	public JyPreviewShapeOverlayRenderer(IJyShapeModel shapeModel)
	{
		m_ShapeModel = shapeModel;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	public boolean isEnabled()
	{
		return m_Enabled;
	}

	@Override
	public void setCanvasScale(float scale)
	{
		// The scale comes with each drawOverlay call.
	}

	@Override
	public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion,
		double scale, int xOffset, int yOffset)
	{
		Graphics2D g = (Graphics2D) g2.create();
		try
		{
			g.translate(xOffset, yOffset);
			paint(g, scale);
		}
		finally
		{
			g.dispose();
		}
	}

	/**
	 * A copy draws the same shape model.
	 */
	@Override
	public Object clone()
	{
		JyPreviewShapeOverlayRenderer copy = new JyPreviewShapeOverlayRenderer(m_ShapeModel);
		copy.m_Enabled = m_Enabled;
		return copy;
	}

	/**
	 * Draws the shapes scaled from image pixels by scale (screen pixels per image pixel).
	 */
	public void paint(Graphics2D g, double scale)
	{
		if (!m_Enabled)
		{
			return;
		}
		g.setColor(m_ShapeModel.getColor());
		AffineTransform toScreen = AffineTransform.getScaleInstance(scale, scale);
		for (Shape shape : m_ShapeModel.getShapes())
		{
			g.draw(toScreen.createTransformedShape(shape));
		}
	}
}
