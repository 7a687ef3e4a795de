/*
 * Parses cell text as a double and accepts it only within the inclusive range given at
 * construction; a null result keeps the editor open.
 */
package com.api.applications.boxer.ui.analysis;

/**
 * Cell editor for decimal numbers within a range.
 */
@SuppressWarnings("serial")
public class NumberEditor extends ValidatedTextEditor {

	private final double m_Minimum;
	private final double m_Maximum;

	public NumberEditor(double minimum, double maximum) {
		m_Minimum = minimum;
		m_Maximum = maximum;
	}

	/**
	 * The value of the text, or null when it is not a finite number within the range.
	 */
	@Override
	protected Object parse(String text) {
		try {
			double value = Double.parseDouble(text);
			// Double.parseDouble also accepts "NaN" and "Infinity": NaN is rejected, and Infinity
			// passes only when the maximum is positive infinity.
			return (!Double.isNaN(value) && value >= m_Minimum && value <= m_Maximum) ? Double.valueOf(value) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
