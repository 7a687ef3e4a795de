/*
 * Holds one text chosen from a copied array of choices. setValue accepts only a text equal to one
 * of the choices, and toString gives the current choice, which getParams writes.
 */
package com.api.scripting.impl;

import java.util.Arrays;

/**
 * An analysis parameter whose value is one of a fixed list of choices.
 */
public class JyEnumerationParameter
{
	private final String[] m_Choices;
	private String m_Value;

	/**
	 * The value starts as the first choice.
	 */
	public JyEnumerationParameter(String[] choices)
	{
		// The array is cloned here and again in getChoices, so code outside cannot change the
		// choices after construction.
		m_Choices = choices.clone();
		// With no choices the value stays null, no later setValue can succeed, and toString gives
		// empty text.
		m_Value = (m_Choices.length > 0) ? m_Choices[0] : null;
	}

	public String[] getChoices()
	{
		return m_Choices.clone();
	}

	public String getValue()
	{
		return m_Value;
	}

	/**
	 * A value that is not one of the choices is ignored.
	 */
	public void setValue(String value)
	{
		if (Arrays.asList(m_Choices).contains(value))
		{
			m_Value = value;
		}
	}

	@Override
	public String toString()
	{
		return (m_Value != null) ? m_Value : "";
	}
}
