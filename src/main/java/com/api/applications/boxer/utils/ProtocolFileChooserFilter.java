/*
 * Hands SuffixAwareFilter a description naming the xaqp suffix and that suffix itself, without a
 * leading dot.
 */
package com.api.applications.boxer.utils;

import com.api.framework.file.filters.SuffixAwareFilter;

/**
 * File chooser filter for Acquisition protocol files.
 */
public class ProtocolFileChooserFilter extends SuffixAwareFilter
{
	public ProtocolFileChooserFilter()
	{
		super("Acquisition protocol files (*.xaqp)", "xaqp");
	}
}
