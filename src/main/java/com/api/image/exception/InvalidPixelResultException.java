/*
 * Checked exception with a message only, signalling that a requested pixel statistic has no valid
 * result.
 */
package com.api.image.exception;

/**
 * Thrown when a pixel statistic cannot be computed from the image data.
 */
public class InvalidPixelResultException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidPixelResultException(String message)
	{
		super(message);
	}
}
