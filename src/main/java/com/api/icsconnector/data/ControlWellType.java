/*
 * Describes a kind of control well by its name, its review scan function and its colour. The name
 * and function are public and can be changed; the colour is fixed when the type is made.
 */
package com.api.icsconnector.data;

import java.awt.Color;

/**
 * A kind of control well of a plate map: its name, its review scan function and the colour it is
 * drawn in.
 */
public class ControlWellType implements Cloneable
{
	public String m_Name;
	public ControlWellFunction m_Function;
	private final Color m_Color;

	/**
	 * A type with no name, function or colour.
	 */
	public ControlWellType()
	{
		this(null, null, null);
	}

	public ControlWellType(String name, ControlWellFunction function, Color color)
	{
		m_Name = name;
		m_Function = function;
		m_Color = color;
	}

	public Color getColor()
	{
		return m_Color;
	}

	@Override
	public Object clone()
	{
		try
		{
			// The copy is shallow, so it shares the Color and function objects with the original.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
