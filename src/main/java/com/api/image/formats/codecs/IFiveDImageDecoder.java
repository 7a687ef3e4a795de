/*
 * Splits a format into reading and writing: initializeDecoder binds a source of one DECODER_TYPE,
 * isDecoderSupported lets a caller test a type before that call, isValidImage probes a file by its
 * path, and save5DImage writes a processor's data under the given file settings.
 */
package com.api.image.formats.codecs;

import com.api.framework.geometry.RoiBox;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.UnableToCreateFileException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.attributes.IGenericFileAttributes;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An image format that reads its images through a decoder and writes them to files.
 */
public interface IFiveDImageDecoder
{
	/**
	 * Sets up the decoder of the given type over the source (a path or URI, a byte array, a
	 * stream or a segmented stream).
	 */
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException;

	/**
	 * Check this before initializeDecoder, which throws UnsupportedDecoderTypeException for a type
	 * the format cannot read.
	 */
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType);

	/** Whether the file holds an image of this format. */
	public boolean isValidImage(String filePath);

	/** Writes the part of source inside roi (null: all of it) to destinationFile. */
	public void save5DImage(FiveDImageDataProcessor source, RoiBox roi, String destinationFile, IGenericFileAttributes fileAttributes)
			throws FailedToAllocateMemoryException, ErrorProcessingFileException, UnsupportedFileFormatException,
			UnableToCreateFileException, FileNotFoundException, IOException;
}
