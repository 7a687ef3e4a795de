/*
 * Builds an image in memory from other FiveDImages, each assigned by its attributes to one
 * channel, Z section and time point. addImage records the image, grows the channel, Z and time
 * counts and may copy channel labels and colors. getFrameData later finds the matching entry,
 * reads its frame and copies it pixel by pixel into the composite's own frame buffer, converting
 * data type and row order. m_Filled remembers which frames have been built, and every change to
 * the entry list or size clears both the frames and that set, so frames are rebuilt on next use.
 */
package com.api.image.formats;

import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.processing.PixelEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An image built from other images, each standing for one channel (at a Z section and time
 * point) of the composite. Frames are taken from the added images when first used: channel 0 of
 * the added image (for a TIFF its current channel), at the composite's Z section and time point
 * where the image has them, else at its first. Images of another size are cut or padded with
 * zeros at the right and bottom; their values are converted to the composite's data type.
 */
public class CompositeImage extends FiveDImage
{
	/**
	 * Pairs an added image with the attributes that place it; both are fixed once added.
	 */
	private static class Entry
	{
		final FiveDImage m_Image;
		final FiveDImageCompositeAttributes m_Attributes;

		Entry(FiveDImage image, FiveDImageCompositeAttributes attributes)
		{
			m_Image = image;
			m_Attributes = attributes;
		}
	}

	private final List<Entry> m_Entries = new ArrayList<Entry>();
	/**
	 * When true, images of another size are accepted and cut or padded; it is checked only when
	 * the size is not dynamic.
	 */
	private boolean m_SupportingUnequalImageSizes;
	/**
	 * When true, each added image can enlarge the composite; this branch is tried before the
	 * unequal-size check, so it wins when both flags are set.
	 */
	private boolean m_UseDynamicImageSize;
	/**
	 * Kept apart from the channel count so callers can tell how many channels were added since the
	 * last reinit.
	 */
	private int m_MaxChannelsAdded;
	/** Frames already built from their added image. */
	private final Set<Long> m_Filled = new HashSet<Long>();

	public CompositeImage() throws FailedToAllocateMemoryException
	{
		this(0, 0);
	}

	/** A composite showing Z section zIndex and time point timeIndex first. */
	public CompositeImage(int zIndex, int timeIndex) throws FailedToAllocateMemoryException
	{
		super();
		setImageInvertedAlongY(false);
		// Channel 0 starts disabled and the channel count at zero, so only channels given to
		// addImage become enabled and counted; negative indexes are clamped to 0.
		setChannelEnabled(0, false);
		setDefaultChannelEnabled(0, false);
		setNumChannels(0);
		setCurrentZTSection(Math.max(0, zIndex), Math.max(0, timeIndex));
	}

	/** Composites are built in memory and never saved in their own format. */
	@Override
	public FileFormat getFileFormat()
	{
		return null;
	}

