/*
 * Keeps one image source and routes reads to the format subclass: each constructor sets the
 * decoder type and the matching source field, and the no-argument readMetaData and readPixelData
 * switch on that type to call the overload for the stored source. Subclasses build those overloads
 * on the protected helpers: a RandomAccessFile opened from the URI for seeking reads, the whole
 * file or the 4D frame array held in memory, or an input stream read in order, with everything
 * after the header copied into a pixel buffer.
 */
package com.api.image.formats.codecs;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

/**
 * Base of the format decoders. It holds the source given to the constructor, which fixes the
 * decoder type, and the low level reads a format decoder builds on: random access to a file,
 * a byte array in memory, or a stream read in order.
 */
public abstract class ImageDecoder implements IDecoder
{
	/**
	 * Final and set by whichever constructor ran, so the dispatch switches always pick the same
	 * overload for one decoder.
	 */
	private final DECODER_TYPE m_DecoderType;
	/**
	 * Also set by the SegmentedStream constructor from the stream's URI; stays null for memory and
	 * plain stream decoders.
	 */
	private URI m_Uri;
	private byte[] m_MemoryBuffer;
	/**
	 * Non-null only for frames given without a header; readPixelData prefers it over
	 * m_MemoryBuffer, and isMetadataContainedInSource tests it.
	 */
	private byte[][][][] m_4DMemoryBuffer;
	private InputStream m_InputStream;
	private SegmentedStream m_SegmentedStream;
	/**
	 * Opened only by openFileForRandomReadAccess and cleared by deleteFileReader; null means no
	 * file is open, and the read helpers then throw.
	 */
	private RandomAccessFile m_RandomAccessFile;
	/**
	 * Filled by readStreamPixelData with everything left in the stream after the header; null
	 * until then.
	 */
	private byte[] m_StreamPixelBuffer;

	protected ImageDecoder(URI uri)
	{
		m_DecoderType = DECODER_TYPE.URI_DECODER;
		m_Uri = uri;
	}

	/** A file given by its path. */
	protected ImageDecoder(String fileName)
	{
		m_DecoderType = DECODER_TYPE.URI_DECODER;
		// A relative path resolves against the working directory at construction, not when the
		// file is later read.
		m_Uri = new File(fileName).toURI();
	}

	/** A whole file held in memory. */
	protected ImageDecoder(byte[] fileDataBuffer)
	{
		m_DecoderType = DECODER_TYPE.MEMORY_DECODER;
		m_MemoryBuffer = fileDataBuffer;
	}

	/** Frames held in memory without a header. */
	protected ImageDecoder(byte[][][][] fileDataBuffer)
	{
		m_DecoderType = DECODER_TYPE.MEMORY_DECODER;
		m_4DMemoryBuffer = fileDataBuffer;
	}

	protected ImageDecoder(InputStream inputStream)
	{
		m_DecoderType = DECODER_TYPE.STREAM_DECODER;
		m_InputStream = inputStream;
	}

	protected ImageDecoder(SegmentedStream segmentedStream)
	{
		m_DecoderType = DECODER_TYPE.SEGMENTED_STREAM_DECODER;
		m_SegmentedStream = segmentedStream;
		// segmentedStream must be non-null, since its URI is read here.
		m_Uri = segmentedStream.getUri();
	}

	@Override
	public DECODER_TYPE getDecoderType()
	{
		return m_DecoderType;
	}

	// ------------------------------------------------------------ format specific reading

	public abstract boolean readMetaData(URI uri) throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException;

	public abstract boolean readMetaData(byte[] byteArray) throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException;

	public abstract boolean readMetaData(InputStream inputStream) throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException;

	public abstract boolean readMetaData(SegmentedStream segmentedStream) throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException;

