package com.api.applications.boxer.ui.components.userdefined;

/**
 * The options of a scan that go into the names of its TIFF files.
 */
public interface IRunTiffNamingOptions
{
	/** The annotation of the scan; never null (an empty string for none). */
	String getAnnotation();

	/** True when the annotation goes in front of each file name. */
	boolean isPrependAnnotation();
}
