/*
 * Stand-in for the JAI codec class of this name, which no registry serves: TIFF write options.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam
{
	public static final int COMPRESSION_NONE = 1;
	public static final int COMPRESSION_DEFLATE = 32946;

	/**
	 * Only two values are defined here; JAI's class has more schemes, tiling and Deflate level
	 * options.
	 */
	private int m_Compression = COMPRESSION_NONE;

	public void setCompression(int compression)
	{
		m_Compression = compression;
	}

	public int getCompression()
	{
		return m_Compression;
	}
}
