/*
 * Unlike the chooser filters, it requires an existing regular file and lower-cases the name before
 * checking its ending.
 */
package com.api.applications.boxer.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the TIFF files of a folder listing (names ending in ".tif" or ".tiff", ignoring case);
 * folders are not accepted.
 */
public class TiffFileFilter implements FileFilter
{
	@Override
	public boolean accept(File file)
	{
		if (file == null || !file.isFile())
			return false;
		String name = file.getName().toLowerCase();
		return name.endsWith(".tif") || name.endsWith(".tiff");
	}
}
