/*
 * Holds the other names of a filter.
 */
package com.api.icsconnector.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The other names a filter is known by.
 */
public class FilterNamingMap
{
	private final List<String> m_AlternateNameList;

	public FilterNamingMap(List<String> alternateNameList)
	{
		// The list is copied, so later changes to the caller's list do not reach this object; the
		// getter returns the internal copy itself.
		m_AlternateNameList = new ArrayList<String>(alternateNameList);
	}

	public List<String> getAlternateNameList()
	{
		return m_AlternateNameList;
	}
}
