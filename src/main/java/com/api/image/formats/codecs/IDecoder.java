/*
 * Lets callers ask which of four source kinds a decoder reads, and release that source when
 * reading is over.
 */
package com.api.image.formats.codecs;

/**
 * A source of image data that an image decodes its header and frames from.
 */
public interface IDecoder
{
	/** Kind of source the decoder reads. */
	public enum DECODER_TYPE
	{
		/** A file, named by a path or a URI. */
		URI_DECODER,
		/** The whole file in a byte array, or the frames in a [a][b][c][bytes] array. */
		MEMORY_DECODER,
		/** An input stream holding the whole file. */
		STREAM_DECODER,
		/** A stream served in segments (header, then frames) by a segment reader. */
		SEGMENTED_STREAM_DECODER
	}

	/**
	 * Tells which readMetaData and readPixelData overload a decoder's dispatch will use.
	 */
	public DECODER_TYPE getDecoderType();

	/** Releases the source. */
	public void closeDecoder();
}