	public abstract boolean readPixelData(URI uri, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws ErrorProcessingFileException;

	public abstract boolean readPixelData(byte[] sourceBuffer, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException;

	public abstract boolean readPixelData(byte[][][][] sourceBuffer, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException;

	public abstract boolean readPixelData(InputStream inputStream, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException;

	public abstract boolean readPixelData(SegmentedStream segmentedStream, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
			throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException;

	/** Reads the header from the source of this decoder's type. */
	public boolean readMetaData() throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException
	{
		switch (m_DecoderType) {
		case URI_DECODER:
			return readMetaData(m_Uri);
		case MEMORY_DECODER:
			return readMetaData(m_MemoryBuffer);
		case STREAM_DECODER:
			return readMetaData(m_InputStream);
		case SEGMENTED_STREAM_DECODER:
			return readMetaData(m_SegmentedStream);
		// No current DECODER_TYPE value reaches this default.
		default:
			throw new UnsupportedDecoderTypeException("readMetaData() - Unsupported decoder type:" + m_DecoderType);
		}
	}

	/**
	 * Reads lines startLine to endLine of one frame, in stored order, from the source of this
	 * decoder's type. False when the read fails.
	 */
	public boolean readPixelData(int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
	{
		// Every exception from an overload, checked or runtime, is logged and turned into false,
		// so callers see only the boolean and have to check it.
		try {
			switch (m_DecoderType) {
			case URI_DECODER:
				return readPixelData(m_Uri, zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer);
			case MEMORY_DECODER:
				// Frames held without a header take precedence; the whole-file buffer is used only
				// when no 4D array was given.
				if (m_4DMemoryBuffer != null) {
					return readPixelData(m_4DMemoryBuffer, zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer);
				}
				return readPixelData(m_MemoryBuffer, zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer);
			case STREAM_DECODER:
				return readPixelData(m_InputStream, zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer);
			case SEGMENTED_STREAM_DECODER:
				return readPixelData(m_SegmentedStream, zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer);
			default:
				return false;
			}
		} catch (Exception ex) {
			Debug.warn(this, "readPixelData() - Exception reading pixel data.", ex);
			return false;
		}
	}

	// ------------------------------------------------------------ random access file

	/** Opens the file at uri for reading, at its start. */
	protected void openFileForRandomReadAccess(URI uri, FiveDImage image) throws FileNotFoundException
	{
		// Closing any earlier file first keeps a reopen from leaving the previous handle open.
		deleteFileReader();
		// Mode "r" throws FileNotFoundException when the file is missing or unreadable; new
		// File(uri) accepts only a file: URI.
		m_RandomAccessFile = new RandomAccessFile(new File(uri), "r");
	}

	protected RandomAccessFile getRandomAccessFileReader()
	{
		return m_RandomAccessFile;
	}

	/** Closes the file opened by openFileForRandomReadAccess. */
	protected void deleteFileReader()
	{
		// Does nothing when no file is open, so it may be called more than once; a failed close is
		// only logged and the field is still cleared.
		if (m_RandomAccessFile != null) {
			try {
				m_RandomAccessFile.close();
			} catch (IOException ex) {
				Debug.warn(this, "deleteFileReader() - Exception closing file.", ex);
			}
			m_RandomAccessFile = null;
		}
	}

	/** Reads the next numBytes bytes of the file into buffer. */
	protected void readFileBytes(int numBytes, byte[] buffer) throws ErrorProcessingFileException
	{
		if (m_RandomAccessFile == null) {
			throw new ErrorProcessingFileException("File is not open");
		}
		try {
			// Reads from the current file pointer and advances it by numBytes; readFully throws
			// EOFException, wrapped here, when fewer bytes remain. It shares that pointer with the
			// seeking overload below, so a seek there changes where the next call here reads.
			m_RandomAccessFile.readFully(buffer, 0, numBytes);
		} catch (IOException ex) {
			throw new ErrorProcessingFileException("Failed to read " + numBytes + " bytes", ex);
		}
	}

	/** Reads numBytes bytes of the file from offset into buffer. */
	protected void readFileBytes(long offset, int numBytes, byte[] buffer) throws ErrorProcessingFileException
	{
		if (m_RandomAccessFile == null) {
			throw new ErrorProcessingFileException("File is not open");
		}
		try {
			// Locking on the file makes seek and read one step, so two threads reading frames at
			// different offsets cannot move the pointer between each other's seek and read.
			synchronized (m_RandomAccessFile) {
				m_RandomAccessFile.seek(offset);
				m_RandomAccessFile.readFully(buffer, 0, numBytes);
			}
		} catch (IOException ex) {
			throw new ErrorProcessingFileException("Failed to read " + numBytes + " bytes at " + offset, ex);
		}
	}

	// ------------------------------------------------------------ memory

	protected byte[] getMemoryBuffer()
	{
		return m_MemoryBuffer;
	}

	protected byte[][][][] get4DMemoryBuffer()
	{
		return m_4DMemoryBuffer;
	}

	/**
	 * True when the source holds the header in front of the pixel data (a file or a whole file in
	 * memory), false for frames held without a header.
	 */
	protected boolean isMetadataContainedInSource()
	{
		// Only the 4D constructor sets this field, so file, whole-buffer, stream and segmented
		// sources all answer true.
		return m_4DMemoryBuffer == null;
	}

	// ------------------------------------------------------------ streams

	/** Sets the stream that readStreamBytes reads from. */
	protected void setInputStreamReader(InputStream in)
	{
		// Replaces any stream given to the constructor; later readStreamBytes and
		// readStreamPixelData calls and the STREAM_DECODER dispatch then use the new one.
		m_InputStream = in;
	}

	/** Reads the next numBytes bytes of the current stream into buffer. */
	protected void readStreamBytes(int numBytes, byte[] buffer) throws ErrorProcessingFileException
	{
		if (m_InputStream == null) {
			throw new ErrorProcessingFileException("No input stream");
		}
		try {
			int read = 0;

			// InputStream.read may return fewer bytes than asked, so it loops until numBytes are
			// in; asking for 512 when reads give 300 then 212 takes two passes. A negative result
			// means the stream ended early.
			while (read < numBytes) {
				final int n = m_InputStream.read(buffer, read, numBytes - read);

				if (n < 0) {
					throw new ErrorProcessingFileException("Stream ended after " + read + " of " + numBytes + " bytes");
				}
				read += n;
			}
		} catch (IOException ex) {
			throw new ErrorProcessingFileException("Failed to read the stream", ex);
		}
	}

	/** Reads the rest of the current stream, the pixel data of the image, into memory. */
	protected void readStreamPixelData(FiveDImage image) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		if (m_InputStream == null) {
			throw new ErrorProcessingFileException("No input stream");
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 64 KiB chunks until read returns -1, so the whole rest of the stream is
			// held twice for a moment, in the output stream and in the array toByteArray returns.
			final byte[] chunk = new byte[65536];
			int n;

			while ((n = m_InputStream.read(chunk)) >= 0) {
				out.write(chunk, 0, n);
			}
			m_StreamPixelBuffer = out.toByteArray();
		} catch (OutOfMemoryError err) {
			throw new FailedToAllocateMemoryException("Out of memory reading the pixel data of " + image.getFullFilename());
		} catch (IOException ex) {
			throw new ErrorProcessingFileException("Failed to read the pixel data", ex);
		}
	}

	protected byte[] getStreamPixelBuffer()
	{
		return m_StreamPixelBuffer;
	}
}
