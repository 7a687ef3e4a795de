/*
 * Draws a shape model's shapes over the preview image. drawOverlay copies the graphics context,
 * moves its origin to the image's top-left pixel and hands it to paint, which scales each shape
 * from image to screen pixels in the model's colour. Shapes and colour are read on every paint, so
 * changes to the model show at the next repaint.
 */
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

	public JyPreviewShapeOverlayRenderer(IJyShapeModel shapeModel)
	{
		m_ShapeModel = shapeModel;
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
		// Working on a copy keeps the translation and colour from leaking into the caller's
		// graphics; dispose in finally frees the copy even if the model throws.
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
		return new JyPreviewShapeOverlayRenderer(m_ShapeModel);
	}

	/**
	 * Draws the shapes scaled from image pixels by scale (screen pixels per image pixel).
	 */
	public void paint(Graphics2D g, double scale)
	{
		g.setColor(m_ShapeModel.getColor());
		// At scale 0.5 a 100 by 40 rectangle at (20, 10) is drawn 50 by 20 at (10, 5) from the
		// image origin.
		AffineTransform toScreen = AffineTransform.getScaleInstance(scale, scale);
		for (Shape shape : m_ShapeModel.getShapes())
		{
			g.draw(toScreen.createTransformedShape(shape));
		}
	}
}
