package com.api.scripting.impl_p;

import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.icsconnector.hardware.ICCamera;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.scripting.IJyChannel;
import com.api.scripting.IJySettings;
import com.api.scripting.IJySnapshotImage;
import com.api.scripting.impl.JyFieldFinderResults;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Script-facing view of one camera snapshot: the ScannerImage plus the stage position that was
 * current when this object was built.
 */
public class JySnapshotImage implements IJySnapshotImage
{
	final IJySettings m_Settings;
	final ScannerImage m_Image;
	
	private double m_PositionX;
	private double m_PositionY;
	private double m_PositionZ;

	
	/**
	 * Positions are copied once here, so later camera moves do not change what getPositionX/Y/Z
	 * report for this snapshot.
	 */
	public JySnapshotImage(IJySettings settings, ICCamera camera, ScannerImage image)
	{
		// Camera position at the time the snapshot is created
		m_PositionX = camera.getCameraPositionX_cc();
		m_PositionY = camera.getCameraPositionY_cc();
		m_PositionZ = camera.getCameraPositionZ_cc();
		
		m_Settings = settings;
		m_Image = image;
	}

	public int getColumns()
	{
		return m_Image.getActiveDestinationNumDataColumns();
	}
	
	public int getRows()
	{
		return m_Image.getActiveDestinationNumDataRows();
	}
	
	public double getPositionX()
	{
		return m_PositionX;
	}
	
	public double getPositionY()
	{
		return m_PositionY;
	}
	
	public double getPositionZ()
	{		
		return m_PositionZ;
	}

	
	
	// Returns the image data indexed as data[column][row], with the Y axis inverted,
	// so the value at column x, row y of the stored image is data[x][rows-1-y].
	
	public float [][] getRawData()
	{
		m_Image.getActiveDestinationDataType();
		int pixelSizeInBytes = m_Image.getActiveDestinationDataTypeByteSize();

		InterfaceByteArrayIO reader = m_Image.getByteArrayIOObject();
		int xDim = m_Image.getActiveDestinationNumDataColumns();
		int yDim = m_Image.getActiveDestinationNumDataRows();  // this is not inverted
		// The byte buffer holds every pixel at the reported size, e.g. 1392 x 1040 pixels at 2
		// bytes each need 2,895,360 bytes.
		int numPixels = xDim * yDim;
		int iSlice = m_Image.getActiveDestinationNumDataRows()-1;
		byte [] data = new byte [numPixels * pixelSizeInBytes];
		Region5D currentDomain = new Region5D(0,0,0,0,iSlice );
		m_Image.getDataAtDomain(currentDomain, data);           // extracts the image in memory, as bytes in data

		float [][] imageData = new float[xDim][yDim];
		// Pull out the data as a float, y axis inverted
		int readPos = 0;  // this is ignoring any x,y offset in the data area
		// Source data is walked row by row with no padding between rows; readPos moves by the
		// reported pixel size while only a 16-bit value is read at each step.
		for(int row = 0; row < yDim; row++)
		{
			for(int col = 0; col < xDim; col++)
			{
				// Pixels are read as unsigned shorts
				int pixelValue = reader.readUShort(readPos, data);   
				// With 4 rows, stored row 0 lands in index 3 and stored row 3 in index 0.
				imageData[col][yDim-1-row] = pixelValue;  // NOTE that this flips the Y axis
				readPos+=pixelSizeInBytes;
			}
		}
		return imageData;
	}

	/**
	 * Same [column][row] layout and Y flip as getRawData, as ints in 0..65535; convolve hands this
	 * array to ImageUtil.
	 */
	public int[][] getRawDataInt() 
	{
		m_Image.getActiveDestinationDataType();
		int pixelSizeInBytes = m_Image.getActiveDestinationDataTypeByteSize();

		InterfaceByteArrayIO reader = m_Image.getByteArrayIOObject();
		int xDim = m_Image.getActiveDestinationNumDataColumns();
		int yDim = m_Image.getActiveDestinationNumDataRows();  // this is not inverted
		int numPixels = xDim * yDim;
		int iSlice = m_Image.getActiveDestinationNumDataRows()-1;
		byte [] data = new byte [numPixels * pixelSizeInBytes];
		Region5D currentDomain = new Region5D(0,0,0,0,iSlice );
		m_Image.getDataAtDomain(currentDomain, data);           // extracts the image in memory, as bytes in data

		int [][] imageData = new int[xDim][yDim];
		// Pull out the data as an int, y axis inverted
		int readPos = 0;  // this is ignoring any x,y offset in the data area
		for(int row = 0; row < yDim; row++)
		{
			for(int col = 0; col < xDim; col++)
			{
				// Pixels are read as unsigned shorts
				int pixelValue = reader.readUShort(readPos, data);   
				imageData[col][yDim-1-row] = pixelValue;  // NOTE that this flips the Y axis
				readPos+=pixelSizeInBytes;
			}
		}
		return imageData;
	}
	
