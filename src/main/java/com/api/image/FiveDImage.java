/*
 * Holds an image of up to five dimensions: its size and channel attributes, a cache of frame byte
 * arrays, and the listeners told of changes. Once m_Decoder is set, readMetaData fills the size,
 * data type and channel fields through it. getFrameData then reads each frame on its first request
 * and keeps it in m_Frames under a key that packs the channel, Z and time point. Pixel requests
 * arrive through getDataAtDomain and go either to an attached data source or to the
 * MemoryImageReader installed at construction. copy, cloneCommonAttributes and clone build derived
 * images, and they differ in which arrays they duplicate and which they share.
 */
package com.api.image;

import com.api.framework.geometry.RoiBox;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.FileFormat;
import com.api.image.formats.attributes.IGenericFileAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.IFiveDImageDecoder;
import com.api.image.formats.codecs.ImageDecoder;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.dataprocessors.IDataEncoder;
import com.api.image.processing.readers.MemoryImageReader;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An image of up to five dimensions: X and Y within a frame, then Z sections, channels and time
 * points. Frames are held in memory in the destination data type, in the byte order of
 * getByteArrayIOObject() and in stored row order (bottom row first when the image is inverted
 * along Y). A format subclass reads its frames through its decoder on first use.
 *
 * Data type codes: 1 signed byte, 2 unsigned byte, 3 signed 16 bit, 4 unsigned 16 bit,
 * 5 signed 32 bit, 6 unsigned 32 bit, 7 float, 8 double.
 */
public abstract class FiveDImage extends FiveDImageDataProcessor implements FiveDImageConstants, IFiveDImageDecoder, Cloneable
{
	/** Order in which the frames of the channels, Z sections and time points follow each other. */
	public enum FRAME_SEQUENCE_ORDERING
	{
		ZTC_ORDERING,
		CZT_ORDERING,
		ZCT_ORDERING
	}

	/** Image event IDs. */
	public static final int EVENT_CHANNEL_COLOR_CHANGE = 10;
	public static final int EVENT_FILE_CHANNEL_ATTRIBUTE_CHANGE = 11;
	public static final int EVENT_CHANNELS_ENABLED_CHANGE = 12;
	/** The image was (re)loaded or its size changed. */
	public static final int EVENT_IMAGE_CHANGED = 20;

	/** Channel slots every image has, whatever its number of channels. */
	public static final int MAX_CHANNELS = 15;

	/**
	 * Shared counter behind m_DataSetKeyID. Each constructor takes the next value under the class
	 * lock, so images get 1, 2, 3 and so on in creation order, even when built on several threads.
	 */
	private static int s_NextDataSetKey = 1;

	/**
	 * While this is null, readMetaData throws and getFrameData hands out zero-filled frames
	 * instead of reading them.
	 */
	protected ImageDecoder m_Decoder;
	/**
	 * Byte order helper that createPixelEncoder passes on and getByteArrayIOObject exposes;
	 * because the field is protected, a subclass can replace it.
	 */
	protected InterfaceByteArrayIO m_ByteArrayIO = new ByteArrayIOSwapped();

	private int m_ImageWidth;
	private int m_ImageHeight;
	private int m_NumChannels = 1;
	private int m_NumZSections = 1;
	private int m_NumTimePoints = 1;
	/**
	 * Taken from the constructor (2 by default) and carried over by copy; nothing else in this
	 * class reads it.
	 */
	private int m_FrameDimensionality = 2;
	private int m_SamplesPerPixel = 1;
	private double[] m_PixelDimension_um = new double[] { 1.0, 1.0, 1.0 };
	private boolean m_ImageInvertedAlongY;
	private FRAME_SEQUENCE_ORDERING m_FrameSequenceOrdering = FRAME_SEQUENCE_ORDERING.ZTC_ORDERING;
	private MultiChannelColoringMethod m_MultiChannelColoringMethod = MultiChannelColoringMethod.MULTI_CHANNEL_COLORING_CLOSEST_WAVELENGTH;
	private SingleChannelColoringMethod m_SingleChannelColoringMethod = SingleChannelColoringMethod.SINGLE_CHANNEL_COLORING_GREYSCALE;

	/**
	 * Every per-channel array below has MAX_CHANNELS slots, whatever getNumChannels says, so a
	 * channel index of 15 or more throws ArrayIndexOutOfBoundsException in the getters and
	 * setters.
	 */
	private String[] m_ChannelLabels = new String[MAX_CHANNELS];
	private int[] m_ChannelWavelengths = new int[MAX_CHANNELS];
	private boolean[] m_ChannelEnabled = new boolean[MAX_CHANNELS];
	private boolean[] m_DefaultChannelEnabled = new boolean[MAX_CHANNELS];
	private Color[] m_DefaultChannelColors = new Color[MAX_CHANNELS];
	private Color[] m_AssignedChannelColors = new Color[MAX_CHANNELS];
	private float[] m_ChannelMinInten = new float[MAX_CHANNELS];
	private float[] m_ChannelMaxInten = new float[MAX_CHANNELS];
	private float[] m_ChannelMeanInten = new float[MAX_CHANNELS];
	/**
	 * In the all-Z statistics a value of 0 counts as not set, and the getters then fall back to
	 * the plain channel statistic.
	 */
	private float[] m_ChannelAllZsMinInten = new float[MAX_CHANNELS];
	private float[] m_ChannelAllZsMaxInten = new float[MAX_CHANNELS];
	private float[] m_ChannelAllZsMeanInten = new float[MAX_CHANNELS];
	/**
	 * Updated by setChannelEnabled when a channel is switched on and by
	 * setMostRecentlyEnabledChannel; setChannelsEnabled leaves it alone.
	 */
	private int m_MostRecentlyEnabledChannel;

