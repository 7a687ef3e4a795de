/*
 * Accepts only names ending in ".avi" (case-sensitive), sorting by absolute path.
 */
package com.api.framework.file.filters;

import java.io.File;

public class AviFilenameFilter extends LogFilenameFilter {

	/**
	 * Constructor.
	 */
	public AviFilenameFilter() {
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.endsWith(".avi"));
	}
}
