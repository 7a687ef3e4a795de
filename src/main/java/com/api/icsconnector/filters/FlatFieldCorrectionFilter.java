/*
 * Loads a gain and an offset calibration image once, keeps their band 0 samples as float arrays,
 * and corrects 16 bit camera frames in place against them. setBinning averages both arrays down to
 * the binning of the frames and caches the result; filter then works only on those binned arrays.
 * setBinning must therefore be called with the frame's binning before filter, or a frame of
 * another size is refused and left unchanged. The binning and the binned arrays are state shared
 * by both methods, which is why both are synchronized.
 */
package com.api.icsconnector.filters;

import com.api.framework.util.Debug;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Flat field correction of camera images from a calibration: an offset (dark) image and a gain
 * (flat field) image, both at binning 1. A pixel becomes (raw - offset) * mean(gain) / gain, with
 * the calibration images binned (averaged) to the binning of the image corrected.
 */
public class FlatFieldCorrectionFilter
{
	private final String m_GainImageFileName;
	private final String m_OffsetImageFileName;
	private final long m_CalibrationFileCreated_ms;
	private final float[] m_Gain;
	private final float[] m_Offset;
	private final int m_Width;
	private final int m_Height;

	private int m_Binning = 1;
	private float[] m_BinnedGain;
	private float[] m_BinnedOffset;

	/**
	 * Reads both calibration images; they must have the same size.
	 */
	public FlatFieldCorrectionFilter(String gainImageFileName, String offsetImageFileName) throws IOException
	{
		m_GainImageFileName = gainImageFileName;
		m_OffsetImageFileName = offsetImageFileName;
		File gainFile = new File(gainImageFileName);
		// Only the gain file's modification time is kept. The date and time getters below format
		// it in the default time zone; a missing file gives 0, the epoch.
		m_CalibrationFileCreated_ms = gainFile.lastModified();
		BufferedImage gain = ImageIO.read(gainFile);
		BufferedImage offset = ImageIO.read(new File(offsetImageFileName));
		// ImageIO.read returns null when no installed reader can decode a file; that case becomes
		// an IOException here rather than a later NullPointerException.
		if (gain == null || offset == null)
		{
			throw new IOException("Cannot read the calibration images " + gainImageFileName + ", " + offsetImageFileName);
		}
		if (gain.getWidth() != offset.getWidth() || gain.getHeight() != offset.getHeight())
		{
			throw new IOException("The calibration images differ in size");
		}
		m_Width = gain.getWidth();
		m_Height = gain.getHeight();
		// Both arrays are row-major, with one entry per pixel, so pixel (x, y) is at y * m_Width +
		// x; _bin relies on this layout.
		m_Gain = _samples(gain.getRaster());
		m_Offset = _samples(offset.getRaster());
		// This produces the binning 1 arrays. The cache test in setBinning lets the call through
		// because m_BinnedGain is still null, even though m_Binning already starts at 1.
		setBinning(1);
	}

	private static float[] _samples(Raster raster)
	{
		// Reads band 0 of the whole raster into a newly allocated float array, row by row.
		return raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (float[]) null);
	}

	public String getGainImageFileName()
	{
		return m_GainImageFileName;
	}

	public String getOffsetImageFileName()
	{
		return m_OffsetImageFileName;
	}

	public String getCalibrationFileCreatedDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(m_CalibrationFileCreated_ms));
	}

	public String getCalibrationFileCreatedTime()
	{
		return new SimpleDateFormat("HH:mm:ss").format(new Date(m_CalibrationFileCreated_ms));
	}

	/**
	 * Bins the calibration images (by averaging) for images of this binning.
	 */
	public synchronized void setBinning(int binning)
	{
		// A binning of 0 or less is treated as 1, so callers cannot cause a division by zero in
		// _bin.
		int b = Math.max(1, binning);
		// Binned arrays are rebuilt only when the binning changes, so calling this for every frame
		// costs nothing after the first call.
		if (b == m_Binning && m_BinnedGain != null)
		{
			return;
		}
		m_Binning = b;
		m_BinnedGain = _bin(m_Gain, b);
		m_BinnedOffset = _bin(m_Offset, b);
	}

	private float[] _bin(float[] image, int b)
	{
		// Integer division drops the right columns and bottom rows that do not fill a whole bin.
		// For example, 2049 columns at binning 2 give 1024 binned columns, and column 2048 is
		// ignored.
		int w = m_Width / b;
		int h = m_Height / b;
		float[] out = new float[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				double sum = 0;
				for (int j = 0; j < b; j++)
				{
					for (int i = 0; i < b; i++)
					{
						// Reads the pixel at row y * b + j and column x * b + i of the full-size
						// image, which is the j, i pixel inside bin (x, y).
						sum += image[(y * b + j) * m_Width + x * b + i];
					}
				}
				// Averages rather than sums, so binned gain and offset keep the scale of single
				// pixels. At b = 2, four pixels of 10, 12, 14 and 16 give 13.
				out[y * w + x] = (float) (sum / (b * b));
			}
		}
		return out;
	}

	/**
	 * Corrects the image in place: unsigned 16 bit pixels, little-endian, width x height of them in
	 * the first length bytes. Returns false (and leaves the data) when the image does not match
	 * the calibration at the current binning.
	 */
	public synchronized boolean filter(byte[] data, int length, int width, int height)
	{
		// The frame must match the calibration at the current binning, and the buffer must hold
		// two bytes per pixel; otherwise nothing is written and false tells the caller.
		if (width != m_Width / m_Binning || height != m_Height / m_Binning || length < width * height * 2 || data.length < length)
		{
			Debug.warn(this, "Image of " + width + " x " + height + " does not match the flat field calibration at binning " + m_Binning);
			return false;
		}
		// The mean gain over the binned image is recomputed on each call. It scales the result so
		// that a pixel of average gain only loses its offset.
		double mean = 0;
		for (float g : m_BinnedGain)
		{
			mean += g;
		}
		mean /= m_BinnedGain.length;
		for (int i = 0; i < width * height; i++)
		{
			// Joins the low byte and the high byte into an unsigned value from 0 to 65535.
			int raw = (data[2 * i] & 0xff) | ((data[2 * i + 1] & 0xff) << 8);
			float gain = m_BinnedGain[i];
			// Example: raw 1100, offset 100, gain 0.8 and mean gain 1.0 give (1100 - 100) * 1.0 /
			// 0.8 = 1250. A gain of 0 or less only subtracts the offset, which avoids a division
			// by zero.
			double v = gain > 0 ? (raw - m_BinnedOffset[i]) * mean / gain : raw - m_BinnedOffset[i];
			// Rounds, then clamps to the 16 bit range. A raw value below its offset gives a
			// negative result, which is stored as 0; a result above 65535 is stored as 65535.
			int out = (int) Math.max(0, Math.min(65535, Math.round(v)));
			// Writes the corrected value back in the same low-byte-first order it was read in.
			data[2 * i] = (byte) (out & 0xff);
			data[2 * i + 1] = (byte) ((out >> 8) & 0xff);
		}
		return true;
	}

	public void showInfo()
	{
		System.out.println("Flat field correction: gain " + m_GainImageFileName + ", offset " + m_OffsetImageFileName + ", "
				+ m_Width + " x " + m_Height + ", binning " + m_Binning + ", created " + getCalibrationFileCreatedDate() + " "
				+ getCalibrationFileCreatedTime());
	}
}
