/*
 * Turns source frames into the byte rows of a file: readRoiFrame pulls a whole frame from the
 * processor, undoes a Y-inverted storage order and cuts out the ROI as floats, top row first. The
 * write methods convert each value with PixelTransform, then _writeRows packs one plane, or three
 * interleaved sample planes, into rows in the encoder's byte order and writes them to the stream,
 * bottom row first when asked.
 */
package com.api.image.processing;

import com.api.framework.geometry.Region5D;
import com.api.framework.geometry.RoiBox;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDImage;
import com.api.image.analysis.FrameInfo;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.attributes.IGenericFileAttributes;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes frames of a source image or processor, cut to a ROI and converted to the pixel type of
 * the file attributes, to an output stream in a given byte order and row order.
 */
public class PixelEncoder
{
	private final FiveDImageDataProcessor m_Source;
	/**
	 * Its width and height size every plane and row; readRoiFrame does no bounds check, so the ROI
	 * has to lie inside the image.
	 */
	private final RoiBox m_Roi;
	private final OutputStream m_Out;
	private final InterfaceByteArrayIO m_ByteArrayIO;
	private final boolean m_BottomRowFirst;

	/**
	 * @param byteArrayIO gives the byte order of the written values.
	 * @param bottomRowFirst writes the rows of each frame from the bottom row up.
	 */
	public PixelEncoder(FiveDImageDataProcessor source, RoiBox roi, OutputStream out, InterfaceByteArrayIO byteArrayIO, boolean bottomRowFirst)
	{
		m_Source = source;
		m_Roi = roi;
		m_Out = out;
		m_ByteArrayIO = byteArrayIO;
		m_BottomRowFirst = bottomRowFirst;
	}

	/** The value of the pixel of dataType at offset in data; NaN for an unknown type. */
	public static float readPixel(InterfaceByteArrayIO io, int dataType, byte[] data, int offset)
	{
		switch (dataType) {
		// Type 1 reads a signed byte and 2 masks it to 0..255; 3 and 4 are signed and unsigned
		// 16-bit reads, 5 and 6 signed and unsigned 32-bit reads, and 7 a float.
		case 1:
			return data[offset];
		case 2:
			return data[offset] & 0xFF;
		case 3:
			return io.readShort(offset, data);
		case 4:
			return io.readUShort(offset, data);
		case 5:
			return io.readInt(offset, data);
		case 6:
			// Masking to long keeps values above Integer.MAX_VALUE positive, but a float holds 24
			// bits of mantissa, so 32-bit values above 16777216 are rounded.
			return io.readInt(offset, data) & 0xFFFFFFFFL;
		case 7:
			return io.readFloat(offset, data);
		default:
			return Float.NaN;
		}
	}

	/** Stores value, already in the range of dataType, at offset in data. */
	public static void writePixel(InterfaceByteArrayIO io, int dataType, double value, byte[] data, int offset)
	{
		switch (dataType) {
		case 1:
		case 2:
			// Casting through long then byte keeps the low 8 bits: 200.0 stores 0xC8, which
			// readPixel gives back as 200 for type 2 and -56 for type 1.
			data[offset] = (byte) (long) value;
			break;
		case 3:
		case 4:
			io.writeShort((short) (long) value, offset, data);
			break;
		case 5:
		case 6:
			// Type 5 is capped at Integer.MAX_VALUE and type 6 at 0xFFFFFFFF before the int cast,
			// so 3e9 for type 6 stores bits 0xB2D05E00, which read back unsigned as 3000000000.
			io.writeInt((int) Math.min((long) value, dataType == 5 ? Integer.MAX_VALUE : 0xFFFFFFFFL), offset, data);
			break;
		case 7:
			io.writeFloat((float) value, offset, data);
			break;
		default:
			break;
		}
	}

	/**
	 * The pixels of one frame of the source inside the ROI, as values, top row first.
	 */
	public float[] readRoiFrame(int channel, int zSection, int timePoint) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		final FiveDImage image = m_Source.getDestinationImage();
		final int width = image.getImageWidth();
		final int height = image.getImageHeight();
		final int dataType = image.getDestinationDataType();
		final int pixelSize = FiveDImage.getDataTypeByteSize(dataType);

		// A size of 0 marks a type getDataTypeByteSize does not know, and no buffer can be sized
		// from it.
		if (pixelSize == 0) {
			throw new ErrorProcessingFileException("Unsupported source data type " + dataType);
		}
		final byte[] data;

		try {
			data = new byte[width * height * pixelSize];
		} catch (OutOfMemoryError err) {
			throw new FailedToAllocateMemoryException("Out of memory reading a frame");
		}
		if (!m_Source.getDataAtDomain(new Region5D(channel, zSection, timePoint, 0, height - 1), data)) {
			throw new ErrorProcessingFileException("Failed to read frame C:" + channel + " Z:" + zSection + " T:" + timePoint);
		}
		final int left = m_Roi.getLeft();
		final int top = m_Roi.getTop();
		final int roiWidth = m_Roi.getWidth();
		final int roiHeight = m_Roi.getHeight();
		final float[] values = new float[roiWidth * roiHeight];
		final InterfaceByteArrayIO io = image.getByteArrayIOObject();

