/*
 * A checked exception carrying only a message. recoverFromException only logs it, so the
 * connection stays online.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when a reply of the instrument control server cannot be parsed.
 */
public class UnknownResponseException extends Exception
{
	public UnknownResponseException(String message)
	{
		super(message);
	}
}
