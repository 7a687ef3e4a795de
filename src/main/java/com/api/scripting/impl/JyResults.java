/*
 * Stores analysis output as rows of named cells, where each cell keeps a running sum and count, so
 * repeated values for one name average out. setCurrentRow chooses the row that every later
 * addValue, selectRow and addPoint goes to. A row exists through its values, its selection or its
 * points, and getRows merges all three. write saves the averages as comma-separated text, and read
 * loads such a file; cells holding commas or quotes are quoted.
 */
package com.api.scripting.impl;

import com.api.framework.util.Debug;
import com.api.scripting.IJyResults;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The results table of one analysis run. Rows and columns keep the order in which they first
 * receive a value.
 */
public class JyResults implements IJyResults
{
	private ResultsStatus m_Status = ResultsStatus.Unknown;
	/**
	 * Starts as "", the row that a single-image run uses; setCurrentRow also stores null as "".
	 */
	private String m_CurrentRow = "";
	/**
	 * Maps each row name to its column names and their {sum, count} cells. Insertion order gives
	 * the row and column order of getRows and write.
	 */
	private final LinkedHashMap<String, LinkedHashMap<String, double[]>> m_Rows = new LinkedHashMap<String, LinkedHashMap<String, double[]>>();
	/**
	 * The columns are shared by all rows, so a column that appears in one row shows as empty in
	 * the others.
	 */
	private final LinkedHashSet<String> m_Columns = new LinkedHashSet<String>();
	private final LinkedHashSet<String> m_SelectedRows = new LinkedHashSet<String>();
	private final Map<String, List<Point2D.Double>> m_Points = new LinkedHashMap<String, List<Point2D.Double>>();

	@Override
	public ResultsStatus getStatus()
	{
		return m_Status;
	}

	public void setStatus(ResultsStatus status)
	{
		m_Status = status;
	}

	/**
	 * The row later values, selections and points go to.
	 */
	public void setCurrentRow(String row)
	{
		m_CurrentRow = (row != null) ? row : "";
	}

	@Override
	public void addValue(String name, double value)
	{
		LinkedHashMap<String, double[]> row = m_Rows.get(m_CurrentRow);
		if (row == null)
		{
			row = new LinkedHashMap<String, double[]>();
			m_Rows.put(m_CurrentRow, row);
		}
		// Each cell keeps the sum and the count of its values.
		double[] cell = row.get(name);
		if (cell == null)
		{
			cell = new double[2];
			row.put(name, cell);
		}
		cell[0] += value;
		// Example: adding 4 and then 6 under one name gives {10, 2}, which getValue returns as 5.
		cell[1] += 1;
		m_Columns.add(name);
	}

	@Override
	public Double getValue(String row, String name)
	{
		LinkedHashMap<String, double[]> cells = m_Rows.get(row);
		double[] cell = (cells != null) ? cells.get(name) : null;
		// A row or column that was never given a value gives null, not zero.
		if (cell == null || cell[1] == 0)
		{
			return null;
		}
		return cell[0] / cell[1];
	}

	@Override
	public List<String> getRows()
	{
		// Rows that have only a selection or only points still appear, after the rows with values,
		// in the order they were first seen.
		LinkedHashSet<String> rows = new LinkedHashSet<String>(m_Rows.keySet());
		rows.addAll(m_SelectedRows);
		rows.addAll(m_Points.keySet());
		return new ArrayList<String>(rows);
	}

	@Override
	public List<String> getColumns()
	{
		return new ArrayList<String>(m_Columns);
	}

	@Override
	public void selectRow()
	{
		m_SelectedRows.add(m_CurrentRow);
	}

	@Override
	public List<String> getSelectedRows()
	{
		return new ArrayList<String>(m_SelectedRows);
	}

	@Override
	public void addPoint(double x_um, double y_um)
	{
		// Points build up per row in the order they are added, and duplicates are kept.
		List<Point2D.Double> points = m_Points.get(m_CurrentRow);
		if (points == null)
		{
			points = new ArrayList<Point2D.Double>();
			m_Points.put(m_CurrentRow, points);
		}
		points.add(new Point2D.Double(x_um, y_um));
	}

	@Override
	public List<Point2D.Double> getPoints(String row)
	{
		List<Point2D.Double> points = m_Points.get(row);
		return (points != null) ? new ArrayList<Point2D.Double>(points) : new ArrayList<Point2D.Double>();
	}