	private List<String> m_ImageComments = new ArrayList<String>();
	private String m_FullFilename;
	private String m_DisplayedImagePath;
	private String m_ReferenceName;

	private int m_CurrentZSection;
	private int m_CurrentTimePoint;
	private int m_CurrentTimeStartPoint;
	private int m_CurrentTimeEndPoint;
	private int m_DummyZSectionIndex;
	private int m_DummyTimePointIndex;

	private float[][][] m_TimeValues_sec;   // [C][Z][T]
	/**
	 * Cleared by cloneCommonAttributes; isTimeValuesValid also requires the array to exist.
	 */
	private boolean m_TimeValuesValid;

	private boolean m_ProgressBusy;
	private int m_ProgressPercentDone;
	/**
	 * Starts at the construction time; readMetaData and copy refresh it through
	 * updateLastModified.
	 */
	private long m_LastModified = System.currentTimeMillis();
	private int m_DataSetKeyID;

	/** Frames in memory, keyed by channel, Z section and time point. */
	private HashMap<Long, byte[]> m_Frames = new HashMap<Long, byte[]>();
	/**
	 * Keeps insertion order, so getUserData() returns entries in the order they were first added;
	 * a repeated key keeps its first position but takes the new value.
	 */
	private LinkedHashMap<String, Object> m_UserData = new LinkedHashMap<String, Object>();
	/**
	 * Changed only under the image lock; fireImageEvent works on a copy, so listeners may register
	 * or unregister while being notified.
	 */
	private Vector<ImageListener> m_ImageListeners = new Vector<ImageListener>();
	/** When set, pixel requests are served by this processor instead of by the image's frames. */
	private FiveDImageDataProcessor m_DataSource;

	protected FiveDImage() throws FailedToAllocateMemoryException
	{
		this(2);
	}

	protected FiveDImage(int nFrameDimensionality) throws FailedToAllocateMemoryException
	{
		super("FiveDImage");
		m_FrameDimensionality = nFrameDimensionality;
		synchronized (FiveDImage.class) {
			m_DataSetKeyID = s_NextDataSetKey++;
		}
		// Both color arrays start white, so each channel slot has a color rather than null.
		for (int i = 0; i < MAX_CHANNELS; ++i) {
			m_DefaultChannelColors[i] = Color.white;
			m_AssignedChannelColors[i] = Color.white;
		}
		// Only channel 0 starts enabled, which matches the single channel a fresh image has.
		m_ChannelEnabled[0] = true;
		m_DefaultChannelEnabled[0] = true;
		// Reader slot 0 is a MemoryImageReader over this image; clone installs a fresh one for the
		// copy.
		setDataReader(0, new MemoryImageReader(this));
	}

	// ---------------------------------------------------------------- format and decoding

	/** The file format of this image class, or null before it is registered. */
	public abstract FileFormat getFileFormat();

	/** Version of the image class's file handling. */
	public int getVersion()
	{
		return 1;
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType)
	{
		// The base class turns down only a null decoder type.
		return decoderType != null;
	}

	/** Whether the file at filePath holds an image of this class. */
	@Override
	public boolean isValidImage(String filePath)
	{
		// The base class answers false for every path.
		return false;
	}

	/**
	 * Writes the ROI of the source into destinationFile in this image's format. Formats that can
	 * be written override this.
	 */
	@Override
	public void save5DImage(FiveDImageDataProcessor source, RoiBox roi, String destinationFile, IGenericFileAttributes attributes)
			throws FailedToAllocateMemoryException, ErrorProcessingFileException, UnsupportedFileFormatException,
			com.api.image.exception.UnableToCreateFileException, FileNotFoundException, IOException
	{
		throw new UnsupportedFileFormatException("Saving is not supported for " + getClass().getSimpleName());
	}

	/**
	 * Reads the header of the source given to initializeDecoder, which fixes the size, data type
	 * and channel attributes. Fires EVENT_IMAGE_CHANGED.
	 */
	public boolean readMetaData() throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
			InvalidFileFormatException, IOException, UnsupportedDecoderTypeException, UnsupportedFileFormatException,
			com.api.image.exception.InvalidRequestForDecoderTypeException
	{
		// Without a decoder there is no header to read, and the exception names the call that has
		// to come first.
		if (m_Decoder == null) {
			throw new UnsupportedDecoderTypeException("readMetaData() - initializeDecoder was not called");
		}
		// Cached frames are dropped before the header is read, because a new header can change the
		// width, height or data type, and the old arrays would then have the wrong size.
		m_Frames.clear();
		final boolean ok = m_Decoder.readMetaData();
		updateLastModified();
		// The event fires even when the decoder reports false, so listeners see the cleared frames
		// either way.
		fireImageEvent(EVENT_IMAGE_CHANGED);
		return ok;
	}

	/**
	 * Reads every channel of Z section z and time point t into memory and makes them current. A
	 * frame that cannot be read is logged and left out.
	 */
	public void readZTSection(int z, int t)
	{
		// Each channel's frame ends up cached in m_Frames; a channel whose read fails is skipped
		// and the loop goes on.
		for (int c = 0; c < getNumChannels(); ++c) {
			try {
				getFrameData(c, z, t);
			} catch (ErrorProcessingFileException | FailedToAllocateMemoryException e) {
				Debug.warn(this, "readZTSection() - frame C:" + c + " Z:" + z + " T:" + t + " not read", e);
			}
		}
		// The current position moves to z and t even if some or all of the frames failed.
		setCurrentZTSection(z, t);
	}

	/** Closes the decoder and frees the frames that came from it. */
	public void close()
	{
		// Frames are freed only when a decoder exists; an image without one keeps the frames it
		// was given, since they could not be read again.
		if (m_Decoder != null) {
			m_Decoder.closeDecoder();
			m_Frames.clear();
		}
	}

	public InterfaceByteArrayIO getByteArrayIOObject()
	{
		return m_ByteArrayIO;
	}