	public short[][] getRawDataShort()
	{
		m_Image.getActiveDestinationDataType();
		int pixelSizeInBytes = m_Image.getActiveDestinationDataTypeByteSize();

		InterfaceByteArrayIO reader = m_Image.getByteArrayIOObject();
		int xDim = m_Image.getActiveDestinationNumDataColumns();
		int yDim = m_Image.getActiveDestinationNumDataRows();  // this is not inverted
		int numPixels = xDim * yDim;
		int iSlice = m_Image.getActiveDestinationNumDataRows()-1;
		byte [] data = new byte [numPixels * pixelSizeInBytes];
		Region5D currentDomain = new Region5D(0,0,0,0,iSlice );
		m_Image.getDataAtDomain(currentDomain, data);           // extracts the image in memory, as bytes in data

		short[][] imageData = new short[xDim][yDim];
		// Pull out the data as a short, y axis inverted
		int readPos = 0;  // this is ignoring any x,y offset in the data area
		for(int row = 0; row < yDim; row++)
		{
			for(int col = 0; col < xDim; col++)
			{
				// Pixels are read as unsigned shorts
				int pixelValue = reader.readUShort(readPos, data);   
				// The cast keeps the 16 bits, so values above 32767 come back negative, e.g. 40000
				// becomes -25536.
				imageData[col][yDim-1-row] = (short)pixelValue;  // NOTE that this flips the Y axis
				readPos+=pixelSizeInBytes;
			}
		}
		return imageData;
	}
	
	
	/**
	 * Writes straight into the live image buffer, so the snapshot's pixels change in place.
	 * rawData must be indexed [column][row] with the same Y flip as getRawDataShort and cover at
	 * least columns x rows entries, or an ArrayIndexOutOfBoundsException is thrown after earlier
	 * pixels have already been written.
	 */
	public void setRawDataShort(short [][] rawData) throws ErrorProcessingFileException, FailedToAllocateMemoryException
	{
		int pixelSizeInBytes = m_Image.getActiveDestinationDataTypeByteSize();

		InterfaceByteArrayIO writer = m_Image.getByteArrayIOObject();
		int xDim = m_Image.getActiveDestinationNumDataColumns();
		int yDim = m_Image.getActiveDestinationNumDataRows();  // this is not inverted
	
		// The cast throws ClassCastException if the image's reader is not a MemoryImageReader.
		byte [] storageBuffer = ((MemoryImageReader)m_Image.getDataReaderObject()).getDataBuffer( 0,0,0);  // Get live image buffer
		
		// Write the data back, y axis inverted
		int writePos = 0;  // this is ignoring any x,y offset in the data area
		for(int row = 0; row < yDim; row++)
		{
			for(int col = 0; col < xDim; col++)
			{
				// Pixels are written as unsigned shorts
				writer.writeUShort(rawData[col][yDim-1-row], writePos, storageBuffer);
				writePos+=pixelSizeInBytes;
			}
		}
	}
	
	/**
	 * The matrix given to ImageUtil is indexed [column][row] with the Y axis flipped.
	 */
	public Map<Point, Float> convolve(float minimumFeatureSize, float minimumContrast, int pixelFilterRadius, int [][] ftMatrix)
	{
		return ImageUtil.convolve(minimumFeatureSize,  minimumContrast,pixelFilterRadius, getRawDataInt(), ftMatrix);
	}
	
	public JyFieldFinderResults findSubfieldsByContouring(double camcalMicronsPerPixel, double scalingFactor, double contourThreshold, int minCells, int maxCells, int pixelFilterRadius, boolean approxShape, boolean includeContours, double fieldOffset)
	{
		return ImageUtil.findSubfieldsByCellCountingContouring(this, camcalMicronsPerPixel, scalingFactor, contourThreshold, minCells, maxCells, pixelFilterRadius, approxShape, includeContours, fieldOffset);
	}

