/*
 * Checked exception with a message only, for a request that the current decoder type cannot
 * answer.
 */
package com.api.image.exception;

/**
 * Thrown when a decoder is asked for data its decoder type does not serve.
 */
public class InvalidRequestForDecoderTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidRequestForDecoderTypeException(String message)
	{
		super(message);
	}
}
