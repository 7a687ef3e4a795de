/*
 * Base class for table cell editors whose text must convert to a value. A subclass supplies parse,
 * and the editor calls it on the trimmed text both to produce the cell value and to decide whether
 * editing may stop.
 */
package com.api.applications.boxer.ui.analysis;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Cell editor for text that must parse to a valid value. Text that does not keeps the editor
 * open, with a red border, until it is corrected or the edit is cancelled.
 */
@SuppressWarnings("serial")
public abstract class ValidatedTextEditor extends DefaultCellEditor {

	protected ValidatedTextEditor() {
		super(new JTextField());
		JTextField field = (JTextField) getComponent();
		field.setMargin(new Insets(0, 0, 0, 0));
		field.setHorizontalAlignment(JTextField.RIGHT);
	}

	/**
	 * The value of the trimmed text, or null when it is not valid.
	 */
	protected abstract Object parse(String text);

	@Override
	public Object getCellEditorValue() {
		return parse(((JTextField) getComponent()).getText().trim());
	}

	@Override
	public boolean stopCellEditing() {
		JTextField field = (JTextField) getComponent();
		// parse runs again when the table reads the value after a successful stop, so it must give
		// the same result for the same text; a good value also resets the border to black after an
		// earlier red one.
		if (getCellEditorValue() == null) {
			field.setBorder(BorderFactory.createLineBorder(Color.red));
			return false;
		}
		field.setBorder(BorderFactory.createLineBorder(Color.black));
		return super.stopCellEditing();
	}
}
