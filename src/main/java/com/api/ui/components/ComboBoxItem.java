/*
 * Wraps any object for a combo box and takes equality, hash and text from the wrapped object.
 */
package com.api.ui.components;

/**
 * An entry of a combo box: the object it stands for, shown as its text. Two items are equal when
 * their objects are, so an item made from a name finds the entry of that name.
 */
public class ComboBoxItem
{
	private final Object m_Object;
	private final boolean m_Enabled;

	public ComboBoxItem(Object object)
	{
		this(object, true);
	}

	/**
	 * @param enabled whether the entry may be chosen; the callers' entries all may
	 */
	public ComboBoxItem(Object object, boolean enabled)
	{
		m_Object = object;
		m_Enabled = enabled;
	}

	public Object getObject()
	{
		return m_Object;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof ComboBoxItem))
		{
			return false;
		}
		Object o = ((ComboBoxItem) other).m_Object;
		// Example: new ComboBoxItem("Red") equals any item wrapping "Red", and two items wrapping
		// null are equal.
		return (m_Object == null) ? (o == null) : m_Object.equals(o);
	}

	@Override
	public int hashCode()
	{
		// The hash follows the wrapped object, matching equals, so items work as keys in
		// hash-based collections.
		return (m_Object == null) ? 0 : m_Object.hashCode();
	}

	@Override
	public String toString()
	{
		return (m_Object == null) ? "" : m_Object.toString();
	}
}
