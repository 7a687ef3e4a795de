/*
 * Lets a file chooser show folders and files ending in ".csv", in any case.
 */
package com.api.framework.file.filters;

/**
 * Comma separated value files, *.csv.
 */
public class CSVFilter extends SuffixAwareFilter
{
	public CSVFilter()
	{
		super("CSV Files (*.csv)", "csv");
	}
}
