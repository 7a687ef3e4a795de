/*
 * Lets a file chooser offer only files with the suffix vis, shown under the given description.
 */
package com.api.applications.boxer.utils;

import com.api.framework.file.filters.SuffixAwareFilter;

/**
 * File chooser filter for Visuals (overlay) files.
 */
public class VisualFileChooserFilter extends SuffixAwareFilter
{
	public VisualFileChooserFilter()
	{
		super("Visuals files (*.vis)", "vis");
	}
}
