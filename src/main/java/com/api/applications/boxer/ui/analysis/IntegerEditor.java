/*
 * Parses cell text as an int and accepts it only within the inclusive range given at construction;
 * a null result keeps the editor open.
 */
package com.api.applications.boxer.ui.analysis;

/**
 * Cell editor for whole numbers within a range.
 */
@SuppressWarnings("serial")
public class IntegerEditor extends ValidatedTextEditor {

	private final int m_Minimum;
	private final int m_Maximum;

	public IntegerEditor(int minimum, int maximum) {
		m_Minimum = minimum;
		m_Maximum = maximum;
	}

	/**
	 * The value of the text, or null when it is not a whole number within the range.
	 */
	@Override
	protected Object parse(String text) {
		try {
			// Text outside the int range, such as "3000000000", fails to parse and counts as
			// invalid.
			int value = Integer.parseInt(text);
			return (value >= m_Minimum && value <= m_Maximum) ? Integer.valueOf(value) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
