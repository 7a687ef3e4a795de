/*
 * Reads and writes uncompressed, strip-organised TIFF files as five-dimensional images. On
 * reading, TiffDecoder.readMetaData walks every directory of the file, and of the sibling files
 * after it when multi-file images are supported, into TiffFrame objects; setPages then derives
 * size, data type and channel, Z and time counts from the first page and the ImageDescription, and
 * readFrameRows later seeks to the rows of one page and converts them to the image's byte order.
 * On writing, save5DImage first computes where each page's pixel data and directory fall, then
 * streams the header, each frame through PixelEncoder and each directory in turn. m_Pages is the
 * page list shared by these steps, indexed through _pageIndex.
 */
package com.api.image.formats;

import com.api.framework.geometry.RoiBox;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnableToCreateFileException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.attributes.IGenericFileAttributes;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.FileImageDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A TIFF image: uncompressed strips of 8 or 16 bit (or 32 bit float) greyscale or RGB pages.
 * Each page is one frame, or for RGB pages the frames of three channels. Pages follow each other
 * time point by time point, Z section by Z section, channel innermost; an ImageDescription of
 * the form "channels=N\nslices=N\nframes=N" written with the file gives these counts back, and
 * without it every page is a Z section. With multi-file images supported, the TIFF files beside
 * the one opened (same folder and suffix, in name order) continue its pages.
 *
 * Frames are read from the file when first used; the file is opened for each read.
 */
public class TiffImage extends FiveDImage
{
	public static FileFormat s_FileFormat;

	/**
	 * Standard TIFF tag numbers of the entries this class reads or writes.
	 */
	private static final int TAG_IMAGE_WIDTH = 256;
	private static final int TAG_IMAGE_LENGTH = 257;
	private static final int TAG_BITS_PER_SAMPLE = 258;
	private static final int TAG_COMPRESSION = 259;
	private static final int TAG_PHOTOMETRIC = 262;
	private static final int TAG_IMAGE_DESCRIPTION = 270;
	private static final int TAG_STRIP_OFFSETS = 273;
	private static final int TAG_SAMPLES_PER_PIXEL = 277;
	private static final int TAG_ROWS_PER_STRIP = 278;
	private static final int TAG_STRIP_BYTE_COUNTS = 279;
	private static final int TAG_X_RESOLUTION = 282;
	private static final int TAG_PLANAR_CONFIG = 284;
	private static final int TAG_RESOLUTION_UNIT = 296;
	private static final int TAG_SAMPLE_FORMAT = 339;
	/**
	 * First of three private tags holding minimum, maximum and mean intensity, read by setPages.
	 */
	private static final int TAG_INTENSITY_MIN = 65400;

	/** Wavelengths in nm given to the red, green and blue channels of an RGB file. */
	private static final int[] RGB_WAVELENGTHS = new int[] { 650, 530, 460 };

	/** Registers the TIFF format with the shared manager. */
	public static void registerFileFormat()
	{
		try {
			s_FileFormat = new FileFormat(TiffImage.class.getCanonicalName(), "TIFF Image File", ".tif", new String[] { ".tif", ".tiff" });
			s_FileFormat.setSigned16BitDataSupported(true);
			s_FileFormat.setFloatDataSupported(true);
			FileFormatManager.getSharedInstance().registerFileFormat(s_FileFormat);
		} catch (Exception ex) {
			Debug.warn("Exception registering TiffImage file format.");
		}
	}

	/**
	 * One page of a TIFF file as read: its file, directory entries and strip layout.
	 */
	public static class TiffFrame
	{
		private final File m_File;
		private final boolean m_BigEndian;
		private final IFDEntry[] m_IFDArray;
		private int m_Width;
		private int m_Height;
		/**
		 * Defaults stand for absent tags; with the 1 bit default getDataType returns -1, so a page
		 * without BitsPerSample is rejected.
		 */
		private int m_BitsPerSample = 1;
		private int m_SamplesPerPixel = 1;
		private int m_SampleFormat = 1;
		private int m_Photometric = 1;
		/**
		 * An absent RowsPerStrip makes the whole image one strip; getRowOffset caps the value at
		 * the height.
		 */
		private int m_RowsPerStrip = Integer.MAX_VALUE;
		private long[] m_StripOffsets = new long[0];

		TiffFrame(File file, boolean bigEndian, IFDEntry[] entries) throws UnsupportedFileFormatException, InvalidFileFormatException
		{
			m_File = file;
			m_BigEndian = bigEndian;
			m_IFDArray = entries;

			for (IFDEntry e : entries) {
				switch (e.getTag()) {
				case TAG_IMAGE_WIDTH:
					m_Width = (int) e.getValue();
					break;
				case TAG_IMAGE_LENGTH:
					m_Height = (int) e.getValue();
					break;
				case TAG_BITS_PER_SAMPLE:
					m_BitsPerSample = (int) e.getValue();
					break;
				case TAG_SAMPLES_PER_PIXEL:
					m_SamplesPerPixel = (int) e.getValue();
					break;
				case TAG_SAMPLE_FORMAT:
					m_SampleFormat = (int) e.getValue();
					break;
				case TAG_PHOTOMETRIC:
					m_Photometric = (int) e.getValue();
					break;
				case TAG_ROWS_PER_STRIP:
					m_RowsPerStrip = (int) Math.min(Integer.MAX_VALUE, e.getValue());
					break;
				case TAG_STRIP_OFFSETS:
					// All strip offsets are kept; strip byte counts are not needed, since
					// getRowOffset finds each row from its strip's offset and the row size.
					m_StripOffsets = e.getValues();
					break;
				case TAG_COMPRESSION:
					// In TIFF, compression 1 means none and planar configuration 1 stores the
					// samples of a pixel together; anything else is refused while the tags are
					// read.
					if (e.getValue() != 1) {
						throw new UnsupportedFileFormatException("Compressed TIFF (compression " + e.getValue() + ") is not supported");
					}
					break;
				case TAG_PLANAR_CONFIG:
					if (e.getValue() != 1) {
						throw new UnsupportedFileFormatException("Planar TIFF is not supported");
					}
					break;
				default:
					break;
				}
			}
			// Checked after the loop because tags may appear in any order.
			if (m_Width <= 0 || m_Height <= 0 || m_StripOffsets.length == 0) {
				throw new InvalidFileFormatException("TIFF page without size or strips in " + file);
			}
			if (getDataType() == -1) {
				throw new UnsupportedFileFormatException("TIFF of " + m_BitsPerSample + " bits, sample format " + m_SampleFormat + " is not supported");
			}
		}

