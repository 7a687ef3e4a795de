/*
 * Holds static scanner limits only. The private constructor keeps the class from being
 * instantiated.
 */
package com.api.icsconnector;

/**
 * Limits of the scanner that the protocol checks use.
 */
public class ICScannerConstants
{
	/** The shortest exposure (s) a 2.5-D (OAI) scan accepts. */
	public static final double MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC = 0.05;

	private ICScannerConstants()
	{
	}
}
