package com.api.image.processing.readers;

import com.api.framework.geometry.Line5D;
import com.api.framework.geometry.Point5D;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.processing.dataprocessors.DataEncoderNoOp;
import com.api.image.processing.dataprocessors.IDataEncoder;

import java.io.IOException;

/**
 * The MemoryImageReader serves pixels, lines and regions from image
 * data that is already in memory.
 */
public class MemoryImageReader extends FiveDImageMemoryReader {

  /**
   * Local reference to the 5D image that we are serving pixels from.
   */
  private final FiveDImage m_5DImage;

  /**
   * Construct an instance.
   *
   * @param image is the image to read pixels and lines from.
   */
  public MemoryImageReader(FiveDImage image) {
      super("MemoryImageReader", image);
      m_5DImage = image;
  }

  /**
   * Use this constructor when you want to pass in a unique reader name to this
   * instance.  Only use this if you know what you're doing!
   * @param processorName contains the custom name of the reader.
   * @param image contains a reference to the loaded image.
   */
  public MemoryImageReader(String processorName, FiveDImage image) {
      super(processorName, image);
      m_5DImage = image;
  }

  /**
   * Return the internal reference to the 5D Image that this reader serves.
   * @return the 5D image.
   */
  public FiveDImage get5DImage() { return(m_5DImage); }

  @Override
  public boolean getDataAtDomain(Object domain, byte[] data) {
    // Delegates with no encoder and offset 0. The four-argument form swaps the null encoder for a
    // no-op one.
    return(getDataAtDomain(domain, null, 0, data));
  }

  @Override
  public boolean getDataAtDomain(Object domain, IDataEncoder dataEncoder, int arrayOffset, byte[] data) {
    boolean returnVal = false;

    // Swapping in a no-op encoder lets the line and region paths always call encode.
    if (dataEncoder == null) {
      dataEncoder = new DataEncoderNoOp();
    }

    // Points skip the encoder. The value is always written as a float through the image's
    // byte-array IO object, and the int casts truncate each coordinate toward zero.
    if (domain instanceof Point5D) {
      Point5D pt = (Point5D) domain;
      try {
        float value = _getSrcPixelAsFloat((int) pt.getC(), (int) pt.getX(), (int) pt.getY(), (int) pt.getZ(), (int) pt.getT());

        m_5DImage.getByteArrayIOObject().writeFloat(value, arrayOffset, data);
        returnVal = true;
      } catch (Exception e) {
        Debug.warn(this, "getDataAtDomain() - Exception getting pixel point.");
      }
    } else if (domain instanceof Line5D) {
      Line5D line = (Line5D) domain;
      try {
        returnVal = _getSourceDataLine(dataEncoder, line.getChannel(), line.getZSection(), line.getTimePoint(), line.getLineNumber(), arrayOffset, data);
        // True here means no exception was thrown and the helper reported that it filled the
        // buffer.
      } catch (Exception e) {
        Debug.warn(this, "getDataAtDomain() - Exception getting line data.", e);
      }
    } else if (domain instanceof Region5D) {
      Region5D region = (Region5D) domain;
      try {
        returnVal = _getSourceDataRegion(dataEncoder, region.getChannel(), region.getZSection(), region.getTimePoint(), region.getLineY1(), region.getLineY2(), arrayOffset, data);
      } catch (Exception e) {
        Debug.warn(this, "getDataAtDomain() - Exception getting region data.", e);
      }
    } else {
      Debug.warn(this, "getDataAtDomain() - Requested data using an unknown domain type.");
    }

    return(returnVal);
  }


