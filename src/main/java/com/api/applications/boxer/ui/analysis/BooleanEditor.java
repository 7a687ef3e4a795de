/*
 * Edits a Boolean table cell through a combo box offering true and false, preselecting the cell's
 * current value and returning the chosen item.
 */
package com.api.applications.boxer.ui.analysis;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class BooleanEditor extends DefaultCellEditor {

	private JComboBox cb;

	/**
	 * Shared by every instance; each editor adds the two items to its own combo box.
	 */
	private static Vector<Boolean> s_Items = new Vector<Boolean>();
	static {
		s_Items.add(new Boolean(true));
		s_Items.add(new Boolean(false));
	}

	public BooleanEditor() {
		super(new JComboBox());
		cb = (JComboBox) getComponent();
		// Populate the item list
		for (Object item : BooleanEditor.s_Items) {
			cb.addItem(item);
		}
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {

		// Preselect:
		JComboBox comboBox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		Boolean selectedItem = (Boolean) value;
		// A null value leaves the combo box on its previous selection.
		if (selectedItem != null) {
			comboBox.setSelectedItem(selectedItem);
		}

		return comboBox;
	}

	@Override
	public Object getCellEditorValue() {
		// Returns the selected item as it is, so the result is one of the Booleans from the list.
		JComboBox cb = (JComboBox) getComponent();
		Object sel = cb.getSelectedItem();
		return sel;
	}
}
