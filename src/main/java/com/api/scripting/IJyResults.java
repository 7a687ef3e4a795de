/*
 * Results are written relative to a current row: addValue, selectRow and addPoint act on that row,
 * while the reading methods take a row name. getStatus says how the run ended, and write saves the
 * table.
 */
package com.api.scripting;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.List;

/**
 * The results of one analysis run: a table with one row per well (or one row, "", for a single
 * image) and one column per named value, plus the rows the analysis selected and, for
 * wells-to-points analyses, the points it found in each row.
 */
public interface IJyResults
{
	public enum ResultsStatus
	{
		Unknown, Complete, Cancelled, Failed
	}

	public ResultsStatus getStatus();

	/**
	 * Adds a value to the current row. Values added under the same name in one row are averaged,
	 * for example the fields of a well.
	 */
	public void addValue(String name, double value);

	/**
	 * The mean of the values added under the name in the row, or null when there are none.
	 */
	public Double getValue(String row, String name);

	public List<String> getRows();

	public List<String> getColumns();

	/**
	 * Selects the current row, for example a well for the review scan.
	 */
	public void selectRow();

	public List<String> getSelectedRows();

	/**
	 * Adds a point of the current row, in micrometres from the well centre.
	 */
	public void addPoint(double x_um, double y_um);

	/**
	 * Points in micrometres from the well centre, as addPoint received them.
	 */
	public List<Point2D.Double> getPoints(String row);

	/**
	 * Writes the table as comma separated values. Returns false when the file cannot be written.
	 */
	public boolean write(File file);
}