		public IFDEntry[] getIFDArray()
		{
			return m_IFDArray;
		}

		public File getFile()
		{
			return m_File;
		}

		public int getWidth()
		{
			return m_Width;
		}

		public int getHeight()
		{
			return m_Height;
		}

		public int getSamplesPerPixel()
		{
			return m_SamplesPerPixel;
		}

		public boolean isRGB()
		{
			// Photometric interpretation 2 is RGB; extra samples such as alpha are stepped over by
			// the samples-per-pixel stride when reading.
			return m_Photometric == 2 && m_SamplesPerPixel >= 3;
		}

		/** The image data type of the samples, or -1 when it is not supported. */
		public int getDataType()
		{
			// Maps bits and TIFF sample format (1 unsigned, 2 signed, 3 float) to image data
			// types: 8 bit gives 1 signed or 2 unsigned, 16 bit 3 signed or 4 unsigned, 32 bit 7
			// float, 5 signed or 6 unsigned.
			switch (m_BitsPerSample) {
			case 8:
				return m_SampleFormat == 2 ? 1 : 2;
			case 16:
				return m_SampleFormat == 2 ? 3 : 4;
			case 32:
				return m_SampleFormat == 3 ? 7 : (m_SampleFormat == 2 ? 5 : 6);
			default:
				return -1;
			}
		}

		int getRowBytes()
		{
			// Bytes of one row with all samples interleaved; example: 512 wide with 3 samples of
			// 16 bits gives 3072.
			return m_Width * m_SamplesPerPixel * (m_BitsPerSample / 8);
		}

		long getRowOffset(int row)
		{
			// Example: with 16 rows per strip, row 37 lies in strip 2, 5 rows in, at offset[2] + 5
			// * rowBytes; without a RowsPerStrip tag rps is the height and every row is in strip
			// 0.
			final int rps = Math.min(m_RowsPerStrip, m_Height);
			final int strip = row / rps;
			return m_StripOffsets[strip] + (long) (row % rps) * getRowBytes();
		}
	}

	/**
	 * Extra tags written with each page by save5DImage, at most one per tag number.
	 */
	private final List<IFDEntry> m_TagEntries = new ArrayList<IFDEntry>();
	private boolean m_MultiFileImagesSupported;
	/**
	 * Channel served as channel 0 by getFrameData; 0 leaves channels unchanged.
	 */
	private int m_CurrentTiffChannel;
	/**
	 * Pages of all files in reading order; replaced wholesale by setPages and copied for clones.
	 */
	private List<TiffFrame> m_Pages = new ArrayList<TiffFrame>();
	/**
	 * True for RGB pages, where one page holds all three channels of a Z section and time point.
	 */
	private boolean m_RGBPages;

