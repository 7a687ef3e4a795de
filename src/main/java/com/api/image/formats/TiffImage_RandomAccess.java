/*
 * Makes a TIFF image whose file stays open across frame reads, by overriding keepsFileOpen of
 * TiffImage to answer true.
 */
package com.api.image.formats;

import com.api.image.exception.FailedToAllocateMemoryException;

/**
 * A TIFF image that keeps its file open between frame reads, for fast random access to the
 * frames of large stacks. close() releases the file.
 */
public class TiffImage_RandomAccess extends TiffImage
{
	public TiffImage_RandomAccess() throws FailedToAllocateMemoryException
	{
		super();
	}

	@Override
	protected boolean keepsFileOpen()
	{
		return true;
	}
}
