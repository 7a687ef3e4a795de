/*
 * A checked exception carrying only a message. The preview scan throws it when the setup holds no
 * area.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when a plate scan is started before a scan area has been defined.
 */
public class ScanAreaHasNotBeenDefined extends Exception
{
	public ScanAreaHasNotBeenDefined(String message)
	{
		super(message);
	}
}
