package com.api.framework.file.filters;

import java.io.File;

/**
 * Filename filter for *.log.
 */
public class LogFilenameFilter implements ComparableFilenameFilter {

	/**
	 * Constructor.
	 */
	public LogFilenameFilter() {
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.endsWith(".log"));
	}
	
	/**
	 * Null files sort after all others. Otherwise files are ordered by absolute path, compared
	 * case-sensitively character by character.
	 */
	@Override
	public int compare(File one, File two) {
		
		// if both are null equivalent
		//
		if(one == null && two == null) {
			return 0;
		}
		// if one is null -- greater than
		//
		else if(one == null && two != null) {
			return 1;
		}
		// if two is null -- less than
		//
		else if(one != null && two == null) {
			return -1;
		}
		
		String fullPathOne = one.getAbsolutePath();
		String fullPathTwo = two.getAbsolutePath();
		
		return fullPathOne.compareTo(fullPathTwo);
	}
}
