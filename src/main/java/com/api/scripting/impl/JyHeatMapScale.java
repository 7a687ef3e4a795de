/*
 * Keeps colour and label stops in sorted maps, so getColors and getLabels come out by increasing
 * fraction without any extra sorting. Size and location are copied on the way in and out, so the
 * Dimension and Point held here are never shared with callers.
 */
package com.api.scripting.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A heat map scale with a main label, for example the name of the mapped value. A fraction given
 * twice keeps the last colour or label.
 */
public class JyHeatMapScale implements IJyHeatMapScale
{
	private final Style m_Style;
	private final Orientation m_Orientation;
	private String m_MainLabel = "";
	/**
	 * The keys are Float, so fractions compare exactly. Giving 0.5f twice replaces the first
	 * entry, while two values that differ only by rounding stay separate stops.
	 */
	private final TreeMap<Float, Color> m_Colors = new TreeMap<Float, Color>();
	private final TreeMap<Float, String> m_Labels = new TreeMap<Float, String>();
	/**
	 * The default size and location, used until setSize or setLocation is called.
	 */
	private Dimension m_Size = new Dimension(200, 20);
	private Point m_Location = new Point(10, 10);

	public JyHeatMapScale(Style style, Orientation orientation)
	{
		m_Style = style;
		m_Orientation = orientation;
	}

	@Override
	public Style getStyle()
	{
		return m_Style;
	}

	@Override
	public Orientation getOrientation()
	{
		return m_Orientation;
	}

	public String getMainLabel()
	{
		return m_MainLabel;
	}

	public void setMainLabel(String mainLabel)
	{
		m_MainLabel = mainLabel;
	}

	public void addColor(float fraction, Color color)
	{
		m_Colors.put(fraction, color);
	}

	@Override
	public Collection<Map.Entry<Float, Color>> getColors()
	{
		// Returns the map's live entry view, not a copy, so stops added later also appear in it.
		return m_Colors.entrySet();
	}

	public void addLabel(float fraction, String label)
	{
		m_Labels.put(fraction, label);
	}

	@Override
	public Collection<Map.Entry<Float, String>> getLabels()
	{
		return m_Labels.entrySet();
	}

	@Override
	public Dimension getSize()
	{
		return new Dimension(m_Size);
	}

	public void setSize(Dimension size)
	{
		m_Size = new Dimension(size);
	}

	@Override
	public Point getLocation()
	{
		return new Point(m_Location);
	}

	public void setLocation(Point location)
	{
		m_Location = new Point(location);
	}
}