	/**
	 * Drops the values, the selection and the points of a row, before the row is analysed again.
	 */
	public void clearRow(String row)
	{
		m_Rows.remove(row);
		m_SelectedRows.remove(row);
		m_Points.remove(row);
	}

	/**
	 * A copy that the original's later changes leave as it is, and the other way round.
	 */
	public JyResults copy()
	{
		JyResults copy = new JyResults();
		// The cells are cloned below because addValue changes the double arrays in place; if the
		// arrays were shared, new values added to one table would change the other.
		copy.m_Status = m_Status;
		copy.m_CurrentRow = m_CurrentRow;
		for (Map.Entry<String, LinkedHashMap<String, double[]>> row : m_Rows.entrySet())
		{
			LinkedHashMap<String, double[]> cells = new LinkedHashMap<String, double[]>();
			for (Map.Entry<String, double[]> cell : row.getValue().entrySet())
			{
				cells.put(cell.getKey(), cell.getValue().clone());
			}
			copy.m_Rows.put(row.getKey(), cells);
		}
		copy.m_Columns.addAll(m_Columns);
		copy.m_SelectedRows.addAll(m_SelectedRows);
		for (Map.Entry<String, List<Point2D.Double>> points : m_Points.entrySet())
		{
			copy.m_Points.put(points.getKey(), new ArrayList<Point2D.Double>(points.getValue()));
		}
		return copy;
	}

	/**
	 * The first line holds "Well" and the column names; each row follows with its values, an
	 * empty cell where a row has no value.
	 */
	@Override
	public boolean write(File file)
	{
		// The file is written as UTF-8 and overwritten if it already exists.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
		{
			StringBuilder line = new StringBuilder("Well");
			for (String column : m_Columns)
			{
				line.append(',').append(_csv(column));
			}
			writer.println(line);
			// Rows that have only a selection or points get a line of empty cells. Selections and
			// points themselves are not written, so read cannot restore them.
			for (String row : getRows())
			{
				line = new StringBuilder(_csv(row));
				for (String column : m_Columns)
				{
					Double value = getValue(row, column);
					// Each cell is written as its mean, so read turns it into a cell with count 1
					// and the original count is lost. Example: the cell {10, 2} is written as 5.0.
					line.append(',').append(value != null ? value.toString() : "");
				}
				writer.println(line);
			}
			// PrintWriter does not throw on write errors, so checkError is what reports a failed
			// write here.
			return !writer.checkError();
		}
		catch (IOException e)
		{
			Debug.warn("Failed to write analysis results to " + file.getAbsolutePath(), e);
			return false;
		}
	}

	/**
	 * The results that write put in the file.
	 */
	public static JyResults read(File file) throws IOException
	{
		JyResults results = new JyResults();
		// The whole file is read at once, and an empty file gives an empty table.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<String> columns = lines.isEmpty() ? new ArrayList<String>() : _cells(lines.get(0));
		// The first header cell, "Well", is skipped, and the remaining cells become the columns.
		results.m_Columns.addAll(columns.subList(Math.min(1, columns.size()), columns.size()));
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
		{
			List<String> cells = _cells(line);
			// cells.get(0) always exists, because _cells returns at least one cell even for an
			// empty line.
			results.setCurrentRow(cells.get(0));
			// The row is created even when all of its cells are empty, so that it survives the
			// round trip.
			results.m_Rows.put(cells.get(0), new LinkedHashMap<String, double[]>());
			// Cells beyond the header's length are ignored. A cell that is not a number throws
			// NumberFormatException out of read.
			for (int i = 1; i < cells.size() && i < columns.size(); i++)
			{
				if (!cells.get(i).isEmpty())
				{
					results.addValue(columns.get(i), Double.parseDouble(cells.get(i)));
				}
			}
		}
		return results;
	}

	/**
	 * The cells of a line that write wrote: a cell in double quotes may hold commas and doubled
	 * quotes.
	 */
	private static List<String> _cells(String line)
	{
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			// Inside quotes, a doubled quote gives one quote character, and i is moved past the
			// second one. Example: the line "a""b",c gives the cells a"b and c.
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
			{
				cell.append(c);
				i++;
			}
			else if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == ',' && !quoted)
			{
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else
			{
				cell.append(c);
			}
		}
		cells.add(cell.toString());
		return cells;
	}

	private static String _csv(String text)
	{
		// Only text containing a comma or a quote is quoted. For example, a,b is written as "a,b",
		// and a value with quotes has each quote doubled.
		if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0)
		{
			return '"' + text.replace("\"", "\"\"") + '"';
		}
		return text;
	}
}
