package com.api.applications.boxer.ui.analysis;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Cell editor for whole numbers within a range. Text that is not such a number keeps the editor
 * open, with a red border, until it is corrected or the edit is cancelled.
 */
@SuppressWarnings("serial")
public class IntegerEditor extends DefaultCellEditor {

	private final int m_Minimum;
	private final int m_Maximum;

	public IntegerEditor(int minimum, int maximum) {
		super(new JTextField());
		m_Minimum = minimum;
		m_Maximum = maximum;
		JTextField field = (JTextField) getComponent();
		field.setMargin(new Insets(0, 0, 0, 0));
		field.setHorizontalAlignment(JTextField.RIGHT);
	}

	@Override
	public Object getCellEditorValue() {
		return _parse();
	}

	@Override
	public boolean stopCellEditing() {
		JTextField field = (JTextField) getComponent();
		if (_parse() == null) {
			field.setBorder(BorderFactory.createLineBorder(Color.red));
			return false;
		}
		field.setBorder(BorderFactory.createLineBorder(Color.black));
		return super.stopCellEditing();
	}

	/**
	 * The value of the text, or null when it is not a whole number within the range.
	 */
	private Integer _parse() {
		try {
			int value = Integer.parseInt(((JTextField) getComponent()).getText().trim());
			return (value >= m_Minimum && value <= m_Maximum) ? Integer.valueOf(value) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