  /**
   * This is for us to return the exact float value of the given pixel.
   * @param channel is the channel to get the data from.
   * @param x is the x pixel to get.
   * @param y is the y pixel to get.
   * @param z is the z pixel to get.
   * @param t is the time pixel to get.
   * @return the pixel value, or NaN if it could not be read.
   */
  private float _getSrcPixelAsFloat(int channel, int x, int y, int z, int t) throws IOException, FailedToAllocateMemoryException, ErrorProcessingFileException {
    float value = Float.NaN;

    int height = m_5DImage.getImageHeight();
    int width  = m_5DImage.getImageWidth();

    // Bounds are checked before the flip, so x and y are in the unflipped system. A miss leaves
    // the value as NaN.
    if ((y < height) && (x < width) && (x > -1) && (y > -1)) {
      if (m_5DImage.isImageInvertedAlongY()) {
        // With height 100, requested row 0 maps to stored row 99.
        y = height-1-y;
      }

      byte[] data = getDataBuffer(channel, z, t);

      if (data != null) {
        // Byte offset of the row. For width 512, 2 bytes per pixel and y 3, this is 3072.
        int offset = (width*m_5DImage.getDestinationDataTypeByteSize())*y;

        // A type code not matched below leaves the value as NaN.
        switch (m_5DImage.getDestinationDataType()) {
          case 2:  // For unsigned bytes we need to make them unsigned then return them as a float.
            value = (data[offset+x] & 0xFF);
            break;

          case 1:
            value = data[offset+x];
            break;

          case 3:
            // Multi-byte types step x by the element size: 2 bytes here, 4 for the float case.
            value = m_5DImage.getByteArrayIOObject().readShort(offset+(x*2), data);
            break;

          case 4:
            value = m_5DImage.getByteArrayIOObject().readUShort(offset+(x*2), data);
            break;

          case 7:
            value = m_5DImage.getByteArrayIOObject().readFloat(offset+(x*4), data);
            break;

        }
      }
    } else {
      Debug.warn(this, "_getSrcPixelAsFloat() _ Requested X|Y location is outside image dimensions. Image height:" + height + " , requested Y:" + y + " ,image width:" + width+ " , requested X:" + x);
    }

    return(value);
  }




	/**
	 * Encodes the given line of the image into the supplied buffer.
	 */
	private boolean _getSourceDataLine(IDataEncoder dataEncoder, int channel, int zSection, int timePoint, int lineY, int arrayOffset, byte[] data) throws IOException, FailedToAllocateMemoryException, ErrorProcessingFileException {
		boolean returnVal = false;

    int height = m_5DImage.getImageHeight();
    int width  = m_5DImage.getImageWidth();

    // No data is returned if the line being requested is below the image bounds.
		if (lineY < height) {
			// Bytes per row, so lineSize*lineY below is a byte offset, while width is passed to
			// encode as a pixel count.
			int 	lineSize = width*m_5DImage.getDestinationDataTypeByteSize();

			// Flip the line index if the data buffer is inverted along Y.
      if (m_5DImage.isImageInvertedAlongY()) {
			  // The flip happens after the bounds check, so the check uses the requested index.
			  lineY = height-1-lineY;
			}

      byte[] imageData = getDataBuffer(channel, zSection, timePoint);

      if (imageData != null) {
			  dataEncoder.encode(m_5DImage.getDestinationDataType(), width, imageData, lineSize*lineY, data, arrayOffset);
        returnVal = true;
      }
		} else {
			Debug.warn(this, "_getSourceDataLine() - Requested Y line that is outside image dimensions. Image Height:" + height + " Requested Y Line:" + lineY);
		}

		return(returnVal);
	}


	private boolean _getSourceDataRegion(IDataEncoder dataEncoder, int channel, int zSection, int timePoint, int lineY1, int lineY2, int arrayOffset, byte[] data) throws IOException, FailedToAllocateMemoryException, ErrorProcessingFileException {
		boolean isOkay = false;

    int height = m_5DImage.getImageHeight();
    int width  = m_5DImage.getImageWidth();

		int lineSize = (width*m_5DImage.getDestinationDataTypeByteSize());
		// Pixel count of the rows from lineY1 to lineY2 inclusive, in either order. Lines 2 and 5
		// at width 100 give 400 pixels.
		int regionSize = ((Math.abs(lineY2-lineY1) + 1)*width);

		// Note: lineY1 and lineY2 originate with a 'normal' coordinate system.
		// In this method we flip the coordinates if the image is inverted
		// along Y.

    if ((lineY1 >= 0) && (lineY2 >= 0) && (lineY1 < height) && (lineY2 < height)) {
      if (m_5DImage.isImageInvertedAlongY()) {
        lineY1 = height - 1 - lineY1;
        lineY2 = height - 1 - lineY2;
      }

      // A flip reverses the order of the two lines, so the start is the lower stored row. With
      // height 10, lines 2 and 5 become 7 and 4, and encoding starts at row 4.
      int minLineY = Math.min(lineY1, lineY2);

      byte[] imageData = getDataBuffer(channel, zSection, timePoint);

      if (imageData != null) {
        dataEncoder.encode(m_5DImage.getDestinationDataType(), regionSize, imageData, minLineY*lineSize, data, arrayOffset);
        isOkay = true;
      }
    } else {
      Debug.warn(this, "_getSourceDataRegion() - failed to get PooledDataBlock for Key:"+ m_5DImage.getDataSetKeyID()+ " Processor:"+
              m_5DImage.getProcessorName() + " C:"+channel+" Z:"+zSection+" T:"+timePoint+" Y1:"+lineY1+" Y2:"+lineY2);
    }

      return(isOkay);
	}

}
