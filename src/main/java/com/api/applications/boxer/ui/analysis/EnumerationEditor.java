/*
 * Edits an enumeration parameter in a table through a combo box whose choices are fixed at
 * construction. getTableCellEditorComponent records the parameter being edited and selects its
 * current value, and getCellEditorValue later writes the chosen item into that same parameter. The
 * two calls share m_Parameter, so they must happen in that order for each edit.
 */
package com.api.applications.boxer.ui.analysis;

import com.api.scripting.impl.JyEnumerationParameter;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Cell editor that offers the choices of an enumeration parameter in a combo box. The edited
 * parameter itself is returned, holding the chosen value.
 */
@SuppressWarnings("serial")
public class EnumerationEditor extends DefaultCellEditor {

	/**
	 * Reset each time editing starts; stays null when the cell value is not an enumeration
	 * parameter.
	 */
	private JyEnumerationParameter m_Parameter = null;

	public EnumerationEditor(String[] choices) {
		super(new JComboBox());
		JComboBox cb = (JComboBox) getComponent();
		for (String choice : choices) {
			cb.addItem(choice);
		}
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {

		JComboBox comboBox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		if (value instanceof JyEnumerationParameter) {
			m_Parameter = (JyEnumerationParameter) value;
			comboBox.setSelectedItem(m_Parameter.getValue());
		} else {
			m_Parameter = null;
		}
		return comboBox;
	}

	@Override
	public Object getCellEditorValue() {
		Object sel = ((JComboBox) getComponent()).getSelectedItem();
		// Without a parameter to update, the chosen text is returned.
		if (m_Parameter == null) {
			return sel;
		}
		m_Parameter.setValue((String) sel);
		return m_Parameter;
	}
}
