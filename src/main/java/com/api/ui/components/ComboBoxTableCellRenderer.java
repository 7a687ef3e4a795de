/*
 * One JComboBox serves as the renderer of every cell it is installed on, loaded with each cell's
 * value just before that cell is painted.
 */
package com.api.ui.components;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell as a combo box of ComboBoxItems with the cell's value selected. Values may
 * be the items' names.
 */
public class ComboBoxTableCellRenderer extends JComboBox<ComboBoxItem> implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public ComboBoxTableCellRenderer()
	{
		super();
	}

	public ComboBoxTableCellRenderer(ComboBoxModel<ComboBoxItem> model)
	{
		super(model);
	}

	/**
	 * Selects the item equal to the value, or of the value's name.
	 */
	@Override
	public void setSelectedItem(Object value)
	{
		// Wrapping lets a plain name select its entry, as JComboBox compares entries through the
		// value's equals.
		super.setSelectedItem((value == null || value instanceof ComboBoxItem) ? value : new ComboBoxItem(value));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Both branches set the colours because the same component draws every cell; otherwise a
		// selected row's colours would carry over to the next cell.
		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		setSelectedItem(value);
		return this;
	}
}
