/*
 * Names the four ways a review scan can treat a control well and maps each to its text form.
 * fromString finds a constant by its text and toString gives that text back, so writing a value
 * out and reading it back returns the same constant.
 */
package com.api.icsconnector.data;

/**
 * What a review scan does with a control well: always rescan it, never rescan it, never rescan it
 * within this protocol's review scan (the value a copied protocol gets for NEVER), or rescan it
 * when selected. The string form is the "rescan" attribute of protocol and configuration files.
 */
public enum ControlWellFunction
{
	ALWAYS("always"),
	NEVER("never"),
	NEVER_RS("never_rs"),
	SELECT("select");

	private final String m_Text;

	private ControlWellFunction(String text)
	{
		m_Text = text;
	}

	/**
	 * The function with this (lower-case) string form, or null when there is none.
	 */
	public static ControlWellFunction fromString(String text)
	{
		for (ControlWellFunction function : values())
		{
			// The match is exact and case-sensitive, so "ALWAYS" finds nothing and returns null,
			// as does a null argument.
			if (function.m_Text.equals(text))
			{
				return function;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return m_Text;
	}
}
