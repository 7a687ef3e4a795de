/*
 * Keeps a clamped float in m_Value and mirrors it as rounded text. Changes made in code go through
 * setValue, which formats the value and fires directly. Enter reaches the overridden
 * fireActionPerformed, which parses the text first.
 */
package com.api.ui.components;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JTextField;

/**
 * A text field for a float between a minimum and a maximum, shown with a fixed number of
 * decimals (two unless set). Enter commits the typed text: a number is clamped to the range (and
 * shown clamped) and the action listeners are told; other text is replaced by the last value and
 * nobody is told.
 */
public class FloatTextFieldControl extends JTextField
{
	private static final long serialVersionUID = 1L;

	private final float m_Min;
	private final float m_Max;
	private float m_Value;
	private int m_Precision = 2;

	/**
	 * @param columns the width of the field in characters
	 */
	public FloatTextFieldControl(int columns, float min, float max, float value)
	{
		super(columns);
		m_Min = min;
		m_Max = max;
		m_Value = _clamp(value);
		setHorizontalAlignment(JTextField.RIGHT);
		_showValue();
	}

	public float getValue()
	{
		return m_Value;
	}

	/**
	 * Sets the value, clamped to the range, and tells the action listeners.
	 */
	public void setValue(float value)
	{
		setValue(value, true);
	}

	/**
	 * Sets the value, clamped to the range; the action listeners are told only when notify is
	 * true.
	 */
	public void setValue(float value, boolean notify)
	{
		m_Value = _clamp(value);
		_showValue();
		if (notify)
		{
			// The superclass method is called so that the shown, rounded text is not parsed back:
			// at precision 2, setValue(1.234f) keeps 1.234 rather than 1.23.
			super.fireActionPerformed();
		}
	}

	/**
	 * The number of decimals shown.
	 */
	public void setPrecision(int precision)
	{
		m_Precision = Math.max(0, precision);
		_showValue();
	}

	/**
	 * Called when Enter is pressed in the field: the typed text becomes the value first.
	 */
	@Override
	protected void fireActionPerformed()
	{
		float typed;
		try
		{
			typed = Float.parseFloat(getText().trim());
		}
		catch (NumberFormatException e)
		{
			_showValue();
			return;
		}
		// Example: with range 0..100, a typed 150 becomes 100 and shows as 100.00, while a typed
		// 1.5 stays shown as typed.
		m_Value = _clamp(typed);
		if (m_Value != typed)
		{
			_showValue();
		}
		super.fireActionPerformed();
	}

	private float _clamp(float value)
	{
		if (Float.isNaN(value))
		{
			// NaN, as from typing NaN, becomes the minimum; infinities clamp to the ends of the
			// range.
			return m_Min;
		}
		return Math.max(m_Min, Math.min(m_Max, value));
	}

	private void _showValue()
	{
		// Going through Float.toString avoids the float's long binary expansion, and HALF_UP makes
		// 2.345 show as 2.35 at precision 2.
		setText(new BigDecimal(Float.toString(m_Value)).setScale(m_Precision, RoundingMode.HALF_UP).toPlainString());
	}
}
