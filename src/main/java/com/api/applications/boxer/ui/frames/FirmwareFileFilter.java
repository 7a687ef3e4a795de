/*
 * Lets a Swing file chooser list every folder, so the user can browse into it, and only those
 * files whose entire name matches the pattern given at construction.
 */
package com.api.applications.boxer.ui.frames;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts the firmware files whose whole name matches a regular expression, and folders so that
 * the chooser can move through them.
 */
public class FirmwareFileFilter extends FileFilter
{
	private final Pattern m_NamePattern;
	private final String m_Description;

	/**
	 * @param nameRegex    the regular expression a file name must match, such as "001.*\\.ppg$"
	 * @param description  the description shown in the chooser, such as "001*.ppg"
	 */
	public FirmwareFileFilter(String nameRegex, String description)
	{
		// The pattern is compiled once here, so a malformed expression throws
		// PatternSyntaxException when the filter is built, not while the chooser is in use.
		m_NamePattern = Pattern.compile(nameRegex);
		m_Description = description;
	}

	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		// matches() needs the whole name to match, so "001.*\\.ppg$" accepts "001a.ppg" but not
		// "x001a.ppg".
		return m_NamePattern.matcher(f.getName()).matches();
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}
}