	/**
	 * Builds the encoder that writes frames of source, inside roi, to out in this image's byte
	 * order, bottom row first when this image is inverted along Y.
	 */
	protected PixelEncoder createPixelEncoder(FiveDImageDataProcessor source, RoiBox roi, OutputStream out)
	{
		return new PixelEncoder(source, roi, out, m_ByteArrayIO, isImageInvertedAlongY());
	}

	// ---------------------------------------------------------------- frames

	private static long _frameKey(int c, int z, int t)
	{
		// Packs the three indices into one long with 21 bits each: c starts at bit 42, z at bit 21
		// and t takes the low bits. For c=1, z=2, t=3 the key is 2^42 + 2*2^21 + 3. Indices from 0
		// to 2097151 give distinct keys, and getFrameData rejects negative indices before packing.
		return ((long) c << 42) | ((long) z << 21) | t;
	}

	public static int getDataTypeByteSize(int dataType)
	{
		// Byte width for the data type codes listed at the top of the class; an unknown code gives
		// 0, which makes the line and frame sizes 0.
		switch (dataType) {
		case 1:
		case 2:
			return 1;
		case 3:
		case 4:
			return 2;
		case 5:
		case 6:
		case 7:
			return 4;
		case 8:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * The frame of channel c, Z section z and time point t. A frame not yet in memory is read
	 * through the decoder, or allocated as zeros when there is no decoder.
	 */
	public synchronized byte[] getFrameData(int c, int z, int t) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		// The indices are checked against the current size first, so a request outside the image
		// fails here instead of caching an unusable frame.
		if (c < 0 || c >= getNumChannels() || z < 0 || z >= getNumZSections() || t < 0 || t >= getNumTimePoints()) {
			throw new ErrorProcessingFileException("Frame C:" + c + " Z:" + z + " T:" + t + " is outside the image");
		}
		final long key = _frameKey(c, z, t);
		// A cached frame is returned as the same array every time, so a caller that writes into it
		// changes the image.
		byte[] frame = m_Frames.get(key);

		if (frame == null) {
			// The size follows the current width, samples per pixel, data type and height. It is a
			// long, so a frame over 2 GiB is reported rather than wrapped.
			final long size = getXYFrameSizeBytes();

			if (size > Integer.MAX_VALUE) {
				throw new FailedToAllocateMemoryException("Frame of " + size + " bytes is too large");
			}
			try {
				frame = new byte[(int) size];
			} catch (OutOfMemoryError err) {
				throw new FailedToAllocateMemoryException("Out of memory allocating a frame of " + size + " bytes");
			}
			// With a decoder and at least one row, rows 0 to height-1 are read into the new array.
			// The decoder takes z, c, t in that order, unlike this method. Without a decoder the
			// frame stays zero-filled.
			if (m_Decoder != null && getImageHeight() > 0) {
				if (!m_Decoder.readPixelData(z, c, t, 0, getImageHeight() - 1, frame)) {
					throw new ErrorProcessingFileException("Failed to read frame C:" + c + " Z:" + z + " T:" + t + " of " + getFullFilename());
				}
			}
			// Reached only after a successful read, so a failed read caches nothing and the next
			// request asks the decoder again.
			m_Frames.put(key, frame);
		}
		return frame;
	}

	/** Replaces the frame of channel c, Z section z and time point t. */
	public synchronized void setFrameData(int c, int z, int t, byte[] frame)
	{
		// The array is stored without checks on its size or the indices. It replaces any cached or
		// decoded frame for that key until clearFrames, close or readMetaData drops it.
		m_Frames.put(_frameKey(c, z, t), frame);
	}

	/** Drops every frame held in memory; frames with a decoder are read again on use. */
	public synchronized void clearFrames()
	{
		m_Frames.clear();
	}

	/**
	 * Serves the data through setDataSource's processor when one is set, else through this
	 * image's own reader.
	 */
	@Override
	public boolean getDataAtDomain(Object domain, IDataEncoder dataEncoder, int arrayOffset, byte[] data)
	{
		// An attached source takes every request and bypasses this image's frames entirely;
		// setDataSource(null) hands requests back to the image's own reader.
		if (m_DataSource != null) {
			return m_DataSource.getDataAtDomain(domain, dataEncoder, arrayOffset, data);
		}
		return super.getDataAtDomain(domain, dataEncoder, arrayOffset, data);
	}

	public void setDataSource(FiveDImageDataProcessor source)
	{
		m_DataSource = source;
	}

	public int getXYLineSizeBytes()
	{
		// Bytes per row: an image 512 pixels wide with one sample and a 2-byte type gives 512 * 1
		// * 2 = 1024.
		return getImageWidth() * getSamplesPerPixel() * getDestinationDataTypeByteSize();
	}

	public int getXYStripSizeInBytes(int numLines)
	{
		return getXYLineSizeBytes() * numLines;
	}

	public long getXYFrameSizeBytes()
	{
		// Widened to long before the multiplication, so large frames do not overflow int;
		// 1024-byte lines times 512 rows give 524288.
		return (long) getXYLineSizeBytes() * getImageHeight();
	}

	/** Byte offset of line within a frame that starts at frameOffset. */
	public long getLineOffsetInFrame(long frameOffset, int line)
	{
		return frameOffset + (long) getXYLineSizeBytes() * line;
	}

	public int getActiveDestinationNumDataColumns()
	{
		// These four read from getDestinationImage() rather than from this image, so their answers
		// can differ from this image's own size and type.
		return getDestinationImage().getImageWidth();
	}

	public int getActiveDestinationNumDataRows()
	{
		return getDestinationImage().getImageHeight();
	}

	public int getActiveDestinationDataType()
	{
		return getDestinationImage().getDestinationDataType();
	}

	public int getActiveDestinationDataTypeByteSize()
	{
		return getDestinationImage().getDestinationDataTypeByteSize();
	}

	/** A ROI covering the whole image and every enabled channel. */
	public RoiBox createDefaultRoi()
	{
		// The bounds are inclusive, hence the -1s; the channel flags passed are a copy, so the ROI
		// cannot alter the image's flags through them.
		return new RoiBox(0, 0, getImageWidth() - 1, getImageHeight() - 1,
				0, getNumZSections() - 1, 0, getNumTimePoints() - 1, getChannelEnabledArray());
	}

	// ---------------------------------------------------------------- size

	public int getImageWidth()
	{
		return m_ImageWidth;
	}

	public void setImageWidth(int width)
	{
		m_ImageWidth = width;
	}

	public int getImageHeight()
	{
		return m_ImageHeight;
	}

	public void setImageHeight(int height)
	{
		m_ImageHeight = height;
	}

	public int getCenterX()
	{
		// Integer division rounds down: an image 513 pixels wide has its centre at 256.
		return getImageWidth() / 2;
	}

	public int getCenterY()
	{
		return getImageHeight() / 2;
	}

	public int getNumChannels()
	{
		return m_NumChannels;
	}

	public void setNumChannels(int numChannels)
	{
		// Not bounded by MAX_CHANNELS; several loops over the channel arrays also stop at
		// MAX_CHANNELS for this reason.
		m_NumChannels = numChannels;
	}

	public synchronized int getNumZSections()
	{
		// The Z and time counts are read and written under the image lock, as is getFrameData,
		// which checks indices against them.
		return m_NumZSections;
	}

	public synchronized void setNumZSections(int zSections)
	{
		m_NumZSections = zSections;
	}

	public synchronized int getNumTimePoints()
	{
		return m_NumTimePoints;
	}

	public synchronized void setNumTimePoints(int timePoints)
	{
		m_NumTimePoints = timePoints;
	}

	public int getSamplesPerPixel()
	{
		return m_SamplesPerPixel;
	}

	public void setSamplesPerPixel(int samples)
	{
		m_SamplesPerPixel = samples;
	}

	/** Size of one pixel along axis 0 (X), 1 (Y) or 2 (Z) in micrometers. */
	public double getPixelDimension_um(int axis)
	{
		// The axis must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		return m_PixelDimension_um[axis];
	}

	public void setPixelDimension_um(int axis, double value)
	{
		m_PixelDimension_um[axis] = value;
	}

	public boolean isImageInvertedAlongY()
	{
		return m_ImageInvertedAlongY;
	}

	public void setImageInvertedAlongY(boolean inverted)
	{
		// Frames already in memory are not reordered when this changes; the flag only shapes
		// createPixelEncoder and what copy passes on.
		m_ImageInvertedAlongY = inverted;
	}

	public FRAME_SEQUENCE_ORDERING getFrameSequenceOrdering()
	{
		return m_FrameSequenceOrdering;
	}

	public void setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING ordering)
	{
		m_FrameSequenceOrdering = ordering;
	}

