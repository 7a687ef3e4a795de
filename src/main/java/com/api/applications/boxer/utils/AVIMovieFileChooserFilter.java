/*
 * Passes a description and the avi suffix to SuffixAwareFilter, so a file chooser can offer AVI
 * files.
 */
package com.api.applications.boxer.utils;

import com.api.framework.file.filters.SuffixAwareFilter;

/**
 * File chooser filter for AVI movie files, for the movie save dialogs.
 */
public class AVIMovieFileChooserFilter extends SuffixAwareFilter
{
	public AVIMovieFileChooserFilter()
	{
		super("AVI movie files (*.avi)", "avi");
	}
}
