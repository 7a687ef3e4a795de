/*
 * Wraps one image of a stack for scripts. Its indices come from the stack's image record, while
 * its size and pixels come from the image file, which asScannerImage loads once and keeps.
 * getRawData turns the frame bytes into floats, and the int and short variants convert those
 * floats again. Every pixel call therefore fetches the frame through getFrameData and builds new
 * arrays.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.scripting.IJyImageStackImage;

import java.io.File;

/**
 * Script-facing view of one image of an image stack. The image file is read when its pixels are
 * first asked for. The raw data arrays are indexed [column][row] in the order the rows are stored.
 */
public class JyImageStackImage implements IJyImageStackImage
{
	private final Image m_Image;
	private final String m_FilePath;
	private FiveDImage m_ScannerImage = null;

	public JyImageStackImage(ImageStack imageStack, Image image)
	{
		m_Image = image;
		// The path is fixed at construction from the stack's image folder and the image's file
		// name; the file is not opened here.
		m_FilePath = imageStack.getImagesElement().getPath() + File.separator + image.getFilename();
	}

	/**
	 * The pixels of the current Z section and time point of the first enabled channel (or
	 * channel 0) of an image, as data[column][row], for 8- and 16-bit unsigned data. Null when
	 * the frame cannot be read.
	 */
	public static float[][] getRawData(FiveDImage image)
	{
		int columns = image.getImageWidth();
		int rows = image.getImageHeight();
		// A negative first enabled channel falls back to channel 0.
		int channel = Math.max(0, image.getFirstEnabledChannel());
		byte[] frame;
		try
		{
			frame = image.getFrameData(channel, image.getCurrentZSection(), image.getCurrentTimePoint());
		}
		catch (Exception e)
		{
			Debug.warn("Failed to read the image data", e);
			return null;
		}
		InterfaceByteArrayIO reader = image.getByteArrayIOObject();
		// The bytes per pixel are worked out from the frame length. A 100 by 50 image with 10000
		// bytes gives 2, so 16-bit values are read. Math.max stops a division by zero for an empty
		// image.
		int bytesPerPixel = frame.length / Math.max(1, columns * rows);
		float[][] data = new float[columns][rows];
		int readPos = 0;
		for (int row = 0; row < rows; row++)
		{
			for (int column = 0; column < columns; column++)
			{
				// Pixels are stored row by row but placed as data[column][row]. An 8-bit byte is
				// masked to 0..255 so that it is not sign-extended.
				data[column][row] = (bytesPerPixel == 1) ? (frame[readPos] & 0xFF) : reader.readUShort(readPos, frame);
				readPos += bytesPerPixel;
			}
		}
		return data;
	}

	@Override
	public String getWellId()
	{
		return ImageStack.makeIdFromLabel(m_Image.getWellLabel());
	}

	@Override
	public int getFieldIndex()
	{
		return m_Image.getFieldIndex();
	}

	@Override
	public int getChannelIndex()
	{
		return m_Image.getWaveIndex();
	}

	@Override
	public int getTimeIndex()
	{
		return m_Image.getTimeIndex();
	}

	@Override
	public int getZIndex()
	{
		return m_Image.getZIndex();
	}

	@Override
	public int getColumns()
	{
		return asScannerImage().getImageWidth();
	}

	@Override
	public int getRows()
	{
		return asScannerImage().getImageHeight();
	}

	public float[][] getRawData()
	{
		return getRawData(asScannerImage());
	}

	@Override
	public int[][] getRawDataInt()
	{
		float[][] data = getRawData();
		int[][] values = new int[data.length][];
		for (int column = 0; column < data.length; column++)
		{
			values[column] = new int[data[column].length];
			for (int row = 0; row < data[column].length; row++)
			{
				// The floats are whole numbers from 0 to 65535, so this cast keeps them exactly.
				values[column][row] = (int) data[column][row];
			}
		}
		return values;
	}

	/**
	 * Values above 32767 come back negative, as 16-bit data in a short does.
	 */
	@Override
	public short[][] getRawDataShort()
	{
		float[][] data = getRawData();
		short[][] values = new short[data.length][];
		for (int column = 0; column < data.length; column++)
		{
			values[column] = new short[data[column].length];
			for (int row = 0; row < data[column].length; row++)
			{
				// The cast goes through int first, which keeps the low 16 bits; for example, 40000
				// becomes -25536.
				values[column][row] = (short) (int) data[column][row];
			}
		}
		return values;
	}

	/**
	 * Reads the image file on the first call.
	 */
	@Override
	public synchronized FiveDImage asScannerImage()
	{
		// The method is synchronized so that two callers arriving at once load the file only once.
		// If loading gives null, nothing is kept, and the next call tries again.
		if (m_ScannerImage == null)
		{
			m_ScannerImage = ImageUtil.loadImageFromFile(m_FilePath, null);
		}
		return m_ScannerImage;
	}
}
