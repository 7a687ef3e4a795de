/*
 * A Swing table model whose rows are rebuilt as a whole by updateFromImageCanvas and then edited
 * cell by cell through setValueAt. Each row is an Object array indexed by the COLUMN_ constants,
 * which match the positions in s_ColumnNames and s_ColumnColors; the colour array holds null for
 * the two columns without a colour. Each change fires the matching table event.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.image.FiveDImage;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

/**
 * The channel table of the color image setup: one row per channel of the image on the canvas,
 * with its enabled check box, its label, and one column each for blue, green and red. A color
 * column holds its color when the channel is drawn in it and white otherwise.
 */
@SuppressWarnings("serial")
public class RGBColorTableModel extends AbstractTableModel
{
	public static final int COLUMN_ENABLED = 0;
	public static final int COLUMN_CHANNEL = 1;
	public static final int COLUMN_BLUE = 2;
	public static final int COLUMN_GREEN = 3;
	public static final int COLUMN_RED = 4;

	private static final String[] s_ColumnNames = { "Show", "Channel", "B", "G", "R" };
	private static final Color[] s_ColumnColors = { null, null, Color.blue, Color.green, Color.red };

	private Object[][] m_Rows = new Object[0][];

	public RGBColorTableModel()
	{
	}

	/**
	 * Takes the channels, their enabled states and their colors from the image on the canvas; no
	 * canvas or image empties the table.
	 */
	public void updateFromImageCanvas(ImageCanvas canvas)
	{
		FiveDImage image = canvas != null ? canvas.get5DImage() : null;
		int channels = image != null ? image.getNumChannels() : 0;
		// A new array is filled and only then swapped in, so the old rows stay in place until the
		// new ones are complete.
		Object[][] rows = new Object[channels][];
		for (int c = 0; c < channels; c++)
		{
			Color assigned = image.getAssignedChannelColor(c);
			rows[c] = new Object[s_ColumnNames.length];
			rows[c][COLUMN_ENABLED] = Boolean.valueOf(image.isChannelEnabled(c));
			rows[c][COLUMN_CHANNEL] = image.getDisplayedChannelLabel(c);
			// Only the column whose colour equals the channel's assigned colour holds that colour.
			// A channel assigned Color.green shows white, green, white in B, G, R; any other
			// colour gives three whites.
			for (int col = COLUMN_BLUE; col <= COLUMN_RED; col++)
				rows[c][col] = s_ColumnColors[col].equals(assigned) ? s_ColumnColors[col] : Color.white;
		}
		m_Rows = rows;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return m_Rows.length;
	}

	@Override
	public int getColumnCount()
	{
		return s_ColumnNames.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return s_ColumnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return column == COLUMN_ENABLED ? Boolean.class : column == COLUMN_CHANNEL ? String.class : Color.class;
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return column != COLUMN_CHANNEL;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return m_Rows[row][column];
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// Cells out of range are ignored without an exception. The value is stored as given,
		// without checking it against getColumnClass.
		if (row < 0 || row >= m_Rows.length || column < 0 || column >= s_ColumnNames.length)
			return;
		m_Rows[row][column] = value;
		fireTableCellUpdated(row, column);
	}
}
