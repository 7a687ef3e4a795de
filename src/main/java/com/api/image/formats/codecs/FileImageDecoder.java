/*
 * Gives decoders of file-only formats a refusal for every other source: each byte array, stream
 * and segmented stream overload of readMetaData and readPixelData throws with a message naming the
 * format, while the URI overloads are left to the subclass. The static toUri turns the arguments
 * of initializeDecoder into the URI such a decoder is built on, so a path string and a URI lead to
 * the same file reads.
 */
package com.api.image.formats.codecs;

import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

/**
 * Base of the decoders of formats that are read from files only (a path or a URI): a source of
 * any other kind is refused.
 */
public abstract class FileImageDecoder extends ImageDecoder
{
	/**
	 * Built once in the constructor so every refusal carries the same text, for example "TIFF
	 * images are read from files only" for formatName TIFF.
	 */
	private final String m_FilesOnlyMessage;

	/** @param formatName the format's name, as the refusals name it */
	protected FileImageDecoder(URI uri, String formatName)
	{
		super(uri);
		m_FilesOnlyMessage = formatName + " images are read from files only";
	}

	/**
	 * The file that a file decoder is initialized with: a URI, or a path given as a String. Any
	 * other decoder type or source is refused.
	 */
	public static URI toUri(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException
	{
		// Only URI_DECODER is accepted; memory, stream and segmented types throw here before the
		// source object is looked at.
		if (decoderType != IDecoder.DECODER_TYPE.URI_DECODER) {
			throw new UnsupportedDecoderTypeException("initializeDecoder() - Unsupported decoder type:" + decoderType);
		}
		// A String is taken as a file path and converted with File.toURI, which resolves a
		// relative path against the working directory; a null source matches neither branch and
		// reaches the throw below.
		if (decoderSrcObject instanceof String) {
			return new File((String) decoderSrcObject).toURI();
		} else if (decoderSrcObject instanceof URI) {
			return (URI) decoderSrcObject;
		}
		throw new UnsupportedDecoderTypeException("initializeDecoder() - Unknown argument class sent to URI_DECODER");
	}

	@Override
	public boolean readMetaData(byte[] byteArray) throws UnsupportedDecoderTypeException
	{
		// Metadata refusals throw UnsupportedDecoderTypeException, while the pixel refusals below
		// throw InvalidRequestForDecoderTypeException, so a caller catching only one type will not
		// see the other.
		throw new UnsupportedDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readMetaData(InputStream inputStream) throws UnsupportedDecoderTypeException
	{
		throw new UnsupportedDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readMetaData(SegmentedStream segmentedStream) throws UnsupportedDecoderTypeException
	{
		throw new UnsupportedDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readPixelData(byte[] sourceBuffer, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws InvalidRequestForDecoderTypeException
	{
		// The only constructor sets URI_DECODER, so the dispatching readPixelData of ImageDecoder
		// never routes here; only a direct call with a byte array reaches this throw.
		throw new InvalidRequestForDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readPixelData(byte[][][][] sourceBuffer, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws InvalidRequestForDecoderTypeException
	{
		throw new InvalidRequestForDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readPixelData(InputStream inputStream, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws InvalidRequestForDecoderTypeException
	{
		throw new InvalidRequestForDecoderTypeException(m_FilesOnlyMessage);
	}

	@Override
	public boolean readPixelData(SegmentedStream segmentedStream, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws InvalidRequestForDecoderTypeException
	{
		throw new InvalidRequestForDecoderTypeException(m_FilesOnlyMessage);
	}
}