	// ---------------------------------------------------------------- current position

	public int getCurrentZSection()
	{
		return m_CurrentZSection;
	}

	public void setCurrentZSection(int z)
	{
		// The position setters accept any value; nothing checks it against the Z or time counts.
		m_CurrentZSection = z;
	}

	public int getCurrentTimePoint()
	{
		return m_CurrentTimePoint;
	}

	public void setCurrentTimePoint(int t)
	{
		m_CurrentTimePoint = t;
	}

	public void setCurrentZTSection(int z, int t)
	{
		m_CurrentZSection = z;
		m_CurrentTimePoint = t;
	}

	public void setCurrentTimeStartPoint(int t)
	{
		m_CurrentTimeStartPoint = t;
	}

	public void setCurrentTimeEndPoint(int t)
	{
		m_CurrentTimeEndPoint = t;
	}

	/** Z index this single section image stands for within a larger stack. */
	public int getDummyZSectionIndex()
	{
		return m_DummyZSectionIndex;
	}

	public void setDummyZSectionIndex(int z)
	{
		m_DummyZSectionIndex = z;
	}

	/** Time index this single time point image stands for within a larger series. */
	public int getDummyTimePointIndex()
	{
		return m_DummyTimePointIndex;
	}

	public void setDummyTimePointIndex(int t)
	{
		m_DummyTimePointIndex = t;
	}

	// ---------------------------------------------------------------- channels

	public String getChannelLabel(int index)
	{
		return m_ChannelLabels[index];
	}

	public void setChannelLabel(int index, String label)
	{
		m_ChannelLabels[index] = label;
	}

	public void setChannelLabel(int index, int label)
	{
		// Stores the number as decimal text, so 488 becomes "488", which getChannelWavelength can
		// parse back.
		setChannelLabel(index, String.valueOf(label));
	}

	/** The label as shown to the user; formats with coded labels override this. */
	public String getDisplayedChannelLabel(int index)
	{
		return getChannelLabel(index);
	}

