package com.api.applications.boxer;

/**
 * Display strings that identify the running build. Nothing here is parsed.
 */
public interface BuildInfo
{
	/* Define the following to display the app date */
	String APP_CREATE_DATE = "May 28, 2020";
	
	/* Define the following to display the app version value. */
	String APP_VERSION = "7.4";
	
	/* Define the following to display the app build number. */
	String APP_BUILD_NUMBER = "17241";
	
	/* Define the following to display the current software code base (i.e. repository branch name). */
	String APP_CODE_BASE = "incell/trunk";
}
