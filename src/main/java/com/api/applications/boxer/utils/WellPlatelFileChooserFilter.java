/*
 * Lets a file chooser offer only files with the suffix xplt, shown under the given description.
 */
package com.api.applications.boxer.utils;

import com.api.framework.file.filters.SuffixAwareFilter;

/**
 * File chooser filter for Plate and slide definition files.
 */
public class WellPlatelFileChooserFilter extends SuffixAwareFilter
{
	public WellPlatelFileChooserFilter()
	{
		super("Plate and slide definition files (*.xplt)", "xplt");
	}
}
