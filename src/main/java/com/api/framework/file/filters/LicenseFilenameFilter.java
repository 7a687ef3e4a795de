/*
 * Accepts only names ending in ".lic" (case-sensitive), sorting by absolute path.
 */
package com.api.framework.file.filters;

import java.io.File;

public class LicenseFilenameFilter extends LogFilenameFilter {

	/**
	 * Constructor.
	 */
	public LicenseFilenameFilter() {
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.endsWith(".lic"));
	}
}
