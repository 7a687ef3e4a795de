/*
 * Collects field centres, a cell count and contours as a field finder records them. The list
 * getters return copies, so callers cannot change what was recorded.
 */
package com.api.scripting.impl;

import com.api.scripting.IJyContourModel;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * What a field finder found in a snapshot: the centres of the sub-fields worth imaging, in
 * micrometres, the number of cells counted and, when asked for, the cell contours in image
 * pixels, which a preview can draw.
 */
public class JyFieldFinderResults implements IJyContourModel
{
	/**
	 * Field centres are kept in the order they were added, and duplicates are kept.
	 */
	private final List<Point2D.Double> m_Fields = new ArrayList<Point2D.Double>();
	private final List<Polygon> m_Contours = new ArrayList<Polygon>();
	/**
	 * Stays 0 until setCellCount is called; each call replaces the count rather than adding to it.
	 */
	private int m_CellCount = 0;

	public void addField(double x_um, double y_um)
	{
		m_Fields.add(new Point2D.Double(x_um, y_um));
	}

	public List<Point2D.Double> getFields()
	{
		return new ArrayList<Point2D.Double>(m_Fields);
	}

	public int getNumberOfFields()
	{
		return m_Fields.size();
	}

	public void setCellCount(int cellCount)
	{
		m_CellCount = cellCount;
	}

	public int getCellCount()
	{
		return m_CellCount;
	}

	public void addContour(Polygon contour)
	{
		m_Contours.add(contour);
	}

	@Override
	public List<Polygon> getContours()
	{
		return new ArrayList<Polygon>(m_Contours);
	}
}
