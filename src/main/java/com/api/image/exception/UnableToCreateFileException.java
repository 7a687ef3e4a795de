/*
 * Checked exception that wraps the I/O failure met while opening an image file for output.
 */
package com.api.image.exception;

/**
 * Thrown when an image file cannot be created for writing.
 */
public class UnableToCreateFileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnableToCreateFileException(Throwable cause)
	{
		super(cause);
	}
}
