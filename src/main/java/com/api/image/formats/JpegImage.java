/*
 * Reads JPEG files through javax.imageio as a single Z section and time point with 8 bit samples.
 * registerFileFormat publishes the format; initializeDecoder creates a JpegDecoder whose
 * readMetaData decodes the whole file, keeps its Raster and sets size, channels and colors, and
 * whose readPixelData later copies rows of one band from that Raster. closeDecoder drops the
 * Raster, after which pixel reads fail.
 */
package com.api.image.formats;

import com.api.framework.util.Debug;
import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.FileImageDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

/**
 * A JPEG image, read through javax.imageio: one 8 bit channel for a grey image, three (red,
 * green, blue) for a color one.
 */
public class JpegImage extends FiveDImage
{
	/**
	 * Set by registerFileFormat and returned by getFileFormat; null until registration runs.
	 */
	public static FileFormat s_FileFormat;

	/** Registers the JPEG format with the shared manager. */
	public static void registerFileFormat()
	{
		// A failure is only logged, so startup continues without the format registered.
		try {
			s_FileFormat = new FileFormat(JpegImage.class.getCanonicalName(), "JPEG Image File", ".jpg", new String[] { ".jpg", ".jpeg" });
			FileFormatManager.getSharedInstance().registerFileFormat(s_FileFormat);
		} catch (Exception ex) {
			Debug.warn("Exception registering JpegImage file format.");
		}
	}

	private Raster m_Raster;

	public JpegImage() throws FailedToAllocateMemoryException
	{
		super();
		setImageInvertedAlongY(false);
		// Data type 2 is the 8 bit type (see TiffImage.save5DImage), matching the one byte per
		// sample that readPixelData writes.
		setDestinationDataType(2);
	}

	@Override
	public FileFormat getFileFormat()
	{
		return s_FileFormat;
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType)
	{
		return decoderType == IDecoder.DECODER_TYPE.URI_DECODER;
	}

	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException
	{
		m_Decoder = new JpegDecoder(FileImageDecoder.toUri(decoderType, decoderSrcObject));
	}

	@Override
	public boolean isValidImage(String filePath)
	{
		try {
			// ImageIO.read returns null when no installed reader accepts the file, so any format
			// ImageIO reads passes, not only JPEG; the whole image is decoded for this check.
			return ImageIO.read(new File(filePath)) != null;
		} catch (IOException ex) {
			return false;
		}
	}

	private class JpegDecoder extends FileImageDecoder
	{
		JpegDecoder(URI uri)
		{
			super(uri, "JPEG");
		}

		@Override
		public void closeDecoder()
		{
			// Releasing the Raster frees the decoded pixels; readPixelData then fails until
			// readMetaData runs again.
			m_Raster = null;
		}

		@Override
		public boolean readMetaData(URI uri) throws FileNotFoundException, InvalidFileFormatException, IOException
		{
			final File file = new File(uri);

			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			final BufferedImage img = ImageIO.read(file);

			if (img == null) {
				throw new InvalidFileFormatException("Not a readable image: " + file);
			}
			// The Raster is kept for readPixelData, so the file is decoded only once.
			m_Raster = img.getRaster();
			// At most three bands are used, so an alpha band is ignored; a grey image has one band
			// and keeps the default colors.
			final int bands = Math.min(3, m_Raster.getNumBands());
			setImageWidth(img.getWidth());
			setImageHeight(img.getHeight());
			setNumChannels(bands);
			setNumZSections(1);
			setNumTimePoints(1);
			setFullFilename(file.getPath());
			setDisplayedImagePath(file.getPath());
			setReferenceName(file.getPath());
			for (int c = 0; c < bands; ++c) {
				setChannelEnabled(c, true);
				setDefaultChannelEnabled(c, true);
				if (bands == 3) {
					final Color color = c == 0 ? Color.red : (c == 1 ? Color.green : Color.blue);
					setDefaultChannelColor(c, color);
					setAssignedChannelColor(c, color);
				}
			}
			return true;
		}

		@Override
		public boolean readPixelData(URI uri, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
				throws ErrorProcessingFileException
		{
			if (m_Raster == null) {
				throw new ErrorProcessingFileException("Image is closed: " + uri);
			}
			final int width = m_Raster.getWidth();
			int out = 0;

			// Rows startLine to endLine inclusive are packed from index 0 of the buffer, so it
			// needs (endLine - startLine + 1) * width bytes; the Z section and time point are
			// ignored as there is only one of each.
			for (int y = startLine; y <= endLine; ++y) {
				for (int x = 0; x < width; ++x) {
					// The cast keeps the low 8 bits of the sample, which hold the whole value of
					// an 8 bit band.
					destinationBuffer[out++] = (byte) m_Raster.getSample(x, y, channelNumber);
				}
			}
			return true;
		}
	}
}
