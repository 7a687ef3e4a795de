/*
 * Three float arrays hold the per-frame statistics. They are filled either through the setters or
 * by computeMinMaxMeanValues, which decodes each frame through the processor and hands it to
 * FrameInfo.compute. The getChannel methods then reduce one channel's frames, and getChannelSBR
 * divides the channel mean by the channel minimum. The arrays are sized once in the constructor,
 * so indices beyond those sizes throw, and frames never filled stay 0.
 */
package com.api.image.analysis;

import com.api.framework.geometry.Region5D;
import com.api.framework.geometry.RoiBox;
import com.api.image.FiveDImage;
import com.api.image.exception.InvalidPixelResultException;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

/**
 * Per-frame and per-channel minimum, maximum and mean intensities of an image, indexed
 * [channel][Z section][time point]. A channel's values are taken over all its frames; its mean
 * is the mean of the frame means.
 */
public class MinMaxMean
{
	private final int m_NumChannels;
	private final int m_NumZSections;
	private final int m_NumTimePoints;
	private final float[][][] m_FrameMin;
	private final float[][][] m_FrameMax;
	private final float[][][] m_FrameMean;

	public MinMaxMean(int numChannels, int numZSections, int numTimePoints)
	{
		m_NumChannels = numChannels;
		m_NumZSections = numZSections;
		m_NumTimePoints = numTimePoints;
		// Java zero-fills new arrays, so an unset frame reads as 0 in every statistic.
		m_FrameMin = new float[numChannels][numZSections][numTimePoints];
		m_FrameMax = new float[numChannels][numZSections][numTimePoints];
		m_FrameMean = new float[numChannels][numZSections][numTimePoints];
	}

	/** Sized for the enabled channels, Z sections and time points of roi. */
	public MinMaxMean(RoiBox roi)
	{
		// Only enabled channels are counted, so the first index has one slot per enabled channel.
		this(roi.getNumEnabledChannels(), roi.getNumZSections(), roi.getNumTimePoints());
	}

	public void setFrameMin(int c, int z, int t, float value)
	{
		m_FrameMin[c][z][t] = value;
	}

	public void setFrameMax(int c, int z, int t, float value)
	{
		m_FrameMax[c][z][t] = value;
	}

	public void setFrameMean(int c, int z, int t, float value)
	{
		m_FrameMean[c][z][t] = value;
	}

	public float getFrameMin(int c, int z, int t)
	{
		return m_FrameMin[c][z][t];
	}

	public float getFrameMax(int c, int z, int t)
	{
		return m_FrameMax[c][z][t];
	}

	public float getFrameMean(int c, int z, int t)
	{
		return m_FrameMean[c][z][t];
	}

	public float getChannelMin(int c)
	{
		// Starting from Float.MAX_VALUE, a channel with no Z sections or time points returns
		// Float.MAX_VALUE.
		float min = Float.MAX_VALUE;

		for (int z = 0; z < m_NumZSections; ++z) {
			for (int t = 0; t < m_NumTimePoints; ++t) {
				min = Math.min(min, m_FrameMin[c][z][t]);
			}
		}
		return min;
	}

	public float getChannelMax(int c)
	{
		// Likewise, with no frames this returns -Float.MAX_VALUE.
		float max = -Float.MAX_VALUE;

		for (int z = 0; z < m_NumZSections; ++z) {
			for (int t = 0; t < m_NumTimePoints; ++t) {
				max = Math.max(max, m_FrameMax[c][z][t]);
			}
		}
		return max;
	}

	public float getChannelMean(int c)
	{
		double sum = 0;

		for (int z = 0; z < m_NumZSections; ++z) {
			for (int t = 0; t < m_NumTimePoints; ++t) {
				sum += m_FrameMean[c][z][t];
			}
		}
		// Every frame carries the same weight, so when all frames are the same size this equals
		// the mean over all their pixels.
		return (float) (sum / (m_NumZSections * m_NumTimePoints));
	}

	/**
	 * Signal to background ratio of the channel: its mean over its minimum, the minimum standing
	 * for the background. NaN when the minimum is not above zero.
	 */
	public float getChannelSBR(int c)
	{
		final float min = getChannelMin(c);

		if (min <= 0) {
			return Float.NaN;
		}
		// Example: mean 300 and minimum 100 give 3.
		return getChannelMean(c) / min;
	}

	/**
	 * Reads every frame the processor serves, up to the sizes of this object, and stores its
	 * statistics.
	 *
	 * @throws InvalidPixelResultException when a frame cannot be read or has an unknown data type.
	 */
	public void computeMinMaxMeanValues(FiveDImageDataProcessor processor) throws InvalidPixelResultException
	{
		final FiveDImage image = processor.getDestinationImage();

		if (image == null) {
			throw new InvalidPixelResultException("No image to compute statistics of");
		}
		final int width = image.getImageWidth();
		final int height = image.getImageHeight();
		final int dataType = image.getDestinationDataType();
		final int pixelSize = FiveDImage.getDataTypeByteSize(dataType);

		// A pixel size of 0 marks a type with no known byte size. That, data type 8 or an empty
		// frame is rejected before any buffer is allocated.
		if (pixelSize == 0 || dataType == 8 || width <= 0 || height <= 0) {
			throw new InvalidPixelResultException("Cannot compute statistics of data type " + dataType + " at " + width + "x" + height);
		}
		// Both buffers are allocated once and reused for every frame.
		final byte[] data = new byte[width * height * pixelSize];
		final float[] values = new float[width * height];
		// Counts are clamped to both this object's sizes and the image's, so neither the arrays
		// nor the image are indexed out of range; frames beyond the image's extent keep 0.
		final int numC = Math.min(m_NumChannels, image.getNumChannels());
		final int numZ = Math.min(m_NumZSections, image.getNumZSections());
		final int numT = Math.min(m_NumTimePoints, image.getNumTimePoints());

		for (int c = 0; c < numC; ++c) {
			for (int z = 0; z < numZ; ++z) {
				for (int t = 0; t < numT; ++t) {
					// The processor supplies the pixels, while decoding uses the destination
					// image's data type and its getByteArrayIOObject.
					if (!processor.getDataAtDomain(new Region5D(c, z, t, 0, height - 1), data)) {
						throw new InvalidPixelResultException("Failed to read frame C:" + c + " Z:" + z + " T:" + t);
					}
					for (int i = 0; i < values.length; ++i) {
						values[i] = PixelEncoder.readPixel(image.getByteArrayIOObject(), dataType, data, i * pixelSize);
					}
					// Each frame's statistics overwrite any values set earlier through the
					// setters.
					final FrameInfo fi = FrameInfo.compute(values);
					m_FrameMin[c][z][t] = fi.getFrameMin();
					m_FrameMax[c][z][t] = fi.getFrameMax();
					m_FrameMean[c][z][t] = fi.getFrameMean();
				}
			}
		}
	}
}