	/** The wavelength of the channel in nm; the numeric label when none was set. */
	public int getChannelWavelength(int index)
	{
		// An explicit wavelength wins, and only a 0 falls back to the label. A label of " 525 "
		// yields 525 after trimming, and a non-numeric label yields 0.
		if (m_ChannelWavelengths[index] == 0 && m_ChannelLabels[index] != null) {
			try {
				return Integer.parseInt(m_ChannelLabels[index].trim());
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
		return m_ChannelWavelengths[index];
	}

	public void setChannelWavelength(int index, int wavelength_nm)
	{
		m_ChannelWavelengths[index] = wavelength_nm;
	}

	/** Sets both channel colors from the channel's wavelength. */
	public void setColorFromChannelWavelength(int index)
	{
		// A channel labelled 488, for example, gets Color.blue as both its default and its
		// assigned color.
		final Color c = getPrimaryColorFromWavelength(getChannelWavelength(index));
		setDefaultChannelColor(index, c);
		setAssignedChannelColor(index, c);
	}

	public boolean isChannelEnabled(int index)
	{
		return m_ChannelEnabled[index];
	}

	public void setChannelEnabled(int index, boolean enabled)
	{
		m_ChannelEnabled[index] = enabled;
		// Only switching a channel on updates the most recent channel; switching one off leaves it
		// pointing at the last channel enabled.
		if (enabled) {
			m_MostRecentlyEnabledChannel = index;
		}
	}

	public boolean[] getChannelEnabledArray()
	{
		// Returns a copy of all MAX_CHANNELS flags, so callers cannot change the enabled state
		// through it.
		return m_ChannelEnabled.clone();
	}

	/** Enables the channels flagged in enabled and fires EVENT_CHANNELS_ENABLED_CHANGE. */
	public void setChannelsEnabled(boolean[] enabled)
	{
		for (int i = 0; i < MAX_CHANNELS; ++i) {
			// Slots beyond the given array are switched off, so {true, false} leaves only channel
			// 0 enabled; m_MostRecentlyEnabledChannel is not touched.
			m_ChannelEnabled[i] = i < enabled.length && enabled[i];
		}
		fireImageEvent(EVENT_CHANNELS_ENABLED_CHANGE);
	}

	/** Number of enabled channels among the image's channels. */
	public int getNumEnabledChannels()
	{
		int n = 0;
		// Flags past getNumChannels are ignored, so a stale flag on an unused slot is not counted.
		for (int i = 0; i < getNumChannels() && i < MAX_CHANNELS; ++i) {
			if (m_ChannelEnabled[i]) {
				++n;
			}
		}
		return n;
	}

	/** The first enabled channel, or -1 when none is enabled. */
	public int getFirstEnabledChannel()
	{
		for (int i = 0; i < getNumChannels() && i < MAX_CHANNELS; ++i) {
			if (m_ChannelEnabled[i]) {
				return i;
			}
		}
		return -1;
	}

	public void setMostRecentlyEnabledChannel(int index)
	{
		m_MostRecentlyEnabledChannel = index;
	}

	public void setDefaultChannelEnabled(int index, boolean enabled)
	{
		m_DefaultChannelEnabled[index] = enabled;
	}

	public boolean[] getDefaultChannleEnabledArray()
	{
		// Returns a copy, as getChannelEnabledArray does.
		return m_DefaultChannelEnabled.clone();
	}

	public Color getDefaultChannelColor(int index)
	{
		return m_DefaultChannelColors[index];
	}

	public void setDefaultChannelColor(int index, Color c)
	{
		m_DefaultChannelColors[index] = c;
	}

	public Color getAssignedChannelColor(int index)
	{
		return m_AssignedChannelColors[index];
	}

	public void setAssignedChannelColor(int index, Color c)
	{
		m_AssignedChannelColors[index] = c;
	}

	public MultiChannelColoringMethod getMultiChannelColoringMethod()
	{
		return m_MultiChannelColoringMethod;
	}

	public SingleChannelColoringMethod getSingleChannelColoringMethod()
	{
		return m_SingleChannelColoringMethod;
	}

	/**
	 * The primary color for a wavelength in nm: blue below 500, green below 560, red below 820,
	 * white outside 380 to 820.
	 */
	public Color getPrimaryColorFromWavelength(int wavelength)
	{
		// Checked first, so anything below 380 or from 820 up comes out white. After that, 488
		// gives blue, 532 gives green and 561 gives red, since 560 is the last step.
		if (wavelength < 380 || wavelength >= 820) {
			return Color.white;
		}
		if (wavelength < 500) {
			return Color.blue;
		}
		if (wavelength < 560) {
			return Color.green;
		}
		return Color.red;
	}

	/** As getPrimaryColorFromWavelength(int) for a numeric label; white for any other label. */
	public Color getPrimaryColorFromWavelength(String label)
	{
		// A null or non-numeric label falls through to white rather than throwing.
		if (label != null) {
			try {
				return getPrimaryColorFromWavelength(Integer.parseInt(label.trim()));
			} catch (NumberFormatException ex) {
				// not a wavelength
			}
		}
		return Color.white;
	}

	/**
	 * The visible color of light of the given wavelength in nm (380 to 780), dimmed towards both
	 * ends of the spectrum; black outside it.
	 */
	public static Color wavelength2RGB(int wavelength)
	{
		double r = 0;
		double g = 0;
		double b = 0;
		final double w = wavelength;

		// Each band ramps one component linearly between its end points. For example, -(w - 440) /
		// 60 falls from 1 at 380 towards 0 at 440. At 470 nm green is (470 - 440) / 50 = 0.6 with
		// blue at 1, which gives (0, 153, 255).
		if (w >= 380 && w < 440) {
			r = -(w - 440) / (440 - 380);
			b = 1;
		} else if (w >= 440 && w < 490) {
			g = (w - 440) / (490 - 440);
			b = 1;
		} else if (w >= 490 && w < 510) {
			g = 1;
			b = -(w - 510) / (510 - 490);
		} else if (w >= 510 && w < 580) {
			r = (w - 510) / (580 - 510);
			g = 1;
		} else if (w >= 580 && w < 645) {
			r = 1;
			g = -(w - 645) / (645 - 580);
		} else if (w >= 645 && w <= 780) {
			r = 1;
		}

		double factor = 0;

		// The factor dims the color near both ends: it is 0.3 at 380 and rises to 1 at 420, and
		// from 701 it falls to 0.3 at 780. Outside 380 to 780 it is 0, so the result is black.
		if (w >= 380 && w < 420) {
			factor = 0.3 + 0.7 * (w - 380) / (420 - 380);
		} else if (w >= 420 && w < 701) {
			factor = 1;
		} else if (w >= 701 && w <= 780) {
			factor = 0.3 + 0.7 * (780 - w) / (780 - 700);
		}

		// The components are scaled to the range 0 to 255 and rounded.
		return new Color((int) Math.round(255 * r * factor), (int) Math.round(255 * g * factor), (int) Math.round(255 * b * factor));
	}

	/** Tells the image listeners that the channel colors changed. */
	public void triggerChannelColorChange()
	{
		fireImageEvent(EVENT_CHANNEL_COLOR_CHANGE);
	}

	/** Tells the image listeners that the file attributes (intensities) of a channel changed. */
	public void triggerFileChannelAttributeChange(int channel)
	{
		// The channel argument is not put into the event, so listeners learn only that some
		// channel changed.
		fireImageEvent(EVENT_FILE_CHANNEL_ATTRIBUTE_CHANGE);
	}

	// ---------------------------------------------------------------- intensities

	public float getChannelMinInten(int index)
	{
		return m_ChannelMinInten[index];
	}

	public void setChannelMinInten(int index, float value)
	{
		m_ChannelMinInten[index] = value;
	}

	public float getChannelMaxInten(int index)
	{
		return m_ChannelMaxInten[index];
	}

	public void setChannelMaxInten(int index, float value)
	{
		m_ChannelMaxInten[index] = value;
	}

	public float getChannelMeanInten(int index)
	{
		return m_ChannelMeanInten[index];
	}

	public void setChannelMeanInten(int index, float value)
	{
		m_ChannelMeanInten[index] = value;
	}

	/** Minimum over every Z section; the channel minimum when none was set. */
	public float getChannelAllZsMinInten(int index)
	{
		// Because 0 is a normal minimum, the stored all-Z minimum is used whenever either the
		// all-Z minimum or the all-Z maximum is non-zero. With min 0 and max 4095 stored, 0 is
		// returned rather than the channel minimum.
		return m_ChannelAllZsMinInten[index] != 0 || m_ChannelAllZsMaxInten[index] != 0 ? m_ChannelAllZsMinInten[index] : m_ChannelMinInten[index];
	}

	public void setChannelAllZsMinInten(int index, float value)
	{
		m_ChannelAllZsMinInten[index] = value;
	}

	/** Maximum over every Z section; the channel maximum when none was set. */
	public float getChannelAllZsMaxInten(int index)
	{
		// Here a stored 0 always counts as unset, so a real all-Z maximum or mean of 0 reads back
		// as the plain channel value.
		return m_ChannelAllZsMaxInten[index] != 0 ? m_ChannelAllZsMaxInten[index] : m_ChannelMaxInten[index];
	}

	public void setChannelAllZsMaxInten(int index, float value)
	{
		m_ChannelAllZsMaxInten[index] = value;
	}

	/** Mean over every Z section; the channel mean when none was set. */
	public float getChannelAllZsMeanInten(int index)
	{
		return m_ChannelAllZsMeanInten[index] != 0 ? m_ChannelAllZsMeanInten[index] : m_ChannelMeanInten[index];
	}

	public void setChannelAllZsMeanInten(int index, float value)
	{
		m_ChannelAllZsMeanInten[index] = value;
	}

	// ---------------------------------------------------------------- time values

	public void allocateTimeValueArray(int numChannels, int numZSections, int numTimePoints)
	{
		// Replaces any earlier times with zeros and marks them valid. The sizes are taken as
		// given, and the time getters and setters throw for indices outside them.
		m_TimeValues_sec = new float[numChannels][numZSections][numTimePoints];
		m_TimeValuesValid = true;
	}

	public void setTimeValue_sec(int c, int z, int t, float value)
	{
		m_TimeValues_sec[c][z][t] = value;
	}

	/** Seconds since the start for the frame; the time point index when no times are known. */
	public double getTimeValue_sec(int c, int z, int t)
	{
		if (m_TimeValues_sec == null) {
			// Without times, frame t is reported as t seconds, so t = 3 gives 3.0 for every
			// channel and Z section.
			return t;
		}
		return m_TimeValues_sec[c][z][t];
	}

	public boolean isTimeValuesValid()
	{
		// Validity needs both the flag, which cloneCommonAttributes clears, and an allocated
		// array.
		return m_TimeValuesValid && m_TimeValues_sec != null;
	}

	// ---------------------------------------------------------------- names, comments, user data

	public String getFullFilename()
	{
		return m_FullFilename;
	}

	public void setFullFilename(String name)
	{
		m_FullFilename = name;
	}

	/** The file name without its folder. */
	public String getFilename()
	{
		if (m_FullFilename == null) {
			return null;
		}
		// Only the last path element is kept: images/run1/a.ics gives a.ics.
		return new java.io.File(m_FullFilename).getName();
	}

	public void setDisplayedImagePath(String path)
	{
		m_DisplayedImagePath = path;
	}

	public void setReferenceName(String name)
	{
		m_ReferenceName = name;
	}

	public int getNumImageCommentLines()
	{
		return m_ImageComments.size();
	}

	public String getImageCommentLine(int index)
	{
		return m_ImageComments.get(index);
	}

	public void appendImageComments(String comment)
	{
		m_ImageComments.add(comment);
	}

	/** Every comment line, joined by line breaks. */
	public String getImageComments()
	{
		// The lines are joined with line breaks between them and no trailing break.
		return String.join("\n", m_ImageComments);
	}

	public void addUserData(String key, Object value)
	{
		m_UserData.put(key, value);
	}

	public Object getUserData(String key)
	{
		return m_UserData.get(key);
	}

	/** The user data in the order it was added. */
	public Map<String, Object> getUserData()
	{
		// This is the live map, not a copy, so changes made through it change the image's user
		// data.
		return m_UserData;
	}

	public int getDataSetKeyID()
	{
		return m_DataSetKeyID;
	}

	public void updateLastModified()
	{
		m_LastModified = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- progress

	public void setProgressBusy(boolean busy)
	{
		m_ProgressBusy = busy;
	}

	public void setProgressPercentDone(int percent)
	{
		m_ProgressPercentDone = percent;
	}

	// ---------------------------------------------------------------- listeners

	public synchronized void addImageListener(ImageListener listener)
	{
		m_ImageListeners.add(listener);
	}

	public synchronized void removeImageListener(ImageListener listener)
	{
		m_ImageListeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	protected void fireImageEvent(int id)
	{
		Vector<ImageListener> copy;

		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during dispatch, and the image lock is not held during callbacks.
		synchronized (this) {
			copy = (Vector<ImageListener>) m_ImageListeners.clone();
		}
		final ImageEvent event = new ImageEvent(this, id);

		// Calls run on the caller's thread in registration order, and an exception from one
		// listener stops the rest.
		for (ImageListener listener : copy) {
			listener.imageChanged(event);
		}
	}

	// ---------------------------------------------------------------- info, copy, clone

	/** Adds the general image properties under root. */
	public void retrieveImageInfo(DefaultMutableTreeNode root)
	{
		// Each call adds a new "Image Properties" node under root, so calling twice adds two.
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode("Image Properties");
		root.add(node);
		node.add(new DefaultMutableTreeNode("File: " + getFullFilename()));
		node.add(new DefaultMutableTreeNode("Width: " + getImageWidth()));
		node.add(new DefaultMutableTreeNode("Height: " + getImageHeight()));
		node.add(new DefaultMutableTreeNode("Channels: " + getNumChannels()));
		node.add(new DefaultMutableTreeNode("Z Sections: " + getNumZSections()));
		node.add(new DefaultMutableTreeNode("Time Points: " + getNumTimePoints()));
		node.add(new DefaultMutableTreeNode("Data Type: " + getDestinationDataType()));
		// Channel lines are numbered from 1 and stop at MAX_CHANNELS.
		for (int c = 0; c < getNumChannels() && c < MAX_CHANNELS; ++c) {
			node.add(new DefaultMutableTreeNode("Channel " + (c + 1) + ": " + getChannelLabel(c)
					+ " Min: " + getChannelMinInten(c) + " Max: " + getChannelMaxInten(c) + " Mean: " + getChannelMeanInten(c)));
		}
	}

	/**
	 * Copies the attributes of img (size, data type, channels, intensities, names, times); the
	 * frames are shared, not copied.
	 */
	public void copy(FiveDImage img)
	{
		// Copying from null or from the image itself does nothing.
		if (img == null || img == this) {
			return;
		}
		// Only attributes are copied; this image's m_Frames, m_Decoder, listeners and m_DataSource
		// stay as they were.
		m_ImageWidth = img.getImageWidth();
		m_ImageHeight = img.getImageHeight();
		m_NumChannels = img.getNumChannels();
		m_NumZSections = img.getNumZSections();
		m_NumTimePoints = img.getNumTimePoints();
		m_FrameDimensionality = img.m_FrameDimensionality;
		m_SamplesPerPixel = img.m_SamplesPerPixel;
		// Arrays are cloned, so later edits on either image do not reach the other; the Strings
		// and Colors inside them are shared, and both types are immutable.
		m_PixelDimension_um = img.m_PixelDimension_um.clone();
		m_ImageInvertedAlongY = img.m_ImageInvertedAlongY;
		m_FrameSequenceOrdering = img.m_FrameSequenceOrdering;
		m_MultiChannelColoringMethod = img.m_MultiChannelColoringMethod;
		m_SingleChannelColoringMethod = img.m_SingleChannelColoringMethod;
		// setDestinationDataType belongs to the superclass; calling it makes this image report the
		// source's data type.
		setDestinationDataType(img.getDestinationDataType());
		m_ChannelLabels = img.m_ChannelLabels.clone();
		m_ChannelWavelengths = img.m_ChannelWavelengths.clone();
		m_ChannelEnabled = img.m_ChannelEnabled.clone();
		m_DefaultChannelEnabled = img.m_DefaultChannelEnabled.clone();
		m_DefaultChannelColors = img.m_DefaultChannelColors.clone();
		m_AssignedChannelColors = img.m_AssignedChannelColors.clone();
		m_ChannelMinInten = img.m_ChannelMinInten.clone();
		m_ChannelMaxInten = img.m_ChannelMaxInten.clone();
		m_ChannelMeanInten = img.m_ChannelMeanInten.clone();
		m_ChannelAllZsMinInten = img.m_ChannelAllZsMinInten.clone();
		m_ChannelAllZsMaxInten = img.m_ChannelAllZsMaxInten.clone();
		m_ChannelAllZsMeanInten = img.m_ChannelAllZsMeanInten.clone();
		m_MostRecentlyEnabledChannel = img.m_MostRecentlyEnabledChannel;
		m_ImageComments = new ArrayList<String>(img.m_ImageComments);
		m_FullFilename = img.m_FullFilename;
		m_DisplayedImagePath = img.m_DisplayedImagePath;
		m_ReferenceName = img.m_ReferenceName;
		m_CurrentZSection = img.m_CurrentZSection;
		m_CurrentTimePoint = img.m_CurrentTimePoint;
		m_CurrentTimeStartPoint = img.m_CurrentTimeStartPoint;
		m_CurrentTimeEndPoint = img.m_CurrentTimeEndPoint;
		m_DummyZSectionIndex = img.m_DummyZSectionIndex;
		m_DummyTimePointIndex = img.m_DummyTimePointIndex;
		m_TimeValuesValid = img.m_TimeValuesValid;
		// Time values are copied row by row, with each [c][z] array cloned, so the two images
		// share no time array.
		if (img.m_TimeValues_sec != null) {
			m_TimeValues_sec = new float[img.m_TimeValues_sec.length][][];
			for (int c = 0; c < m_TimeValues_sec.length; ++c) {
				m_TimeValues_sec[c] = new float[img.m_TimeValues_sec[c].length][];
				for (int z = 0; z < m_TimeValues_sec[c].length; ++z) {
					m_TimeValues_sec[c][z] = img.m_TimeValues_sec[c][z].clone();
				}
			}
		} else {
			m_TimeValues_sec = null;
		}
		// The user-data map is new, but the values in it are the same objects.
		m_UserData = new LinkedHashMap<String, Object>(img.m_UserData);
		updateLastModified();
	}

	/**
	 * Copies onto dst the attributes of src that lie inside roi: its size, the enabled channels
	 * of roi (in order), its Z sections and time points.
	 */
	public static void cloneCommonAttributes(FiveDImage src, RoiBox roi, FiveDImage dst)
	{
		// Starts from a full copy, then narrows the size, channels, Z sections and time points to
		// the ROI.
		dst.copy(src);
		dst.setImageWidth(roi.getWidth());
		dst.setImageHeight(roi.getHeight());
		final int numChannels = roi.getNumEnabledChannels();
		dst.setNumChannels(numChannels);
		dst.setNumZSections(roi.getNumZSections());
		dst.setNumTimePoints(roi.getNumTimePoints());

		for (int c = 0; c < MAX_CHANNELS; ++c) {
			// Destination channel c takes the source channel that
			// roi.getEnabledImageChannelIndex(c) names. If that call gives 1 for c = 0 and 3 for c
			// = 1, destination channel 0 takes source channel 1 and destination channel 1 takes
			// source channel 3. Slots from numChannels up, or where the call gives -1, are
			// cleared.
			final int srcC = c < numChannels ? roi.getEnabledImageChannelIndex(c) : -1;

			if (srcC != -1) {
				dst.m_ChannelLabels[c] = src.m_ChannelLabels[srcC];
				dst.m_ChannelWavelengths[c] = src.m_ChannelWavelengths[srcC];
				dst.m_DefaultChannelColors[c] = src.m_DefaultChannelColors[srcC];
				dst.m_AssignedChannelColors[c] = src.m_AssignedChannelColors[srcC];
				dst.m_ChannelMinInten[c] = src.m_ChannelMinInten[srcC];
				dst.m_ChannelMaxInten[c] = src.m_ChannelMaxInten[srcC];
				dst.m_ChannelMeanInten[c] = src.m_ChannelMeanInten[srcC];
				dst.m_ChannelAllZsMinInten[c] = src.m_ChannelAllZsMinInten[srcC];
				dst.m_ChannelAllZsMaxInten[c] = src.m_ChannelAllZsMaxInten[srcC];
				dst.m_ChannelAllZsMeanInten[c] = src.m_ChannelAllZsMeanInten[srcC];
				dst.m_ChannelEnabled[c] = true;
				dst.m_DefaultChannelEnabled[c] = true;
			} else {
				// Cleared slots keep the colors and intensities that copy left in them; only the
				// label and the enabled flags are reset.
				dst.m_ChannelLabels[c] = null;
				dst.m_ChannelEnabled[c] = false;
				dst.m_DefaultChannelEnabled[c] = false;
			}
		}
		// Times are dropped because their [C][Z][T] indices refer to the source. The current
		// position goes back to 0, 0, which lies inside any non-empty ROI.
		dst.m_TimeValues_sec = null;
		dst.m_TimeValuesValid = false;
		dst.setCurrentZTSection(0, 0);
	}

	/** A copy with its own attributes and frames table; the frame arrays themselves are shared. */
	@Override
	public Object clone()
	{
		try {
			// super.clone copies every field by reference, and each mutable container is replaced
			// below. The data set key ID and the decoder stay the same as in this image.
			final FiveDImage img = (FiveDImage) super.clone();
			// New table holding the same byte arrays: writing pixels into a frame of one image
			// changes the other, but setFrameData or clearFrames on one does not.
			img.m_Frames = new HashMap<Long, byte[]>(m_Frames);
			// The copy starts with no listeners, and further down with no data source.
			img.m_ImageListeners = new Vector<ImageListener>();
			img.m_UserData = new LinkedHashMap<String, Object>(m_UserData);
			img.m_ImageComments = new ArrayList<String>(m_ImageComments);
			img.m_PixelDimension_um = m_PixelDimension_um.clone();
			img.m_ChannelLabels = m_ChannelLabels.clone();
			img.m_ChannelWavelengths = m_ChannelWavelengths.clone();
			img.m_ChannelEnabled = m_ChannelEnabled.clone();
			img.m_DefaultChannelEnabled = m_DefaultChannelEnabled.clone();
			img.m_DefaultChannelColors = m_DefaultChannelColors.clone();
			img.m_AssignedChannelColors = m_AssignedChannelColors.clone();
			img.m_ChannelMinInten = m_ChannelMinInten.clone();
			img.m_ChannelMaxInten = m_ChannelMaxInten.clone();
			img.m_ChannelMeanInten = m_ChannelMeanInten.clone();
			img.m_ChannelAllZsMinInten = m_ChannelAllZsMinInten.clone();
			img.m_ChannelAllZsMaxInten = m_ChannelAllZsMaxInten.clone();
			img.m_ChannelAllZsMeanInten = m_ChannelAllZsMeanInten.clone();
			img.m_DataSource = null;
			// Reader slot 0 gets a MemoryImageReader built around the copy rather than around this
			// image.
			img.setDataReader(0, new MemoryImageReader(img));
			return img;
		} catch (CloneNotSupportedException ex) {
			Debug.warn(this, "clone() - Exception performing clone.", ex);
			return null;
		}
	}
}
