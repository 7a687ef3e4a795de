/*
 * Pairs an image URI with the SegmentReader that serves it; a decoder hands the URI back to the
 * reader, asking first for the header stream and then for one stream per line range of a frame.
 */
package com.api.image.formats.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * An image held by a remote or composite store that serves it in segments: one stream for the
 * header, and one stream for each strip of lines of a frame.
 */
public class SegmentedStream
{
	/** Serves the segments of the images it holds. */
	public interface SegmentReader
	{
		/** The stream of the header (and extended header) of the image at uri. */
		public InputStream readMetaData(URI uri) throws IOException;

		/** The stream of lines startLine to endLine of one frame of the image at uri. */
		public InputStream readPixelData(URI uri, int zSection, int channel, int timePoint, int startLine, int endLine) throws IOException;
	}

	/**
	 * Copied into the decoder's own URI by ImageDecoder's segmented constructor.
	 */
	private final URI m_Uri;
	private final SegmentReader m_Reader;

	public SegmentedStream(URI uri, SegmentReader reader)
	{
		m_Uri = uri;
		m_Reader = reader;
	}

	public URI getUri()
	{
		return m_Uri;
	}

	public SegmentReader getReader()
	{
		return m_Reader;
	}
}