	/**
	 * Minimum, maximum and mean all come from channel 0 of the image.
	 */
	public double getMinimum() 
	{
		return m_Image.getChannelMinInten(0);
	}
	
	public double getMaximum() 
	{
		return m_Image.getChannelMaxInten(0);
	}
	
	public double getMean() 
	{
		return m_Image.getChannelMeanInten(0);
	}
	
	public double getSBR() 
	{
		return 1;
	}
	
	/** \brief Get the IJyChannel associated with this image
	 * 
	 *  \return IJyChannel object, or null if the image's channel index is out of range
	 */ 
	public IJyChannel getChannel()
	{
		int channelIndex = m_Image.getChannelIndex();
		if(channelIndex < 0 || channelIndex >= m_Settings.getChannels().size())
			return null;
		return m_Settings.getChannels().get(channelIndex);
	}
	
	public boolean saveAsTiff(String filename)
	{
		boolean rc = false;
		// m_Image is declared a ScannerImage, so this test fails only when m_Image is null.
		if(m_Image instanceof ScannerImage)
		{
			try
			{
				// Pixel size is the camera pixel width divided by the objective magnification,
				// e.g. 6.45 at 20x gives 0.3225.
				double pixelSizeX = m_Settings.getCamera().getPixelWidth()/m_Settings.getCamera().getObjective().getMagnification();
				double pixelSizeY = m_Settings.getCamera().getPixelWidth()/m_Settings.getCamera().getObjective().getMagnification();		
				ImageProcessingUtil.saveTiffImage(filename, m_Image, pixelSizeX, pixelSizeY);
				rc = true;
			}
			catch (Exception e)
			{
				// Failures are printed, not rethrown; the caller only sees false.
				e.printStackTrace();
				rc = false;
			}
		}
		else
		{
			Debug.warn("Image of incorrect type. Cannot save to TIFF file.");
		}
		
		return rc;
		
	}

	/** \brief Print the snapshot image to the command history
	 * 
	 * \param indent - Indentation passed on to the channel print
	 */
	public void print(int indent) 
	{
		// X and Y print as whole micrometres, Z to one decimal; indent is only used by the
		// channel's own print.
		Debug.info("<SnapshotImage "   
				+ String.format("Columns=\"%d\" ", getColumns())
				+ String.format("Rows=\"%d\" ", getRows())
				+ String.format("PositionX=\"%.0fum\" ", getPositionX())
				+ String.format("PositionY=\"%.0fum\" ", getPositionY())
				+ String.format("PositionZ=\"%.1fum\" ", getPositionZ())
				+ "RawData=\"..." + "\" "
				+ String.format("Minimum=\"%.0f\" ", getMinimum())
				+ String.format("Maximum=\"%.0f\" ", getMaximum())
				+ String.format("Mean=\"%.2f\" ", getMean())
				+">");
		IJyChannel channel = getChannel();
		if(channel != null)
			channel.print(indent);
		Debug.info("</SnapshotImage>");
	}
	
	/** \brief Return a buffered image view of the snapshot image object
	 * 
	 * 
	 * \return A buffered image
	 */
	public BufferedImage 	asBufferedImage()
	{
		// Convert the image into a downsampled buffered image scaled between the channel min and max.
		ScalingProcessingAttributes pa[] = new ScalingProcessingAttributes[1];        	
		pa[0] = new ScalingProcessingAttributes();
		// Gamma 1 keeps the mapping linear between channel 0's minimum and maximum intensity.
		pa[0].setDisplayGamma(1.0f); 
		pa[0].setDisplayMin(m_Image.getChannelMinInten(0));  
		pa[0].setDisplayMax(m_Image.getChannelMaxInten(0));  
		return ImageUtil.downSampleImage(m_Image, m_Image.getImageWidth(), m_Image.getImageHeight(), Math.max(m_Image.getImageWidth(), m_Image.getImageHeight()), pa);
	}
	
	/**
	 * Returns the wrapped image itself, not a copy, so edits through it also affect this snapshot.
	 */
	public FiveDImage asScannerImage()
	{
		return m_Image;
	}
}