	public TiffImage() throws FailedToAllocateMemoryException
	{
		super();
		setImageInvertedAlongY(false);
		// CZT ordering matches the page order read and written here, with the channel varying
		// fastest.
		setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING.CZT_ORDERING);
	}

	@Override
	public FileFormat getFileFormat()
	{
		return s_FileFormat;
	}

	/** Adds a tag written with every page by save5DImage; it replaces a written tag of the same number. */
	public void addTagEntry(IFDEntry entry)
	{
		// Replacing in place keeps the list free of duplicate tag numbers.
		for (int i = 0; i < m_TagEntries.size(); ++i) {
			if (m_TagEntries.get(i).getTag() == entry.getTag()) {
				m_TagEntries.set(i, entry);
				return;
			}
		}
		m_TagEntries.add(entry);
	}

	/** Whether the TIFF files beside the opened one continue its pages. Set before initializeDecoder. */
	public void setMultiFileImagesSupported(boolean supported)
	{
		m_MultiFileImagesSupported = supported;
	}

	public boolean isMultiFileImagesSupported()
	{
		return m_MultiFileImagesSupported;
	}

	/**
	 * Makes channel the one this image serves as its channel 0, so that one channel of a multi
	 * channel file can be shown alone (each channel as its own clone).
	 */
	public void setCurrentTiffChannel(int channel)
	{
		m_CurrentTiffChannel = channel;
	}

	public int getCurrentTiffChannel()
	{
		return m_CurrentTiffChannel;
	}

	@Override
	public synchronized byte[] getFrameData(int c, int z, int t) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		// Only channel 0 is redirected; asking for any other channel still returns that channel.
		if (c == 0 && m_CurrentTiffChannel != 0) {
			return super.getFrameData(m_CurrentTiffChannel, z, t);
		}
		return super.getFrameData(c, z, t);
	}

	/** The page holding frame c, z, t, or null before the file is read or outside the image. */
	public TiffFrame getTiffFrame(int c, int z, int t)
	{
		final int index = _pageIndex(c, z, t);
		return index >= 0 && index < m_Pages.size() ? m_Pages.get(index) : null;
	}

	private int _pageIndex(int c, int z, int t)
	{
		if (m_RGBPages) {
			// RGB pages hold every channel, so c drops out and the index is t * Z + z.
			return t * getNumZSections() + z;
		}
		// Example with 3 channels and 5 Z sections: c 1, z 2, t 1 gives (1 * 5 + 2) * 3 + 1 = 22.
		return (t * getNumZSections() + z) * getNumChannels() + c;
	}

	/** The entry of tag among entries, or null. */
	public IFDEntry findTag(int tag, IFDEntry[] entries)
	{
		if (entries != null) {
			for (IFDEntry e : entries) {
				if (e.getTag() == tag) {
					return e;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType)
	{
		return decoderType == IDecoder.DECODER_TYPE.URI_DECODER;
	}

	/** Only files (a path or a URI) are read. */
	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException
	{
		m_Decoder = new TiffDecoder(this, FileImageDecoder.toUri(decoderType, decoderSrcObject));
	}

	/** True for a file that starts with a TIFF header. */
	@Override
	public boolean isValidImage(String filePath)
	{
		// A file under four bytes makes readFully throw, which answers false.
		try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
			final byte[] b = new byte[4];
			raf.readFully(b);
			// The byte order mark II or MM, followed by 42 in that byte order.
			return (b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0) || (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42);
		} catch (IOException ex) {
			return false;
		}
	}

	/** Whether frames are read through a file kept open between reads. */
	protected boolean keepsFileOpen()
	{
		// Each read opens and closes the file here; a subclass returning true makes TiffDecoder
		// keep one file open across reads.
		return false;
	}

	/**
	 * Builds a TIFF image holding the attributes of the source's image inside roi (null: all of
	 * it), ready to save the source's data.
	 */
	public static TiffImage copy5DImage(FiveDImageDataProcessor source, RoiBox roi) throws FailedToAllocateMemoryException
	{
		// A data processor that is not itself an image supplies its destination image.
		final FiveDImage src = source instanceof FiveDImage ? (FiveDImage) source : source.getDestinationImage();

		if (src == null) {
			Debug.warn("TiffImage::copy5DImage() - Failed to copy null source image.");
			return null;
		}
		final TiffImage dst = new TiffImage();
		// Without a ROI the source's default ROI is used.
		FiveDImage.cloneCommonAttributes(src, roi != null ? roi : src.createDefaultRoi(), dst);
		dst.setImageInvertedAlongY(false);
		// Matches the layout save5DImage writes: rows top down, channel varying fastest.
		dst.setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING.CZT_ORDERING);
		return dst;
	}

	/**
	 * Writes the ROI of the source (null: all of it) as a TIFF file. The attributes give the
	 * written pixel type (2: 8 bit, 3: signed 16 bit, 4: 16 bit, 7: float; -1 the source's type),
	 * its conversion, and for TiffFileAttributesModel monochrome pages or RGB pages of the first
	 * three channels. The tags added with addTagEntry are written with every page.
	 */
	@Override
	public void save5DImage(FiveDImageDataProcessor source, RoiBox roi, String destinationFile, IGenericFileAttributes attributes)
			throws FailedToAllocateMemoryException, ErrorProcessingFileException, UnsupportedFileFormatException,
			UnableToCreateFileException, FileNotFoundException, IOException
	{
		final FiveDImage src = source instanceof FiveDImage ? (FiveDImage) source : source.getDestinationImage();

		if (src == null) {
			throw new ErrorProcessingFileException("save5DImage() - No source image");
		}
		if (roi == null) {
			roi = src.createDefaultRoi();
		}
		if (attributes == null) {
			attributes = new TiffFileAttributesModel();
		}
		attributes.setDestinationFilePath(destinationFile);
		// -1 asks for the source's own type.
		int pixelType = attributes.getTransformPixelType();

		if (pixelType == -1) {
			pixelType = src.getDestinationDataType();
		}
		final int bits;
		final int sampleFormat;

		// Only these four types map to a TIFF bit depth and sample format; any other type,
		// including a source type such as unsigned 32 bit, is refused.
		switch (pixelType) {
		case 2:
			bits = 8;
			sampleFormat = 1;
			break;
		case 3:
			bits = 16;
			sampleFormat = 2;
			break;
		case 4:
			bits = 16;
			sampleFormat = 1;
			break;
		case 7:
			bits = 32;
			sampleFormat = 3;
			break;
		default:
			throw new UnsupportedFileFormatException("TIFF cannot be written with pixel type " + pixelType);
		}
		final GenericAttributes writeAttributes = new GenericAttributes(attributes, pixelType);
		// RGB pages are written only when the attributes are a TiffFileAttributesModel asking for
		// RGB photometric interpretation.
		final boolean rgb = attributes instanceof TiffFileAttributesModel
				&& ((TiffFileAttributesModel) attributes).getPhotometricInterpretation() == FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_RGB;
		final int width = roi.getWidth();
		final int height = roi.getHeight();
		final int numChannels = roi.getNumEnabledChannels();
		final int numZ = roi.getNumZSections();
		final int numT = roi.getNumTimePoints();
		final int samples = rgb ? 3 : 1;
		// Example: 2 Z sections, 3 time points and 4 channels give 24 monochrome pages or 6 RGB
		// pages.
		final int numPages = rgb ? numZ * numT : numZ * numT * numChannels;
		// Bytes of one page's pixels; every page has the same size.
		final long dataSize = (long) width * height * samples * (bits / 8);

		if (numPages == 0 || width <= 0 || height <= 0) {
			throw new ErrorProcessingFileException("save5DImage() - Nothing to write in the ROI");
		}
		// The header's byte order follows the byte array IO the pixels are written with, so the
		// file declares the order its data actually uses.
		final ByteOrder order = _byteOrderOf(getByteArrayIOObject());
		// Written on the first page only; setPages reads channels and frames back from it, while Z
		// sections follow from the page count.
		final String description = "channels=" + (rgb ? Math.min(numChannels, 3) : numChannels) + "\nslices=" + numZ + "\nframes=" + numT + "\n";

		// Layout: header, then for each page its pixel data followed by its directory.
		final List<List<IFDEntry>> pageEntries = new ArrayList<List<IFDEntry>>();
		// Computes where each page's data and directory go before anything is written, so every
		// directory can point to the next. Example: 11x3 8 bit monochrome pages hold 33 data
		// bytes; page 0 data starts at 8 and ends at 41, is padded to 42, and its directory starts
		// at 42.
		final long[] ifdOffsets = new long[numPages];
		long pos = 8;

		for (int p = 0; p < numPages; ++p) {
			final long dataOffset = pos;
			pos += dataSize;
			// TIFF directories start on an even offset, so an odd end of data gains one pad byte,
			// which _writeDirectory writes.
			pos += pos & 1;
			final List<IFDEntry> entries = _pageEntries(width, height, bits, samples, sampleFormat, rgb, dataOffset, dataSize, p == 0 ? description : null);
			pageEntries.add(entries);
			ifdOffsets[p] = pos;
			pos += _ifdSize(entries);
		}
		BufferedOutputStream out = null;

		try {
			try {
				// Only the opening failure becomes UnableToCreateFileException; later write errors
				// propagate as IOException.
				out = new BufferedOutputStream(new FileOutputStream(destinationFile));
			} catch (IOException ex) {
				throw new UnableToCreateFileException(ex);
			}
			setProgressBusy(false);
			setProgressPercentDone(0);
			// Header: byte order mark, 42, and the offset of the first directory.
			final ByteBuffer header = ByteBuffer.allocate(8).order(order);
			header.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
			header.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
			header.putShort((short) 42);
			header.putInt((int) ifdOffsets[0]);
			out.write(header.array());
			// Tracks the bytes written, counting each frame as dataSize bytes.
			long written = 8;
			final PixelEncoder pe = new PixelEncoder(source, roi, out, getByteArrayIOObject(), false);
			int page = 0;

			// The loop order t, z, c matches the page order of the first pass, so pageEntries and
			// ifdOffsets line up with page.
			for (int t = 0; t < numT; ++t) {
				final int timePoint = roi.getTimePointFromIndex(t);

				for (int z = 0; z < numZ; ++z) {
					final int section = roi.getZSectionFromIndex(z);

					if (rgb) {
						final int[] channels = new int[3];

						for (int s = 0; s < 3; ++s) {
							// Missing channels are passed as -1 for an RGB page with fewer than
							// three enabled channels.
							channels[s] = s < numChannels ? roi.getEnabledImageChannelIndex(s) : -1;
						}
						pe.writeRGBFrameToDestinationFile(channels, section, timePoint, writeAttributes);
						written = _writeDirectory(out, written + dataSize, pageEntries.get(page), ifdOffsets, page, order);
						++page;
					} else {
						for (int c = 0; c < numChannels; ++c) {
							pe.writeFrameToDestinationFile(roi.getEnabledImageChannelIndex(c), section, timePoint, 0, writeAttributes);
							written = _writeDirectory(out, written + dataSize, pageEntries.get(page), ifdOffsets, page, order);
							++page;
						}
					}
					setProgressPercentDone((int) (page * 100.0 / numPages));
				}
			}
		} finally {
			if (out != null) {
				// Flushed and closed even when a write fails.
				out.flush();
				out.close();
			}
		}
	}

	/** The byte order in which io writes numbers. */
	private static ByteOrder _byteOrderOf(InterfaceByteArrayIO io)
	{
		final byte[] probe = new byte[2];
		// Writes 1 as a short: a first byte of 1 means the low byte comes first.
		io.writeShort((short) 1, 0, probe);
		return probe[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
	}

	private List<IFDEntry> _pageEntries(int width, int height, int bits, int samples, int sampleFormat, boolean rgb, long dataOffset, long dataSize, String description)
	{
		// TreeMap keeps entries sorted by tag, as TIFF requires within a directory; tags from
		// addTagEntry are put last and so replace built-in ones of the same number.
		final TreeMap<Integer, IFDEntry> map = new TreeMap<Integer, IFDEntry>();
		map.put(TAG_IMAGE_WIDTH, new IFDEntry(TAG_IMAGE_WIDTH, IFDEntry.TYPE_LONG, width));
		map.put(TAG_IMAGE_LENGTH, new IFDEntry(TAG_IMAGE_LENGTH, IFDEntry.TYPE_LONG, height));
		final long[] bps = new long[samples];
		Arrays.fill(bps, bits);
		map.put(TAG_BITS_PER_SAMPLE, new IFDEntry(TAG_BITS_PER_SAMPLE, IFDEntry.TYPE_SHORT, bps));
		map.put(TAG_COMPRESSION, new IFDEntry(TAG_COMPRESSION, IFDEntry.TYPE_SHORT, (short) 1));
		map.put(TAG_PHOTOMETRIC, new IFDEntry(TAG_PHOTOMETRIC, IFDEntry.TYPE_SHORT, (short) (rgb ? 2 : 1)));
		if (description != null) {
			map.put(TAG_IMAGE_DESCRIPTION, new IFDEntry(TAG_IMAGE_DESCRIPTION, description));
		}
		map.put(TAG_STRIP_OFFSETS, new IFDEntry(TAG_STRIP_OFFSETS, IFDEntry.TYPE_LONG, (int) dataOffset));
		map.put(TAG_SAMPLES_PER_PIXEL, new IFDEntry(TAG_SAMPLES_PER_PIXEL, IFDEntry.TYPE_SHORT, (short) samples));
		// The whole page is one strip, with one offset and one byte count.
		map.put(TAG_ROWS_PER_STRIP, new IFDEntry(TAG_ROWS_PER_STRIP, IFDEntry.TYPE_LONG, height));
		map.put(TAG_STRIP_BYTE_COUNTS, new IFDEntry(TAG_STRIP_BYTE_COUNTS, IFDEntry.TYPE_LONG, (int) dataSize));
		map.put(TAG_PLANAR_CONFIG, new IFDEntry(TAG_PLANAR_CONFIG, IFDEntry.TYPE_SHORT, (short) 1));
		final long[] formats = new long[samples];
		Arrays.fill(formats, sampleFormat);
		map.put(TAG_SAMPLE_FORMAT, new IFDEntry(TAG_SAMPLE_FORMAT, IFDEntry.TYPE_SHORT, formats));

		for (IFDEntry e : m_TagEntries) {
			map.put(e.getTag(), e);
		}
		return new ArrayList<IFDEntry>(map.values());
	}

	private static int _padded(int size)
	{
		// Rounds an odd size up to even: 5 gives 6.
		return size + (size & 1);
	}

	private static long _ifdSize(List<IFDEntry> entries)
	{
		// Count (2 bytes), 12 bytes per entry and the next-directory offset (4), plus values over
		// 4 bytes stored out of line, each padded to even. Example: 13 entries with one 7 byte
		// value give 2 + 156 + 4 + 8 = 170.
		long size = 2 + 12L * entries.size() + 4;

		for (IFDEntry e : entries) {
			if (e.getDataSize() > 4) {
				size += _padded(e.getDataSize());
			}
		}
		return size;
	}

	/** Writes the directory of one page at ifdOffsets[page] (padding from position written). */
	private static long _writeDirectory(BufferedOutputStream out, long written, List<IFDEntry> entries, long[] ifdOffsets, int page, ByteOrder order) throws IOException
	{
		// The pad byte for the even directory offset computed in save5DImage.
		if ((written & 1) != 0) {
			out.write(0);
			++written;
		}
		final long ifdOffset = ifdOffsets[page];
		final ByteBuffer dir = ByteBuffer.allocate((int) _ifdSize(entries)).order(order);
		// Out-of-line values go into an area right after the entries and next offset, in entry
		// order.
		long extraOffset = ifdOffset + 2 + 12L * entries.size() + 4;
		final ByteBuffer extra = ByteBuffer.allocate((int) (_ifdSize(entries) - (2 + 12L * entries.size() + 4))).order(order);
		dir.putShort((short) entries.size());

		for (IFDEntry e : entries) {
			dir.putShort((short) e.getTag());
			dir.putShort((short) e.getType());
			dir.putInt(e.getCount());
			// At least 4 bytes, so an inline value fills the whole value field, left aligned and
			// zero padded.
			final ByteBuffer value = ByteBuffer.allocate(Math.max(4, _padded(e.getDataSize()))).order(order);
			_putValues(value, e);

			if (e.getDataSize() > 4) {
				dir.putInt((int) extraOffset);
				extra.put(value.array(), 0, _padded(e.getDataSize()));
				extraOffset += _padded(e.getDataSize());
			} else {
				dir.put(value.array(), 0, 4);
			}
		}
		// 0 ends the directory chain on the last page.
		dir.putInt(page + 1 < ifdOffsets.length ? (int) ifdOffsets[page + 1] : 0);
		dir.put(extra.array());
		out.write(dir.array());
		// Returns the position after the directory, which with matching sizes equals the next
		// page's data offset.
		return written + dir.capacity();
	}

	private static void _putValues(ByteBuffer buf, IFDEntry e)
	{
		if (e.getType() == IFDEntry.TYPE_ASCII) {
			// ASCII values end with a NUL.
			buf.put(e.getStringValue().getBytes(StandardCharsets.ISO_8859_1));
			buf.put((byte) 0);
			return;
		}
		for (long v : e.getValues()) {
			switch (IFDEntry.getTypeSize(e.getType())) {
			case 1:
				buf.put((byte) v);
				break;
			case 2:
				buf.putShort((short) v);
				break;
			case 4:
				buf.putInt((int) v);
				break;
			case 8:
				// Rationals are stored as two 4 byte values each, numerator then denominator,
				// taken one after another from the values list; other 8 byte types as one long.
				if (e.isRational()) {
					buf.putInt((int) v);
				} else {
					buf.putLong(v);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void retrieveImageInfo(DefaultMutableTreeNode root)
	{
		super.retrieveImageInfo(root);
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode("TIFF Properties");
		root.add(node);
		node.add(new DefaultMutableTreeNode("Pages: " + m_Pages.size()));
		// Only the tags of the first page are listed; the other pages must match it in size and
		// type.
		final TiffFrame first = m_Pages.isEmpty() ? null : m_Pages.get(0);

		if (first != null) {
			for (IFDEntry e : first.getIFDArray()) {
				node.add(new DefaultMutableTreeNode(e.toString()));
			}
		}
	}

	@Override
	public Object clone()
	{
		final TiffImage img = (TiffImage) super.clone();

		if (img != null) {
			// The clone gets its own page list so replacing pages in one image does not affect the
			// other; the TiffFrame objects are shared.
			img.m_Pages = new ArrayList<TiffFrame>(m_Pages);
		}
		return img;
	}

	/** Takes the pages read by the decoder and sets the image's size, type and channels from them. */
	void setPages(List<TiffFrame> pages, String description)
	{
		m_Pages = pages;
		final TiffFrame first = pages.get(0);
		m_RGBPages = first.isRGB();
		// Defaults: three channels for RGB, one otherwise, and one time point.
		int channels = m_RGBPages ? 3 : 1;
		int frames = 1;

		if (description != null) {
			for (String line : description.split("\n")) {
				final String[] kv = line.trim().split("=", 2);

				if (kv.length == 2) {
					try {
						// An RGB file always has three channels whatever the description says;
						// slices is not read, since Z sections follow from the page count.
						if (kv[0].equals("channels") && !m_RGBPages) {
							channels = Math.max(1, Integer.parseInt(kv[1].trim()));
						} else if (kv[0].equals("frames")) {
							frames = Math.max(1, Integer.parseInt(kv[1].trim()));
						}
					} catch (NumberFormatException ex) {
						// not a count written by save5DImage
					}
				}
			}
		}
		final int pagesPerSection = m_RGBPages ? 1 : channels;

		// Counts that do not divide the page count are dropped. Example: 24 pages with channels=2
		// and frames=3 give 4 Z sections; with 25 pages every page becomes a Z section.
		if (pages.size() % (pagesPerSection * frames) != 0) {
			channels = m_RGBPages ? 3 : 1;
			frames = 1;
		}
		setImageWidth(first.getWidth());
		setImageHeight(first.getHeight());
		setDestinationDataType(first.getDataType());
		setNumChannels(channels);
		setNumTimePoints(frames);
		setNumZSections(pages.size() / ((m_RGBPages ? 1 : channels) * frames));
		setCurrentTimeStartPoint(0);
		setCurrentTimeEndPoint(frames - 1);
		// Starts at the middle Z section, e.g. 2 of 4.
		setCurrentZTSection(getNumZSections() / 2, 0);

		for (int c = 0; c < channels && c < MAX_CHANNELS; ++c) {
			setChannelEnabled(c, true);
			setDefaultChannelEnabled(c, true);
			if (m_RGBPages) {
				setChannelWavelength(c, RGB_WAVELENGTHS[c]);
				final Color color = c == 0 ? Color.red : (c == 1 ? Color.green : Color.blue);
				setDefaultChannelColor(c, color);
				setAssignedChannelColor(c, color);
			}
		}
		// Projections carry the intensity statistics of their channel in the tags 65400 (minimum),
		// 65401 (maximum) and 65402 (mean); without them the readers compute them.
		final IFDEntry minTag = findTag(TAG_INTENSITY_MIN, first.getIFDArray());
		final IFDEntry maxTag = findTag(TAG_INTENSITY_MIN + 1, first.getIFDArray());
		final IFDEntry meanTag = findTag(TAG_INTENSITY_MIN + 2, first.getIFDArray());

		// Only channel 0 receives these statistics.
		if (minTag != null) {
			setChannelMinInten(0, (float) _numberOf(minTag));
		}
		if (maxTag != null) {
			setChannelMaxInten(0, (float) _numberOf(maxTag));
		}
		if (meanTag != null) {
			setChannelMeanInten(0, (float) _numberOf(meanTag));
		}
		final IFDEntry xRes = findTag(TAG_X_RESOLUTION, first.getIFDArray());
		final IFDEntry yRes = findTag(TAG_X_RESOLUTION + 1, first.getIFDArray());
		final IFDEntry unit = findTag(TAG_RESOLUTION_UNIT, first.getIFDArray());
		// Resolution unit 2 (inch, also assumed when absent) is 25400 um and 3 (centimetre) 10000
		// um; any other unit leaves the pixel size unset. Example: 300 pixels per inch give 84.67
		// um.
		final double umPerUnit = unit == null || unit.getValue() == 2 ? 25400.0 : (unit.getValue() == 3 ? 10000.0 : Double.NaN);

		if (!Double.isNaN(umPerUnit)) {
			if (xRes != null && xRes.getRationalValue() > 0) {
				setPixelDimension_um(0, umPerUnit / xRes.getRationalValue());
			}
			if (yRes != null && yRes.getRationalValue() > 0) {
				setPixelDimension_um(1, umPerUnit / yRes.getRationalValue());
			}
		}
	}

	/** The number a tag holds, whatever its type. */
	private static double _numberOf(IFDEntry entry)
	{
		switch (entry.getType()) {
		case IFDEntry.TYPE_FLOAT:
			// Float and double tags keep their raw bits in the value, which are turned back into
			// the number here.
			return Float.intBitsToFloat((int) entry.getValue());
		case IFDEntry.TYPE_DOUBLE:
			return Double.longBitsToDouble(entry.getValue());
		case IFDEntry.TYPE_RATIONAL:
		case IFDEntry.TYPE_SRATIONAL:
			return entry.getRationalValue();
		default:
			return entry.getValue();
		}
	}

	/** Reads the rows of one frame from its page, converted to the image's byte order. */
	boolean readFrameRows(int z, int c, int t, int startLine, int endLine, byte[] dest, RandomAccessFile openFile) throws IOException
	{
		// For RGB pages the channel picks the sample within a pixel; monochrome pages hold one
		// sample.
		final int sample = m_RGBPages ? c : 0;
		final TiffFrame page = getTiffFrame(c, z, t);

		// Returns false for a frame outside the pages or a sample the page lacks.
		if (page == null || sample >= page.getSamplesPerPixel()) {
			return false;
		}
		final int dataType = page.getDataType();
		final int pixelSize = FiveDImage.getDataTypeByteSize(dataType);
		final int spp = page.getSamplesPerPixel();
		final byte[] row = new byte[page.getRowBytes()];
		// The file's byte order; values are written to dest in the image's own byte order through
		// io.
		final ByteOrder order = page.m_BigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		final InterfaceByteArrayIO io = getByteArrayIOObject();
		RandomAccessFile raf = openFile;

		try {
			if (raf == null) {
				raf = new RandomAccessFile(page.getFile(), "r");
			}
			// Rows are packed from index 0 of dest, so it needs (endLine - startLine + 1) * width
			// * pixel size bytes.
			int out = 0;

			for (int y = startLine; y <= endLine; ++y) {
				// A kept-open file may be shared between threads, so a seek and its read must not
				// interleave with another's.
				synchronized (raf) {
					raf.seek(page.getRowOffset(y));
					raf.readFully(row);
				}
				final ByteBuffer buf = ByteBuffer.wrap(row).order(order);

				for (int x = 0; x < page.getWidth(); ++x) {
					// Byte index of the sample; example: RGB 8 bit, sample 2, x 4 gives (4 * 3 +
					// 2) * 1 = 14.
					final int in = (x * spp + sample) * pixelSize;
					double value;

					switch (dataType) {
					case 1:
						value = row[in];
						break;
					case 2:
						value = row[in] & 0xFF;
						break;
					case 3:
						value = buf.getShort(in);
						break;
					case 4:
						value = buf.getShort(in) & 0xFFFF;
						break;
					case 5:
						value = buf.getInt(in);
						break;
					case 6:
						// Masked so unsigned 32 bit values stay positive.
						value = buf.getInt(in) & 0xFFFFFFFFL;
						break;
					default:
						// Only type 7, 32 bit float, reaches here, since TiffFrame rejects other
						// types.
						value = buf.getFloat(in);
						break;
					}
					PixelEncoder.writePixel(io, dataType, value, dest, out);
					out += pixelSize;
				}
			}
		} finally {
			// Closes only a file opened here; a kept-open file belongs to the decoder.
			if (openFile == null && raf != null) {
				raf.close();
			}
		}
		return true;
	}

	/**
	 * Reads the directories of the TIFF file(s) of a TiffImage and its frames.
	 */
	private static class TiffDecoder extends FileImageDecoder
	{
		private final TiffImage m_Image;
		/**
		 * Used only when keepsFileOpen is true; holds the file of the last page read and is
		 * swapped when a page lies in another file.
		 */
		private RandomAccessFile m_OpenFile;
		private File m_OpenFileName;

		TiffDecoder(TiffImage image, URI uri)
		{
			super(uri, "TIFF");
			m_Image = image;
		}

		@Override
		public void closeDecoder()
		{
			_closeOpenFile();
		}

		private void _closeOpenFile()
		{
			if (m_OpenFile != null) {
				try {
					m_OpenFile.close();
				} catch (IOException ex) {
					Debug.warn(this, "closeDecoder() - Exception closing " + m_OpenFileName, ex);
				}
				m_OpenFile = null;
				m_OpenFileName = null;
			}
		}

		@Override
		public boolean readMetaData(URI uri) throws ErrorProcessingFileException, FileNotFoundException, InvalidFileFormatException,
				IOException, UnsupportedFileFormatException
		{
			final File file = new File(uri);

			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			final List<File> files = new ArrayList<File>();

			// Siblings with the same suffix, ignoring case, sorted by String.compareTo, so img10
			// sorts before img2.
			if (m_Image.isMultiFileImagesSupported() && file.getParentFile() != null) {
				final String suffix = _suffix(file.getName());
				final File[] siblings = file.getParentFile().listFiles();

				if (siblings != null) {
					for (File f : siblings) {
						if (f.isFile() && _suffix(f.getName()).equals(suffix)) {
							files.add(f);
						}
					}
				}
				files.sort(new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return a.getName().compareTo(b.getName());
					}
				});
				// The opened file comes first; files named before it are not part of its image.
				while (!files.isEmpty() && !files.get(0).equals(file)) {
					files.remove(0);
				}
			}
			// Without multi-file support, or when no sibling was kept, only the opened file is
			// read.
			if (files.isEmpty()) {
				files.add(file);
			}
			final List<TiffFrame> pages = new ArrayList<TiffFrame>();
			String description = null;

			for (File f : files) {
				final List<TiffFrame> filePages = _readDirectories(f);

				// Only the first file's first page gives the description; an absent one becomes ""
				// so later files cannot supply it.
				if (description == null && !filePages.isEmpty()) {
					final IFDEntry d = m_Image.findTag(TAG_IMAGE_DESCRIPTION, filePages.get(0).getIFDArray());
					description = d != null ? d.getStringValue() : "";
				}
				pages.addAll(filePages);
			}
			if (pages.isEmpty()) {
				throw new InvalidFileFormatException("No image in " + file);
			}
			for (TiffFrame p : pages) {
				// Every page must match the first page, which setPages uses for size and type.
				if (p.getWidth() != pages.get(0).getWidth() || p.getHeight() != pages.get(0).getHeight()
						|| p.getDataType() != pages.get(0).getDataType() || p.isRGB() != pages.get(0).isRGB()) {
					throw new UnsupportedFileFormatException("TIFF pages of different sizes or types in " + file);
				}
			}
			final String path = file.getPath();
			m_Image.setFullFilename(path);
			m_Image.setDisplayedImagePath(path);
			m_Image.setReferenceName(path);
			m_Image.setPages(pages, description);
			return true;
		}

		private static String _suffix(String name)
		{
			final int dot = name.lastIndexOf('.');
			// Example: "a.TIF" gives ".tif"; a name without a dot gives "".
			return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
		}

		private List<TiffFrame> _readDirectories(File file) throws IOException, InvalidFileFormatException, UnsupportedFileFormatException
		{
			final List<TiffFrame> pages = new ArrayList<TiffFrame>();

			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				final byte[] head = new byte[8];

				if (raf.length() < 8) {
					throw new InvalidFileFormatException("Not a TIFF file: " + file);
				}
				raf.readFully(head);
				final ByteOrder order;

				if (head[0] == 'I' && head[1] == 'I') {
					order = ByteOrder.LITTLE_ENDIAN;
				} else if (head[0] == 'M' && head[1] == 'M') {
					order = ByteOrder.BIG_ENDIAN;
				} else {
					throw new InvalidFileFormatException("Not a TIFF file: " + file);
				}
				final ByteBuffer hb = ByteBuffer.wrap(head).order(order);

				if (hb.getShort(2) != 42) {
					throw new InvalidFileFormatException("Not a TIFF file: " + file);
				}
				// The first directory offset, read as unsigned 32 bits.
				long ifd = hb.getInt(4) & 0xFFFFFFFFL;

				while (ifd != 0) {
					// Stops on an offset past the end, and caps the page count so a directory
					// chain that loops back cannot run forever.
					if (ifd + 2 > raf.length() || pages.size() > 100000) {
						throw new InvalidFileFormatException("Bad directory offset in " + file);
					}
					raf.seek(ifd);
					final byte[] countBytes = new byte[2];
					raf.readFully(countBytes);
					final int count = ByteBuffer.wrap(countBytes).order(order).getShort() & 0xFFFF;
					final byte[] dirBytes = new byte[count * 12 + 4];
					raf.readFully(dirBytes);
					final ByteBuffer dir = ByteBuffer.wrap(dirBytes).order(order);
					final IFDEntry[] entries = new IFDEntry[count];

					for (int i = 0; i < count; ++i) {
						entries[i] = _readEntry(raf, dir, i * 12, order);
					}
					pages.add(new TiffFrame(file, order == ByteOrder.BIG_ENDIAN, entries));
					// The 4 bytes after the entries give the next directory offset, 0 for the
					// last.
					ifd = dir.getInt(count * 12) & 0xFFFFFFFFL;
				}
			}
			return pages;
		}

		private static IFDEntry _readEntry(RandomAccessFile raf, ByteBuffer dir, int at, ByteOrder order) throws IOException, InvalidFileFormatException
		{
			final int tag = dir.getShort(at) & 0xFFFF;
			final int type = dir.getShort(at + 2) & 0xFFFF;
			final long count = dir.getInt(at + 4) & 0xFFFFFFFFL;
			final int typeSize = IFDEntry.getTypeSize(type);

			if (typeSize == 0) {
				// A type this reader does not know: the tag is kept without values.
				return new IFDEntry(tag, type, new long[0]);
			}
			final long size = typeSize * count;

			// Refuses value sizes over about 1 GB before allocating them.
			if (size > Integer.MAX_VALUE / 2) {
				throw new InvalidFileFormatException("Tag " + tag + " too large");
			}
			final ByteBuffer values;

			// Values of up to 4 bytes sit in the entry's own value field; larger ones lie at the
			// offset that field holds.
			if (size <= 4) {
				values = ByteBuffer.wrap(Arrays.copyOfRange(dir.array(), at + 8, at + 12)).order(order);
			} else {
				final byte[] b = new byte[(int) size];
				final long pos = raf.getFilePointer();
				raf.seek(dir.getInt(at + 8) & 0xFFFFFFFFL);
				raf.readFully(b);
				// The file position is restored after the out-of-line read.
				raf.seek(pos);
				values = ByteBuffer.wrap(b).order(order);
			}
			if (type == IFDEntry.TYPE_ASCII) {
				final byte[] b = new byte[(int) size];
				// Text stops at the first NUL.
				values.get(b, 0, (int) Math.min(size, values.capacity()));
				int len = 0;

				while (len < b.length && b[len] != 0) {
					++len;
				}
				return new IFDEntry(tag, new String(b, 0, len, StandardCharsets.ISO_8859_1));
			}
			final boolean rational = type == IFDEntry.TYPE_RATIONAL || type == IFDEntry.TYPE_SRATIONAL;
			// Rationals get two values per count, numerator then denominator, as _putValues writes
			// them back.
			final long[] v = new long[(int) (rational ? count * 2 : count)];

			for (int i = 0; i < v.length; ++i) {
				switch (rational ? 4 : typeSize) {
				case 1:
					// Signed types are sign extended; the others are masked to stay unsigned.
					v[i] = type == IFDEntry.TYPE_SBYTE ? values.get(i) : values.get(i) & 0xFF;
					break;
				case 2:
					v[i] = type == IFDEntry.TYPE_SSHORT ? values.getShort(i * 2) : values.getShort(i * 2) & 0xFFFF;
					break;
				case 4:
					v[i] = type == IFDEntry.TYPE_SLONG || type == IFDEntry.TYPE_SRATIONAL ? values.getInt(i * 4) : values.getInt(i * 4) & 0xFFFFFFFFL;
					break;
				default:
					v[i] = values.getLong(i * 8);
					break;
				}
			}
			return new IFDEntry(tag, type, v);
		}

		@Override
		public boolean readPixelData(URI uri, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer)
				throws ErrorProcessingFileException
		{
			try {
				RandomAccessFile open = null;

				// With a kept-open file the page is looked up first to know which file to hold
				// open.
				if (m_Image.keepsFileOpen()) {
					final TiffFrame page = m_Image.getTiffFrame(channelNumber, zSectionNumber, timePointNumber);

					if (page == null) {
						return false;
					}
					// Locked so two reads do not swap the open file under each other.
					synchronized (this) {
						if (m_OpenFile == null || !page.getFile().equals(m_OpenFileName)) {
							_closeOpenFile();
							m_OpenFile = new RandomAccessFile(page.getFile(), "r");
							m_OpenFileName = page.getFile();
						}
						open = m_OpenFile;
					}
				}
				return m_Image.readFrameRows(zSectionNumber, channelNumber, timePointNumber, startLine, endLine, destinationBuffer, open);
			} catch (IOException ex) {
				// I/O failures reach the caller as ErrorProcessingFileException with the cause
				// kept.
				throw new ErrorProcessingFileException("Failed to read TIFF frame of " + uri, ex);
			}
		}
	}

	/** The caller's attributes with the pixel type to write filled in. */
	private static class GenericAttributes extends com.api.image.formats.attributes.GenericFileAttributesModel
	{
		GenericAttributes(IGenericFileAttributes from, int pixelType)
		{
			// Only the pixel type, scaling method and destination path are carried over.
			setTransformPixelType(pixelType);
			setTransformScalingMethod(from.getTransformScalingMethod());
			setDestinationFilePath(from.getDestinationFilePath());
		}
	}
}
