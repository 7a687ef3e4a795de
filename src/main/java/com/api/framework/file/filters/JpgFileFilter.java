/*
 * Lets a file chooser show folders and files ending in ".jpg" or ".jpeg", in any case. The default
 * constructor passes a standard description to the other one.
 */
package com.api.framework.file.filters;

/**
 * JPEG image files, *.jpg and *.jpeg.
 */
public class JpgFileFilter extends SuffixAwareFilter
{
	public JpgFileFilter()
	{
		this("JPEG (*.jpg; *.jpeg)");
	}

	/**
	 * A JPEG filter shown under its own description, so that two of them can stand for two ways
	 * of saving.
	 */
	public JpgFileFilter(String description)
	{
		super(description, "jpg", "jpeg");
	}
}
