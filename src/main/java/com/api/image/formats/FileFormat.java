/*
 * Describes one image file format registered with the format manager: the class name used for it,
 * a display description and the suffixes that matchesFilename checks. The two data support flags
 * start false and are set by the registering class, as TiffImage does.
 */
package com.api.image.formats;

import java.util.Locale;

/**
 * Describes an image file format: the image class that reads and writes it, its name and the
 * file suffixes it uses.
 */
public class FileFormat
{
	private final String m_ImageClassName;
	private final String m_Description;
	private final String m_DefaultSuffix;
	private final String[] m_Suffixes;
	private boolean m_Signed16BitDataSupported;
	private boolean m_FloatDataSupported;

	/**
	 * @param imageClassName fully qualified name of the FiveDImage subclass of the format.
	 * @param suffixes suffixes with their dot, such as ".tif".
	 */
	public FileFormat(String imageClassName, String description, String defaultSuffix, String[] suffixes)
	{
		m_ImageClassName = imageClassName;
		m_Description = description;
		m_DefaultSuffix = defaultSuffix;
		// Copied so later changes to the caller's array do not alter the suffixes matched.
		m_Suffixes = suffixes.clone();
	}

	public String getImageClassName()
	{
		return m_ImageClassName;
	}

	public String getDescription()
	{
		return m_Description;
	}

	/** Whether the file name ends with one of the format's suffixes, ignoring case. */
	public boolean matchesFilename(String filename)
	{
		if (filename == null) {
			return false;
		}
		// Locale.ROOT keeps case folding independent of the default locale; for example "SCAN.TIF"
		// matches ".tif".
		final String lower = filename.toLowerCase(Locale.ROOT);

		for (String suffix : m_Suffixes) {
			if (lower.endsWith(suffix.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	public void setSigned16BitDataSupported(boolean supported)
	{
		m_Signed16BitDataSupported = supported;
	}

	public void setFloatDataSupported(boolean supported)
	{
		m_FloatDataSupported = supported;
	}

	@Override
	public String toString()
	{
		return m_Description;
	}
}
