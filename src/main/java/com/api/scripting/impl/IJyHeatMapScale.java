/*
 * Describes how a heat map scale is drawn: its style and orientation, colour and label stops keyed
 * by fraction, and its size and location.
 */
package com.api.scripting.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.Map;

/**
 * The scale drawn beside a heat map: colours and labels at fractions from 0 (start) to 1 (end) of
 * a bar or a row of markers.
 */
public interface IJyHeatMapScale
{
	public enum Style
	{
		COLOR_BAR, MARKERS
	}

	public enum Orientation
	{
		HORIZONTAL, VERTICAL
	}

	public Style getStyle();

	public Orientation getOrientation();

	/**
	 * The colours by increasing fraction.
	 */
	public Collection<Map.Entry<Float, Color>> getColors();

	/**
	 * The labels by increasing fraction.
	 */
	public Collection<Map.Entry<Float, String>> getLabels();

	public Dimension getSize();

	public Point getLocation();
}
