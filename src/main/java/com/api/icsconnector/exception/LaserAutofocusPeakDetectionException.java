/*
 * A checked exception carrying only a message. The laser autofocus checks throw it when a
 * measurement returns the wrong number of surfaces.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when laser autofocus does not find the number of surfaces the plate definition expects.
 */
public class LaserAutofocusPeakDetectionException extends Exception
{
	public LaserAutofocusPeakDetectionException(String message)
	{
		super(message);
	}
}
