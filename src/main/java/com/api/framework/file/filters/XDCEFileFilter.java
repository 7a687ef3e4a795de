/*
 * Lets a file chooser show folders and files ending in ".xdce", in any case.
 */
package com.api.framework.file.filters;

/**
 * Image stack description files, *.xdce.
 */
public class XDCEFileFilter extends SuffixAwareFilter
{
	public XDCEFileFilter()
	{
		super("Image Stack (*.xdce)", "xdce");
	}
}
