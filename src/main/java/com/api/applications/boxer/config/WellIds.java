/*
 * Wraps a mutable well label and supplies the name-based comparisons that a ComparableAttribute
 * sorter calls with a sort attribute and two entries. The comparisons ignore the receiver and
 * compare only the two arguments.
 */
package com.api.applications.boxer.config;

import com.api.framework.util.ComparableAttribute;

/**
 * One entry of an image stack's well selection list: the well label. Entries sort by label,
 * ignoring case.
 */
public class WellIds implements ComparableAttribute
{
	/** Sort attribute: the well label. */
	public static final int SORT_ATTR_NAME = 0;

	private String m_Name;

	public WellIds()
	{
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	/**
	 * Any sort attribute other than SORT_ATTR_NAME makes all four comparisons return false.
	 */
	private static int _compare(Object a, Object b)
	{
		// Both arguments must be WellIds; anything else throws ClassCastException.
		String nameA = ((WellIds) a).m_Name;
		String nameB = ((WellIds) b).m_Name;
		// A null label compares as an empty string, so it sorts first. The comparison is lexical,
		// so "A10" sorts before "A2", and "a1" equals "A1".
		return (nameA == null ? "" : nameA).compareToIgnoreCase(nameB == null ? "" : nameB);
	}

	@Override
	public boolean lessThan(int sortAttribute, Object a, Object b)
	{
		return sortAttribute == SORT_ATTR_NAME && _compare(a, b) < 0;
	}

	@Override
	public boolean lessThanOrEqual(int sortAttribute, Object a, Object b)
	{
		return sortAttribute == SORT_ATTR_NAME && _compare(a, b) <= 0;
	}

	@Override
	public boolean moreThan(int sortAttribute, Object a, Object b)
	{
		return sortAttribute == SORT_ATTR_NAME && _compare(a, b) > 0;
	}

	@Override
	public boolean greaterThanOrEqual(int sortAttribute, Object a, Object b)
	{
		return sortAttribute == SORT_ATTR_NAME && _compare(a, b) >= 0;
	}
}