	/** Only MEMORY_DECODER is accepted: the frames come from the added images. */
	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) throws UnsupportedDecoderTypeException
	{
		if (decoderType != IDecoder.DECODER_TYPE.MEMORY_DECODER) {
			throw new UnsupportedDecoderTypeException("Composite images are built in memory");
		}
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType)
	{
		return decoderType == IDecoder.DECODER_TYPE.MEMORY_DECODER;
	}

	/** Removes every added image and resets the channels; the next image added sets the size. */
	public void reinit()
	{
		m_Entries.clear();
		m_MaxChannelsAdded = 0;
		// clearFrames also empties m_Filled through the override at the end of the class; a width
		// and height of zero let the next addImage take its image's size.
		clearFrames();
		setImageWidth(0);
		setImageHeight(0);
		setNumChannels(0);
		for (int c = 0; c < MAX_CHANNELS; ++c) {
			setChannelEnabled(c, false);
			setDefaultChannelEnabled(c, false);
			setChannelAllZsMinInten(c, 0);
			setChannelAllZsMaxInten(c, 0);
		}
	}

	public void setSupportingUnequalImageSizes(boolean supporting)
	{
		m_SupportingUnequalImageSizes = supporting;
	}

	/** With a dynamic size, the composite grows to the widest and tallest image added. */
	public void setUseDynamicImageSize(boolean dynamic)
	{
		m_UseDynamicImageSize = dynamic;
	}

	/** One more than the highest channel index added. */
	public int getMaxChannelsAdded()
	{
		return m_MaxChannelsAdded;
	}

	/** The added images, in the order they were added. */
	public Collection<FiveDImage> getImages()
	{
		final List<FiveDImage> images = new ArrayList<FiveDImage>();

		for (Entry e : m_Entries) {
			images.add(e.m_Image);
		}
		return images;
	}

	/**
	 * Loads the image file at path and adds it. Returns the loaded image, or null when the file
	 * cannot be read or added.
	 */
	public FiveDImage addImage(String path, FiveDImageCompositeAttributes attributes, boolean readDataNow)
	{
		final FiveDImage image = ImageUtil.loadImageFromFile(path, null);

		if (image == null) {
			return null;
		}
		try {
			addImage(image, attributes, readDataNow, true);
		} catch (InvalidFileFormatException ex) {
			return null;
		}
		return image;
	}

	/**
	 * Adds image as the channel, Z section and time point of attributes.
	 *
	 * @param readDataNow reads the image's frame into the composite now rather than on first use.
	 * @param copyChannelAttributes gives the composite channel the label, colors and intensities
	 *        of the image's channel 0.
	 * @throws InvalidFileFormatException when the image has no size, or has another size while
	 *         unequal sizes are not supported and the size is not dynamic.
	 */
	public void addImage(FiveDImage image, FiveDImageCompositeAttributes attributes, boolean readDataNow, boolean copyChannelAttributes)
			throws InvalidFileFormatException
	{
		// An image without size could not supply any pixel, so it is rejected before anything
		// changes.
		if (image.getImageWidth() <= 0 || image.getImageHeight() <= 0) {
			throw new InvalidFileFormatException("Image without size: " + image.getFullFilename());
		}
		// Only the first image into an empty composite without a size sets the size, data type and
		// pixel dimensions; a PaddedImage presets its size and so skips this branch.
		if (m_Entries.isEmpty() && (getImageWidth() <= 0 || getImageHeight() <= 0)) {
			setImageWidth(Math.max(getImageWidth(), image.getImageWidth()));
			setImageHeight(Math.max(getImageHeight(), image.getImageHeight()));
			setDestinationDataType(image.getDestinationDataType());
			setPixelDimension_um(0, image.getPixelDimension_um(0));
			setPixelDimension_um(1, image.getPixelDimension_um(1));
			setPixelDimension_um(2, image.getPixelDimension_um(2));
		} else if (m_UseDynamicImageSize) {
			setImageWidth(Math.max(getImageWidth(), image.getImageWidth()));
			setImageHeight(Math.max(getImageHeight(), image.getImageHeight()));
			clearFrames();
		} else if (!m_SupportingUnequalImageSizes && (image.getImageWidth() != getImageWidth() || image.getImageHeight() != getImageHeight())) {
			throw new InvalidFileFormatException("Image of " + image.getImageWidth() + "x" + image.getImageHeight()
					+ " does not match the composite's " + getImageWidth() + "x" + getImageHeight());
		}
		final int channel = attributes.getChannel();

		if (channel < 0 || channel >= MAX_CHANNELS) {
			throw new InvalidFileFormatException("Channel " + channel + " is outside the composite");
		}
		m_Entries.add(new Entry(image, attributes));
		// The new entry may become the source of frames already built, so every cached frame is
		// dropped.
		clearFrames();
		m_MaxChannelsAdded = Math.max(m_MaxChannelsAdded, channel + 1);
		setNumChannels(Math.max(getNumChannels(), channel + 1));
		// Counts only grow: with attributes at Z section 2 and an image of 5 sections the
		// composite gets at least 5 sections; with a 1-section image it gets at least 3.
		setNumZSections(Math.max(getNumZSections(), Math.max(attributes.getZSection() + 1, image.getNumZSections())));
		setNumTimePoints(Math.max(getNumTimePoints(), Math.max(attributes.getTimePoint() + 1, image.getNumTimePoints())));
		setChannelEnabled(channel, true);
		setDefaultChannelEnabled(channel, true);

		if (copyChannelAttributes) {
			// A TIFF shown through one of its channels supplies that channel's attributes; other
			// images supply channel 0.
			final int src = image instanceof TiffImage ? ((TiffImage) image).getCurrentTiffChannel() : 0;
			setChannelLabel(channel, image.getChannelLabel(src));
			setChannelWavelength(channel, image.getChannelWavelength(src));
			setDefaultChannelColor(channel, image.getDefaultChannelColor(src));
			setAssignedChannelColor(channel, image.getAssignedChannelColor(src));
			setChannelMinInten(channel, image.getChannelMinInten(src));
			setChannelMaxInten(channel, image.getChannelMaxInten(src));
			setChannelMeanInten(channel, image.getChannelMeanInten(src));
		}
		// Applied after the copy, so a color given in the attributes overrides the one taken from
		// the image.
		if (attributes.getChannelColor() != null) {
			setDefaultChannelColor(channel, attributes.getChannelColor());
			setAssignedChannelColor(channel, attributes.getChannelColor());
		}
		if (readDataNow) {
			try {
				// Builds the frame now through the override below, so read errors surface here
				// rather than on first use; any failure is rewrapped as
				// InvalidFileFormatException.
				getFrameData(channel, Math.max(0, attributes.getZSection()), Math.max(0, attributes.getTimePoint()));
			} catch (Exception ex) {
				throw new InvalidFileFormatException("Failed to read " + image.getFullFilename() + ": " + ex.getMessage());
			}
		}
		updateLastModified();
		fireImageEvent(EVENT_IMAGE_CHANGED);
	}

	/**
	 * Looks only at entries of channel c. An exact Z and time match is returned at once; otherwise
	 * the last entry whose image has sections beyond z and time points beyond t wins, and if none
	 * does, the first entry of the channel. Example: for z 3 with entries A (1 section) then B (5
	 * sections), B is chosen.
	 */
	private Entry _findEntry(int c, int z, int t)
	{
		Entry best = null;

		for (Entry e : m_Entries) {
			if (e.m_Attributes.getChannel() != c) {
				continue;
			}
			if (e.m_Attributes.getZSection() == z && e.m_Attributes.getTimePoint() == t) {
				return e;
			}
			if (best == null || (e.m_Image.getNumZSections() > z && e.m_Image.getNumTimePoints() > t)) {
				best = e;
			}
		}
		return best;
	}

	/**
	 * The added image that stands for composite channel c at Z section z and time point t (the
	 * one the frame is built from), or null when no image was added for the channel.
	 */
	public FiveDImage findInMap(int c, int z, int t)
	{
		final Entry entry = _findEntry(c, z, t);
		return entry == null ? null : entry.m_Image;
	}

	/** The frame of composite channel c at z and t, built from the image added for it (zeros without one). */
	@Override
	public synchronized byte[] getFrameData(int c, int z, int t) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		// The entry is looked up before super.getFrameData so that a frame with no source is still
		// returned, as the base buffer.
		final Entry entry = _findEntry(c, z, t);
		final byte[] frame = super.getFrameData(c, z, t);

		// Frames already filled are returned as they are; the set is cleared together with the
		// frames, so a stale mark never skips a refill.
		if (entry == null || _filled(c, z, t)) {
			return frame;
		}
		final FiveDImage img = entry.m_Image;
		// An image with fewer sections or time points than asked for supplies its first one
		// instead.
		final int imgZ = z < img.getNumZSections() ? z : 0;
		final int imgT = t < img.getNumTimePoints() ? t : 0;
		// Always channel 0 of the source; a TiffImage redirects that to its current channel.
		final byte[] src = img.getFrameData(0, imgZ, imgT);
		// Only the overlapping area is copied, from the top left; pixels outside it keep the
		// values the base frame buffer holds. Example: a 64x64 image in a 100x50 composite copies
		// 64x50.
		final int w = Math.min(getImageWidth(), img.getImageWidth());
		final int h = Math.min(getImageHeight(), img.getImageHeight());
		final int srcSize = img.getDestinationDataTypeByteSize();
		final int dstSize = getDestinationDataTypeByteSize();

		for (int y = 0; y < h; ++y) {
			// Rows are mapped through each image's own Y inversion, so the picture stays upright
			// when exactly one of the two is inverted.
			final int srcRow = img.isImageInvertedAlongY() ? img.getImageHeight() - 1 - y : y;
			final int dstRow = isImageInvertedAlongY() ? getImageHeight() - 1 - y : y;

			for (int x = 0; x < w; ++x) {
				// Each pixel passes through a float, which converts between data types, such as an
				// 8 bit source into a 16 bit composite; offsets are in bytes, (row * width + x) *
				// bytes per pixel.
				final float v = PixelEncoder.readPixel(img.getByteArrayIOObject(), img.getDestinationDataType(), src, (srcRow * img.getImageWidth() + x) * srcSize);
				PixelEncoder.writePixel(getByteArrayIOObject(), getDestinationDataType(), v, frame, (dstRow * getImageWidth() + x) * dstSize);
			}
		}
		// Marked only after the whole copy, and getFrameData is synchronized, so no caller sees a
		// frame marked as filled before it is.
		m_Filled.add(_key(c, z, t));
		return frame;
	}

	/**
	 * Packs c, z and t into one long with 21 bits each for z and t; keys stay distinct while z and
	 * t are below 2^21.
	 */
	private static long _key(int c, int z, int t)
	{
		return ((long) c << 42) | ((long) z << 21) | t;
	}

	private boolean _filled(int c, int z, int t)
	{
		return m_Filled.contains(_key(c, z, t));
	}

	@Override
	public synchronized void clearFrames()
	{
		// The base frames and the filled marks are cleared together; clearing only the frames
		// would leave marks that stop them being rebuilt.
		super.clearFrames();
		m_Filled.clear();
	}
}
