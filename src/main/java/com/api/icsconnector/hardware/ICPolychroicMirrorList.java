/*
 * Keeps mirrors in insertion order in a Vector, and the index in that Vector is the position a
 * mirror is looked up by. The list object is returned directly, so callers share it and can change
 * it.
 */
package com.api.icsconnector.hardware;

import java.util.Vector;

/**
 * The polychroic mirrors of the scanner, in the order of their positions. Lookups return the first
 * match, or null (-1 for an index) when nothing matches.
 */
public class ICPolychroicMirrorList
{
	private final Vector<ICPolychroicMirror> m_PolychroicMirrorList = new Vector<ICPolychroicMirror>();

	public ICPolychroicMirrorList()
	{
	}

	public void addPolychroicMirror(ICPolychroicMirror mirror)
	{
		m_PolychroicMirrorList.addElement(mirror);
	}

	public void cleanPolychroicMirrorList()
	{
		m_PolychroicMirrorList.removeAllElements();
	}

	public Vector<ICPolychroicMirror> getPolychroicMirrorList()
	{
		return m_PolychroicMirrorList;
	}

	public ICPolychroicMirror getPolychroicMirrorAt(int index)
	{
		// Indexes out of range, negative ones included, give null instead of an exception.
		return index >= 0 && index < m_PolychroicMirrorList.size() ? m_PolychroicMirrorList.elementAt(index) : null;
	}

	public ICPolychroicMirror getPolychroicMirrorByName(String name)
	{
		for (ICPolychroicMirror mirror : m_PolychroicMirrorList)
		{
			// Mirrors with a null name are skipped. A null argument matches nothing, because
			// equals(null) is false.
			if (mirror.getName() != null && mirror.getName().equals(name))
			{
				return mirror;
			}
		}
		return null;
	}

	public ICPolychroicMirror getPolychroicMirrorByDisplayedName(String displayedName)
	{
		// Uses the index search, so both lookups by displayed name agree on the first match.
		int index = getPolychroicMirrorIndexByDisplayedName(displayedName);
		return index >= 0 ? m_PolychroicMirrorList.elementAt(index) : null;
	}

	public int getPolychroicMirrorIndexByDisplayedName(String displayedName)
	{
		for (int i = 0; i < m_PolychroicMirrorList.size(); i++)
		{
			String name = m_PolychroicMirrorList.elementAt(i).getDisplayedName();
			// A null displayed name matches nothing, and duplicate names resolve to the lowest
			// index.
			if (name != null && name.equals(displayedName))
			{
				return i;
			}
		}
		return -1;
	}

	public void showInfo()
	{
		System.out.println("\n---------------- Polychroic Mirror Info ----------------------");
		for (ICPolychroicMirror mirror : m_PolychroicMirrorList)
		{
			mirror.showInfo();
		}
	}
}
