/*
 * Hands SuffixAwareFilter one description covering both TIFF spellings and the two suffixes, tif
 * and tiff, without dots.
 */
package com.api.applications.boxer.utils;

import com.api.framework.file.filters.SuffixAwareFilter;

/**
 * File chooser filter for TIFF image files.
 */
public class TiffFileChooserFilter extends SuffixAwareFilter
{
	public TiffFileChooserFilter()
	{
		super("TIFF (*.tif; *.tiff)", "tif", "tiff");
	}
}
