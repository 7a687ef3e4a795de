/*
 * Reads a processor's pixels out of its source image's frames. getDataAtDomain takes the source
 * (index 0) and destination images from the processor and checks coordinates against the
 * destination size. It reads through _sourceRowOffset and _copyRows, which add the window offsets
 * that subclasses supply and undo a source stored bottom-up. A point comes back as a single value
 * written at arrayOffset, and lines and regions come back as encoded rows.
 */
package com.api.image.processing.readers;

import com.api.framework.geometry.Line5D;
import com.api.framework.geometry.Point5D;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.DataEncoderNoOp;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.dataprocessors.IDataEncoder;

/**
 * Serves a processor's data from the frames of its source image (source 0). The processor's
 * destination image gives the size served; a subclass moves the window with getSourceOffsetX
 * and getSourceOffsetY. Rows are handed out in the destination image's stored order.
 */
public class FiveDImagePooledDataBlockReader implements IDataReader
{
	/** Reading method: one line at a time. */
	public static final int READ_BY_LINE = 0;

	private final String m_ReaderName;
	private final FiveDImageDataProcessor m_Processor;
	private int m_DataReadingMethod = READ_BY_LINE;

	public FiveDImagePooledDataBlockReader(String readerName, FiveDImageDataProcessor processor)
	{
		m_ReaderName = readerName;
		m_Processor = processor;
	}

	public void setDataReadingMethod(int method)
	{
		m_DataReadingMethod = method;
	}

	/** Column of the source image that column 0 of the served data comes from. */
	protected int getSourceOffsetX()
	{
		return 0;
	}

	/** Row (top down) of the source image that row 0 of the served data comes from. */
	protected int getSourceOffsetY()
	{
		return 0;
	}

	@Override
	public boolean getDataAtDomain(Object domain, byte[] data)
	{
		return getDataAtDomain(domain, null, 0, data);
	}

	@Override
	public boolean getDataAtDomain(Object domain, IDataEncoder dataEncoder, int arrayOffset, byte[] data)
	{
		final FiveDImage src = m_Processor.getSourceImage(0);
		final FiveDImage dest = m_Processor.getDestinationImage();

		if (src == null || dest == null) {
			Debug.warn(this, "getDataAtDomain() - No source or destination image.");
			return false;
		}
		// No encoder means the rows are copied as raw source bytes.
		if (dataEncoder == null) {
			dataEncoder = new DataEncoderNoOp();
		}
		try {
			if (domain instanceof Point5D) {
				final Point5D pt = (Point5D) domain;
				final int x = (int) pt.getX();
				final int y = (int) pt.getY();

				// Bounds are those of the served image, not the source; the window offset is added
				// afterwards.
				if (x < 0 || y < 0 || x >= dest.getImageWidth() || y >= dest.getImageHeight()) {
					return false;
				}
				final byte[] frame = src.getFrameData((int) pt.getC(), (int) pt.getZ(), (int) pt.getT());
				final int pixelSize = src.getDestinationDataTypeByteSize();
				// Example: a source 512 wide with 2-byte pixels, offsets (10, 20), point (3, 4),
				// not inverted. Row 24 gives 24 × 512 × 2 = 24576, plus 13 × 2 = 26, so the pixel
				// is at byte 24602.
				final int offset = _sourceRowOffset(src, y) + (getSourceOffsetX() + x) * pixelSize;
				// A point is read with PixelEncoder.readPixel and written through writeFloat at
				// arrayOffset, not through the encoder.
				src.getByteArrayIOObject().writeFloat(PixelEncoder.readPixel(src.getByteArrayIOObject(), src.getDestinationDataType(), frame, offset), arrayOffset, data);
				return true;
			} else if (domain instanceof Line5D) {
				final Line5D line = (Line5D) domain;
				// A line is a region of one row.
				return _copyRows(src, dest, dataEncoder, line.getChannel(), line.getZSection(), line.getTimePoint(),
						line.getLineNumber(), line.getLineNumber(), arrayOffset, data);
			} else if (domain instanceof Region5D) {
				final Region5D region = (Region5D) domain;
				return _copyRows(src, dest, dataEncoder, region.getChannel(), region.getZSection(), region.getTimePoint(),
						region.getLineY1(), region.getLineY2(), arrayOffset, data);
			}
			// Other domain types fall through to false.
			Debug.warn(this, "getDataAtDomain() - Requested data using an unknown domain type.");
		} catch (Exception ex) {
			Debug.warn(this, "getDataAtDomain() - Exception reading data.", ex);
		}
		return false;
	}

	private int _sourceRowOffset(FiveDImage src, int y)
	{
		// The window offset is added in top-down rows first and only then flipped, so the crop
		// picks the same rows whatever the stored order; with height 100, row 24 is stored row 75.
		int srcRow = getSourceOffsetY() + y;

		if (src.isImageInvertedAlongY()) {
			srcRow = src.getImageHeight() - 1 - srcRow;
		}
		// The row stride is the full source width, so a narrower window still steps over whole
		// source rows.
		return srcRow * src.getImageWidth() * src.getDestinationDataTypeByteSize();
	}

	private boolean _copyRows(FiveDImage src, FiveDImage dest, IDataEncoder encoder, int c, int z, int t,
			int y1, int y2, int arrayOffset, byte[] data) throws Exception
	{
		final int height = dest.getImageHeight();
		final int width = dest.getImageWidth();

		// y1 and y2 may come in either order, but both must lie within the served height.
		if (y1 < 0 || y2 < 0 || y1 >= height || y2 >= height) {
			Debug.warn(this, "_copyRows() - Requested lines outside the image. Height:" + height + " Y1:" + y1 + " Y2:" + y2);
			return false;
		}
		final byte[] frame = src.getFrameData(c, z, t);
		final int pixelSize = src.getDestinationDataTypeByteSize();
		// Each output row advances by the served width in source-type bytes, so data needs (last −
		// first + 1) rows of this size from arrayOffset.
		final int lineSize = width * pixelSize;
		final int first = Math.min(y1, y2);
		final int last = Math.max(y1, y2);
		final int xOffset = getSourceOffsetX() * pixelSize;
		int out = arrayOffset;

		// In stored order of the destination: bottom row first when it is inverted along Y.
		if (dest.isImageInvertedAlongY()) {
			for (int y = last; y >= first; --y) {
				encoder.encode(src.getDestinationDataType(), width, frame, _sourceRowOffset(src, y) + xOffset, data, out);
				out += lineSize;
			}
		} else {
			for (int y = first; y <= last; ++y) {
				encoder.encode(src.getDestinationDataType(), width, frame, _sourceRowOffset(src, y) + xOffset, data, out);
				out += lineSize;
			}
		}
		return true;
	}
}
