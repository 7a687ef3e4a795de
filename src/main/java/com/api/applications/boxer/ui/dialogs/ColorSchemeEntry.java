/*
 * Wraps a look and feel class name so that a list of choices can show a short name and compare
 * entries by class name. A null class name is allowed: it equals only another null entry, hashes
 * to 0 and is shown as an empty string.
 */
package com.api.applications.boxer.ui.dialogs;

/**
 * One colour scheme the user can choose: the class name of the look and feel that draws it. Two
 * entries are equal when they name the same class.
 */
public class ColorSchemeEntry
{
	private final String m_ClassName;

	public ColorSchemeEntry(String className)
	{
		m_ClassName = className;
	}

	public String getClassName()
	{
		return m_ClassName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ColorSchemeEntry)) {
			return false;
		}
		String other = ((ColorSchemeEntry) obj).m_ClassName;
		// Null-safe, so two entries with no class name are equal.
		return (m_ClassName == null) ? (other == null) : m_ClassName.equals(other);
	}

	@Override
	public int hashCode()
	{
		// Matches equals: equal class names give equal hashes.
		return (m_ClassName == null) ? 0 : m_ClassName.hashCode();
	}

	/**
	 * The simple name of the look and feel class, without a trailing "LookAndFeel", as shown in a
	 * list of schemes. For example "com.x.INCellLookAndFeel" gives "INCell".
	 */
	@Override
	public String toString()
	{
		if (m_ClassName == null) {
			return "";
		}
		// A name with no package is kept whole, because lastIndexOf returns -1 and the substring
		// then starts at 0.
		String name = m_ClassName.substring(m_ClassName.lastIndexOf('.') + 1);
		// The length test keeps a class named exactly "LookAndFeel" from becoming an empty string.
		if (name.endsWith("LookAndFeel") && name.length() > "LookAndFeel".length()) {
			name = name.substring(0, name.length() - "LookAndFeel".length());
		}
		return name;
	}
}
