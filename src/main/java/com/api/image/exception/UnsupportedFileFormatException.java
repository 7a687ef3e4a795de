/*
 * Checked exception for an unsupported variant of a format, such as compressed or planar TIFF
 * pages; it can be raised with or without a message.
 */
package com.api.image.exception;

/**
 * Thrown when an image file uses a variant of its format that is not supported.
 */
public class UnsupportedFileFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedFileFormatException()
	{
		super();
	}

	public UnsupportedFileFormatException(String message)
	{
		super(message);
	}
}