		for (int y = 0; y < roiHeight; ++y) {
			int storedRow = top + y;

			// Stored rows run bottom-up when the image is inverted along Y, so ROI row top + y
			// maps to height - 1 - (top + y): with height 100 and top 10, output row 0 comes from
			// stored row 89.
			if (image.isImageInvertedAlongY()) {
				storedRow = height - 1 - storedRow;
			}
			final int rowOffset = storedRow * width * pixelSize;

			for (int x = 0; x < roiWidth; ++x) {
				values[y * roiWidth + x] = readPixel(io, dataType, data, rowOffset + (left + x) * pixelSize);
			}
		}
		return values;
	}

	/**
	 * Writes one frame of the source inside the ROI, converted to the pixel type and by the method
	 * of fileAttributes.
	 *
	 * @param sample component of the pixel to write; frames served here have one component, so
	 *        only 0 is accepted.
	 * @return the statistics of the values written.
	 */
	public FrameInfo writeFrameToDestinationFile(int channel, int zSection, int timePoint, int sample, IGenericFileAttributes fileAttributes)
			throws ErrorProcessingFileException, FailedToAllocateMemoryException, IOException
	{
		if (sample != 0) {
			throw new ErrorProcessingFileException("Sample " + sample + " requested of one sample data");
		}
		final float[] values = readRoiFrame(channel, zSection, timePoint);
		final int srcType = m_Source.getDestinationImage().getDestinationDataType();
		int dstType = fileAttributes.getTransformPixelType();

		// With -1, source and destination types are equal, so only the scaling method can change
		// the values.
		if (dstType == -1) {
			dstType = srcType;
		}
		final PixelTransform.TransformMethod method = fileAttributes.getTransformScalingMethod();

		for (int i = 0; i < values.length; ++i) {
			// Values are replaced in place, so the statistics returned below describe the written
			// values, not the source ones.
			values[i] = (float) PixelTransform.transform(values[i], srcType, dstType, method);
		}
		_writeRows(new float[][] { values }, dstType);
		return FrameInfo.compute(values);
	}

	/**
	 * Writes the frames of up to three channels interleaved as the red, green and blue samples of
	 * each pixel; a channel of -1 writes zeros.
	 */
	public void writeRGBFrameToDestinationFile(int[] channels, int zSection, int timePoint, IGenericFileAttributes fileAttributes)
			throws ErrorProcessingFileException, FailedToAllocateMemoryException, IOException
	{
		final int srcType = m_Source.getDestinationImage().getDestinationDataType();
		int dstType = fileAttributes.getTransformPixelType();

		if (dstType == -1) {
			dstType = srcType;
		}
		final float[][] planes = new float[3][];

		for (int s = 0; s < 3; ++s) {
			// A missing or -1 slot gets a zero plane of ROI size, so _writeRows always sees three
			// planes; entries of channels past the third are ignored.
			if (s < channels.length && channels[s] != -1) {
				planes[s] = readRoiFrame(channels[s], zSection, timePoint);
				for (int i = 0; i < planes[s].length; ++i) {
					planes[s][i] = (float) PixelTransform.transform(planes[s][i], srcType, dstType, fileAttributes.getTransformScalingMethod());
				}
			} else {
				planes[s] = new float[m_Roi.getWidth() * m_Roi.getHeight()];
			}
		}
		_writeRows(planes, dstType);
	}

	private void _writeRows(float[][] planes, int dstType) throws IOException, ErrorProcessingFileException
	{
		final int pixelSize = FiveDImage.getDataTypeByteSize(dstType);

		if (pixelSize == 0) {
			throw new ErrorProcessingFileException("Unsupported destination data type " + dstType);
		}
		final int width = m_Roi.getWidth();
		final int height = m_Roi.getHeight();
		final int samples = planes.length;
		// One row buffer is reused for every row, with samples interleaved per pixel: width 4 with
		// three 2-byte samples gives 24 bytes, and sample s of pixel x starts at (x * 3 + s) * 2.
		final byte[] row = new byte[width * samples * pixelSize];

		for (int i = 0; i < height; ++i) {
			// With bottomRowFirst the last ROI row goes out first; the planes themselves stay top
			// row first.
			final int y = m_BottomRowFirst ? height - 1 - i : i;

			for (int x = 0; x < width; ++x) {
				for (int s = 0; s < samples; ++s) {
					writePixel(m_ByteArrayIO, dstType, planes[s][y * width + x], row, (x * samples + s) * pixelSize);
				}
			}
			m_Out.write(row);
		}
	}
}
