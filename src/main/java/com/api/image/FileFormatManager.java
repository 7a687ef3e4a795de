/*
 * Keeps one process-wide list of image file formats. Formats are added once for each image class
 * name. A file name maps to the first format in the list that claims it.
 */
package com.api.image;

import com.api.framework.util.Debug;
import com.api.image.formats.FileFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The image file formats known to the application. Each format class registers itself through
 * its static registerFileFormat.
 */
public class FileFormatManager
{
	private static FileFormatManager s_Instance;

	private final List<FileFormat> m_Formats = new ArrayList<FileFormat>();

	private FileFormatManager()
	{
	}

	/**
	 * The instance is created on the first call, and the method lock ensures that only one is ever
	 * made.
	 */
	public static synchronized FileFormatManager getSharedInstance()
	{
		if (s_Instance == null) {
			s_Instance = new FileFormatManager();
		}
		return s_Instance;
	}

	/** Adds the format; a format of an image class already registered replaces the old one. */
	public synchronized void registerFileFormat(FileFormat format)
	{
		for (int i = 0; i < m_Formats.size(); ++i) {
			// A replacement keeps the old list position and logs nothing.
			if (m_Formats.get(i).getImageClassName().equals(format.getImageClassName())) {
				m_Formats.set(i, format);
				return;
			}
		}
		m_Formats.add(format);
		Debug.info(this, "Registered file format: " + format.getDescription());
	}

	/** The first registered format whose suffixes match the file name, or null. */
	public synchronized FileFormat findFileFormat(String filename)
	{
		for (FileFormat format : m_Formats) {
			// When several formats match the same name, registration order decides which one is
			// returned.
			if (format.matchesFilename(filename)) {
				return format;
			}
		}
		return null;
	}
}
