/*
 * Checked exception raised by initializeDecoder when the image cannot use the given decoder type
 * or source, as in CompositeImage and ScannerImage.
 */
package com.api.image.exception;

/**
 * Thrown when an image is given a decoder type or source it does not support.
 */
public class UnsupportedDecoderTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedDecoderTypeException(String message)
	{
		super(message);
	}
}
