/*
 * Base for in-memory readers: it keeps a name and the image, and getDataBuffer hands subclasses
 * the image's frame for a channel, Z section and time point. Serving domains is left to
 * subclasses.
 */
package com.api.image.processing.readers;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;

/**
 * Base of the readers that serve an image's frames held in memory.
 */
public abstract class FiveDImageMemoryReader implements IDataReader
{
	private final String m_ReaderName;
	private final FiveDImage m_Image;

	protected FiveDImageMemoryReader(String readerName, FiveDImage image)
	{
		m_ReaderName = readerName;
		m_Image = image;
	}

	/**
	 * The live frame of channel, Z section and time point, in the image's stored row order;
	 * writing into it changes the image. Null when the frame cannot be read or allocated.
	 */
	public byte[] getDataBuffer(int channel, int zSection, int timePoint)
	{
		// Read and allocation failures are logged and turned into null, so callers must check for
		// null rather than catch an exception.
		try {
			return m_Image.getFrameData(channel, zSection, timePoint);
		} catch (ErrorProcessingFileException | FailedToAllocateMemoryException e) {
			Debug.warn(this, "getDataBuffer() - no frame C:" + channel + " Z:" + zSection + " T:" + timePoint, e);
			return null;
		}
	}
}
