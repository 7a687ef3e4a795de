package com.api.tools.measure;

/**
 * Constants shared by the measuring tools.
 */
public interface MeasureConstants
{
	/** Abbreviation of micrometers in tables and labels. */
	public static final String MICROMETERS_UNIT_ABBREVIATION = "\u00b5m";
}
