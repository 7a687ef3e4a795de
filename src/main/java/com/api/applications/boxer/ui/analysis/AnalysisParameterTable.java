/*
 * Shows analysis parameters in a sortable table and picks a cell editor for each cell from the
 * runtime type of its model value. Wavelength, enumeration, integer, boolean, double and string
 * values each get a matching editor, and any other type falls back to the JTable default.
 */
package com.api.applications.boxer.ui.analysis;

import com.api.scripting.IJyAnalysis;
import com.api.scripting.impl.JyEnumerationParameter;
import com.api.scripting.impl.JyWavelengthParameter;

import java.awt.Insets;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * This class provides the table to display and edit analysis parameters.
 */

@SuppressWarnings("serial")
public class AnalysisParameterTable extends JTable {

	private IJyAnalysis.Mode m_Mode;

    public AnalysisParameterTable(final TableModel model, final IJyAnalysis.Mode mode) {
		super(model);
		m_Mode = mode;
		setAutoCreateRowSorter(true);
		setRowHeight(26);
		createDefaultEditors();
	}

	@Override
	public TableCellEditor getCellEditor(final int row, final int column) {

	    // Sorting is on, so view indices are mapped to model indices before the value is read.
	    int modelRow = convertRowIndexToModel(row);
	    int modelColumn = convertColumnIndexToModel(column);

	    
	    TableCellEditor editor = null;

	    // The first column is not editable
        if (modelColumn == 0)
        {
            // A null editor stops JTable from editing the cell, so the first model column stays
            // read-only.
            return editor;
	    }
        
		Object obj = getModel().getValueAt(modelRow, modelColumn);

		if (obj instanceof JyWavelengthParameter) {
			JyWavelengthParameter p = (JyWavelengthParameter) obj;
			editor = new WavelengthEditor(p.getSettings(), p.getAllowNull());
		} else if (obj instanceof JyEnumerationParameter) {
			JyEnumerationParameter p = (JyEnumerationParameter) obj;
			editor = new EnumerationEditor(p.getChoices());
		} else if (obj instanceof Integer) {
			// The bounds span the whole range of the type, here and for doubles below.
			editor = new IntegerEditor(Integer.MIN_VALUE, Integer.MAX_VALUE);
		} else if (obj instanceof Boolean) {
			editor = new BooleanEditor();
		} else if (obj instanceof Double) {
			editor = new NumberEditor(-Double.MAX_VALUE, Double.MAX_VALUE);
		} else if (obj instanceof String) {
			JTextField field = new JTextField();
			// Zero margins keep the text field from adding inner padding within the row.
			field.setMargin(new Insets(0, 0, 0, 0));
			editor = new DefaultCellEditor(field);
		} else {
			// Any other type falls back to JTable's default editor for the column's class.
			editor = super.getCellEditor(row, column);
		}

		return editor;
	}
}
