package com.api.applications.boxer.ui.analysis;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Cell editor for decimal numbers within a range. Text that is not such a number keeps the editor
 * open, with a red border, until it is corrected or the edit is cancelled.
 */
@SuppressWarnings("serial")
public class NumberEditor extends DefaultCellEditor {

	private final double m_Minimum;
	private final double m_Maximum;

	public NumberEditor(double minimum, double maximum) {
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
	 * The value of the text, or null when it is not a finite number within the range.
	 */
	private Double _parse() {
		try {
			double value = Double.parseDouble(((JTextField) getComponent()).getText().trim());
			return (!Double.isNaN(value) && value >= m_Minimum && value <= m_Maximum) ? Double.valueOf(value) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
