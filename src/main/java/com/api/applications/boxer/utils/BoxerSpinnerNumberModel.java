/*
 * Extends SpinnerNumberModel with a small step and a major step, kept as doubles for both number
 * types. All four next and previous methods go through _incrValue. It adds the step in the model's
 * number type and, like SpinnerNumberModel's own steps, returns null at the bounds instead of
 * clamping. The number type is read from the current value on each call.
 */
package com.api.applications.boxer.utils;

import javax.swing.SpinnerNumberModel;

/**
 * A number model with two further step sizes besides its step: a small one and a major (large)
 * one, which BoxerSpinnerNumberEditor uses for Ctrl+Shift and Ctrl with the arrow keys. A model
 * built from int values holds Integer values, one built from double values Double values.
 */
public class BoxerSpinnerNumberModel extends SpinnerNumberModel
{
	private static final long serialVersionUID = 1L;

	/** Number format of an Integer model. */
	public static final int NUMBER_FORMAT_INTEGER = 0;
	/** Number format of a Double model. */
	public static final int NUMBER_FORMAT_DECIMAL = 1;

	/**
	 * Both can be set later; nothing checks their sign or size.
	 */
	private double m_SmallIncrement;
	private double m_LargeIncrement;

	/**
	 * The small step starts at the step and the major step at ten steps.
	 */
	public BoxerSpinnerNumberModel(int value, int minimum, int maximum, int stepSize)
	{
		super(value, minimum, maximum, stepSize);
		// Worked: a step of 5 gives a small step of 5 and a major step of 50.
		m_SmallIncrement = stepSize;
		m_LargeIncrement = 10.0 * stepSize;
	}

	/**
	 * The small step starts at a tenth of the step and the major step at ten steps.
	 */
	public BoxerSpinnerNumberModel(double value, double minimum, double maximum, double stepSize)
	{
		super(value, minimum, maximum, stepSize);
		// Worked: a step of 0.5 gives a small step of 0.05 and a major step of 5.0.
		m_SmallIncrement = stepSize / 10.0;
		m_LargeIncrement = 10.0 * stepSize;
	}

	/**
	 * NUMBER_FORMAT_INTEGER when the model holds Integer values, NUMBER_FORMAT_DECIMAL otherwise.
	 */
	public int getNumberFormat()
	{
		return (getNumber() instanceof Integer) ? NUMBER_FORMAT_INTEGER : NUMBER_FORMAT_DECIMAL;
	}

	public void setSmallIncrement(double smallIncrement)
	{
		m_SmallIncrement = smallIncrement;
	}

	public void setLargeIncrement(double largeIncrement)
	{
		m_LargeIncrement = largeIncrement;
	}

	public Object getNextSmallValue()
	{
		return _incrValue(m_SmallIncrement);
	}

	public Object getPreviousSmallValue()
	{
		return _incrValue(-m_SmallIncrement);
	}

	public Object getNextMajorValue()
	{
		return _incrValue(m_LargeIncrement);
	}

	public Object getPreviousMajorValue()
	{
		return _incrValue(-m_LargeIncrement);
	}

	/**
	 * The value moved by the increment, in the model's number type (an Integer model moves by at
	 * least 1), or null when that leaves the bounds, as SpinnerNumberModel does.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object _incrValue(double increment)
	{
		Number newValue;
		if (getNumberFormat() == NUMBER_FORMAT_INTEGER)
		{
			// Rounded to a whole number: a small step of 0.3 rounds to 0 and becomes 1, -0.3
			// becomes -1, and 2.6 becomes 3.
			long step = Math.round(increment);
			if (step == 0)
				step = (increment < 0) ? -1 : 1;
			newValue = Integer.valueOf((int) (getNumber().intValue() + step));
		}
		else
		{
			newValue = Double.valueOf(getNumber().doubleValue() + increment);
		}
		Comparable maximum = getMaximum();
		Comparable minimum = getMinimum();
		// Worked: with a maximum of 100 and a value of 95, a major step of 50 gives 145, so the
		// result is null and the value does not move to 100.
		if ((maximum != null && maximum.compareTo(newValue) < 0) || (minimum != null && minimum.compareTo(newValue) > 0))
			return null;
		return newValue;
	}
}
