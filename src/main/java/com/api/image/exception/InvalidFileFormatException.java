/*
 * Checked exception carrying only a message, raised when file contents do not match what the
 * reader expects.
 */
package com.api.image.exception;

/**
 * Thrown when a file does not hold the format its decoder expects.
 */
public class InvalidFileFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidFileFormatException(String message)
	{
		super(message);
	}
}
