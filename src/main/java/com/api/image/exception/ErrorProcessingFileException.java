/*
 * Checked exception raised when reading or writing an image file fails; the two-argument
 * constructor keeps the underlying failure as the cause.
 */
package com.api.image.exception;

/**
 * Thrown when an image file cannot be read or written as its format requires.
 */
public class ErrorProcessingFileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ErrorProcessingFileException(String message)
	{
		super(message);
	}

	public ErrorProcessingFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
