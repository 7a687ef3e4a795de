/*
 * Checked exception for a failed allocation of image pixel buffers; the two-argument constructor
 * chains the underlying error as its cause.
 */
package com.api.image.exception;

/**
 * Thrown when the pixel buffers of an image cannot be allocated.
 */
public class FailedToAllocateMemoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FailedToAllocateMemoryException(String message)
	{
		super(message);
	}

	public FailedToAllocateMemoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
