/*
 * A checked exception carrying only a message. verifyLaserAutoFocus throws it before measuring,
 * when the lens's working distance falls short.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when the lens and plate combination cannot be measured safely by laser autofocus.
 */
public class LaserAutofocusIncompatibleException extends Exception
{
	public LaserAutofocusIncompatibleException(String message)
	{
		super(message);
	}
}
