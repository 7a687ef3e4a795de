/*
 * Filters what a Swing file chooser lists. accept lets every folder through so the user can still
 * browse, and tests any other name against the stored suffixes. getDescription gives the text the
 * chooser shows for this filter.
 */
package com.api.framework.file.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that knows the suffixes it accepts. It accepts folders, so that the user
 * can browse, and files whose name ends with "." and one of the suffixes, ignoring case.
 */
public class SuffixAwareFilter extends FileFilter
{
	private final String m_Description;
	private final String[] m_Suffixes;

	protected SuffixAwareFilter(String description, String... suffixes)
	{
		m_Description = description;
		// The varargs array is stored as passed. Suffixes are given without their dot.
		m_Suffixes = suffixes;
	}

	@Override
	public boolean accept(File file)
	{
		if (file == null)
		{
			// A null file is never accepted.
			return false;
		}
		if (file.isDirectory())
		{
			return true;
		}
		return hasAcceptedSuffix(file.getName());
	}

	/**
	 * True when the name ends with "." and one of the suffixes, ignoring case.
	 */
	private boolean hasAcceptedSuffix(String name)
	{
		String lower = name.toLowerCase();
		for (String suffix : m_Suffixes)
		{
			// The dot is added here, so "xjpg" does not match the suffix "jpg", while "a.JPG"
			// does.
			if (lower.endsWith("." + suffix.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}
}
