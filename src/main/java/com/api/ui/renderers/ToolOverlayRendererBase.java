/*
 * Draws a measurement model's lines and points over an image panel, mapping each model point to a
 * view point through the panel. Lines come first in the line colour, each followed by the
 * subclass's drawLineExtras hook. Points follow: each gets a crosshair and, when labels are on,
 * the text from getPointLabel. Appearance and visibility are plain fields that callers set, and
 * setCanvasScale records the scale that subclasses read through getCanvasScale.
 */
package com.api.ui.renderers;

import com.api.framework.geometry.Point4D;
import com.api.tools.measure.MeasureLine;
import com.api.tools.measure.MeasureModel;
import com.api.ui.panels.ImagePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws the points and lines of a measurement tool's model over the image of its panel: a
 * crosshair on each point, numbered when point labels are drawn, and a line for each measured
 * line. Subclasses add what their tool shows. Nothing is drawn while measurements are hidden.
 */
public abstract class ToolOverlayRendererBase implements ImageOverlayRenderer, Cloneable
{
	/**
	 * The counter is shared by all instances, so each overlay gets a distinct ID starting at 1.
	 * Because it is atomic, IDs stay distinct even when overlays are made on several threads.
	 */
	private static final AtomicInteger s_NextID = new AtomicInteger(1);

	/**
	 * Half the length of a crosshair arm, in screen pixels.
	 */
	protected static final int CROSSHAIR_SIZE = 6;

	/**
	 * Identifies the overlay in the log.
	 */
	public final int m_ID = s_NextID.getAndIncrement();

	protected final ImagePanel m_Panel;
	protected final MeasureModel m_Model;

	private Color m_LineColor = Color.yellow;
	private Color m_CrosshairColor = Color.red;
	private Color m_LabelColor = Color.white;
	private Font m_Font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private boolean m_DisplayMeasurements = true;
	private boolean m_DrawPointLabels = true;
	/**
	 * Stays 1 until the canvas reports its scale; subclasses use it to turn sizes in image pixels
	 * into screen pixels.
	 */
	private float m_CanvasScale = 1.0f;

	protected ToolOverlayRendererBase(ImagePanel panel, MeasureModel model)
	{
		m_Panel = panel;
		m_Model = model;
	}

	@Override
	public void setCanvasScale(float scale)
	{
		m_CanvasScale = scale;
	}

	protected float getCanvasScale()
	{
		return m_CanvasScale;
	}

	@Override
	public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion, double scale,
		int xOffset, int yOffset)
	{
		if (!m_DisplayMeasurements || m_Model == null)
		{
			return;
		}
		g2.setFont(m_Font);
		// The stroke is reset on every draw, so a stroke left by an earlier overlay on the shared
		// graphics does not apply to these lines.
		g2.setStroke(new BasicStroke(1.0f));

		g2.setColor(m_LineColor);
		for (int i = 0; i < m_Model.getNumberLines(); i++)
		{
			MeasureLine line = m_Model.getLine(i);
			Point p1 = _toCanvas(line.getFirstPoint());
			Point p2 = _toCanvas(line.getSecondPoint());
			g2.drawLine(p1.x, p1.y, p2.x, p2.y);
			// The line colour is set only once, before this loop, so a hook that changes the
			// colour must restore it or later lines take the hook's colour.
			drawLineExtras(g2, line, p1, p2);
		}

		for (int i = 0; i < m_Model.getNumberPoints(); i++)
		{
			Point p = _toCanvas(m_Model.getPoint(i));
			g2.setColor(m_CrosshairColor);
			g2.drawLine(p.x - CROSSHAIR_SIZE, p.y, p.x + CROSSHAIR_SIZE, p.y);
			g2.drawLine(p.x, p.y - CROSSHAIR_SIZE, p.x, p.y + CROSSHAIR_SIZE);
			if (m_DrawPointLabels)
			{
				g2.setColor(m_LabelColor);
				// The label sits up and to the right of the crosshair, 2 pixels beyond the ends of
				// its arms.
				g2.drawString(getPointLabel(i), p.x + CROSSHAIR_SIZE + 2, p.y - CROSSHAIR_SIZE - 2);
			}
		}
	}

	/**
	 * The label of the index-th point: its number, counted from 1.
	 */
	protected String getPointLabel(int index)
	{
		return Integer.toString(index + 1);
	}

	/**
	 * Draws what the tool shows for a line besides the line itself, between its canvas points.
	 */
	protected abstract void drawLineExtras(Graphics2D g2, MeasureLine line, Point p1, Point p2);

	protected Point _toCanvas(Point4D point)
	{
		// Model coordinates are rounded to whole image pixels before mapping, so sub-pixel
		// positions snap to the nearest pixel.
		return m_Panel.getPixelPointFromDataPoint((int) Math.round(point.getX()), (int) Math.round(point.getY()));
	}

	public Color getLineColor()
	{
		return m_LineColor;
	}

	public void setLineColor(Color color)
	{
		m_LineColor = color;
	}

	public Color getCrosshairColor()
	{
		return m_CrosshairColor;
	}

	public void setCrosshairColor(Color color)
	{
		m_CrosshairColor = color;
	}

	public Color getLabelColor()
	{
		return m_LabelColor;
	}

	public void setLabelColor(Color color)
	{
		m_LabelColor = color;
	}

	public Font getFont()
	{
		return m_Font;
	}

	public void setFont(Font font)
	{
		m_Font = font;
	}

	public boolean isDisplayingMeasurements()
	{
		return m_DisplayMeasurements;
	}

	public void setDisplayMeasurements(boolean display)
	{
		m_DisplayMeasurements = display;
	}

	public boolean isDrawPointLabels()
	{
		return m_DrawPointLabels;
	}

	public void setDrawPointLabels(boolean draw)
	{
		m_DrawPointLabels = draw;
	}

	@Override
	public Object clone()
	{
		try
		{
			// This is a shallow copy: the clone shares the panel, model and font with this overlay
			// and keeps the same m_ID.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
