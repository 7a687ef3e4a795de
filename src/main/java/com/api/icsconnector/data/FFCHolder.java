/*
 * Decodes a flat-field image delivered as raw bytes, builds a float or unsigned-short image from
 * it, and writes a tiff with camera, lens and job metadata. The caller fills the shared byte
 * buffer, sets width, height and binning, then calls retrieveImageData, which fills the float
 * buffer that both image builders read. saveFFCTiffImage reads the unsigned-short buffer, so
 * createUShortFFCImage must run first. Camera, lens and FFC job must all be set before saving.
 * Subclasses supply the three image-received callbacks.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.image.ImageUtil;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.iwl.util.DataTypeCastUtil;

import javax.media.jai.PlanarImage;

/**
 * Holds the image data of a flat-field correction image and saves it as a tiff.
 * 
 * @see FFCJob
 */
public abstract class FFCHolder {
	
	/**
	 * Sized once for 2560 x 2160 pixels at 4 bytes each, so width times height must stay within
	 * that area or retrieveImageData reads past the data.
	 */
	protected byte[] m_Buffer = null;
	
	protected int m_ImageWidthInPixel = 0;
	
	protected int m_ImageHeightInPixel = 0;

	protected int m_BinningX = 1;
	
	protected int m_BinningY = 1;

	protected int m_ReceivedImageDataArraySize = 0;
	
	/**
	 * Starts true and is passed to the tiff writer as the measured flag.
	 */
	protected boolean m_Measured = true;
	
	/**
	 * The flatness and the X and Y shifts below are used only as tiff metadata in
	 * saveFFCTiffImage.
	 */
	protected double m_Flatness;
	
	protected int m_XShift;
	
	protected int m_YShift;
	
	protected double m_DarkImgIntenOffset;

	private ByteArrayIOSwapped m_ByteArrayIO = null;
	
	/**
	 * Built once at the largest size and resized on each save. If construction fails it stays
	 * null, and every later save fails and only logs a warning.
	 */
	private ScannerImage m_ScannerImage = null;
	
	protected ICLen m_SelectedLen = null;
	
	protected ICPolychroicMirror m_SelectedPolychroicMirror = null;
	
	private ICCamera m_Camera = null;
	
	private FFCJob m_CurrentFFCJob = null;
	
	protected float[] m_ImageBuffer = null;
	
	protected short[] m_UShortImageBuffer = null;	
	
	private PlanarImage m_FFCImage = null;
	
	/**
	 * Allocating the largest buffer here lets one holder serve every image size up to 2560 x 2160
	 * without reallocating.
	 */
	public FFCHolder() {

		// 2560 x 2160 pixels, 4 bytes each
		m_Buffer = new byte[22118400];
		m_ByteArrayIO = new ByteArrayIOSwapped();
		
	    try {
	        m_ScannerImage = new ScannerImage( 2560, 2160, 1, 1, 1, 4 );
	        m_ScannerImage.setImageInvertedAlongY( false );
	    }
	    catch (Exception ex) {
	        Debug.warn( this, "Failed to initialize ScannerImage", ex );
	    }
	}

	/**
	 * Returns the live array with no copy, the same one getRawDataBuffer returns, so writes by the
	 * caller are what retrieveImageData decodes.
	 */
	public byte[] getBuffer() {
		return m_Buffer;
	}
	
	public int getImageWidthInPixel() {
		return m_ImageWidthInPixel;
	}

	public void setImageWidthInPixel(int m_ImageWidthInPixel) {
		this.m_ImageWidthInPixel = m_ImageWidthInPixel;
	}

	public int getImageHeightInPixel() {
		return m_ImageHeightInPixel;
	}

	public void setImageHeightInPixel(int m_ImageHeightInPixel) {
		this.m_ImageHeightInPixel = m_ImageHeightInPixel;
	}

	public int getBinningX() {
		return m_BinningX;
	}

	public void setBinningX(int m_BinningX) {
		this.m_BinningX = m_BinningX;
	}

	public int getBinningY() {
		return m_BinningY;
	}

	public void setBinningY(int m_BinningY) {
		this.m_BinningY = m_BinningY;
	}

	public boolean isMeasured() {
		return m_Measured;
	}

	public void setMeasured(boolean m_Measured) {
		this.m_Measured = m_Measured;
	}

	public double getFlatness() {
		return m_Flatness;
	}

	public void setFlatness(double m_Flatness) {
		this.m_Flatness = m_Flatness;
	}

	public int getXShift() {
		return m_XShift;
	}

	public void setXShift(int m_XShift) {
		this.m_XShift = m_XShift;
	}

	public int getYShift() {
		return m_YShift;
	}

	public void setYShift(int m_YShift) {
		this.m_YShift = m_YShift;
	}

	public double getIntenOffset() {
		return m_DarkImgIntenOffset;
	}

	public void setIntenOffset(double m_DarkImgIntenOffset) {
		this.m_DarkImgIntenOffset = m_DarkImgIntenOffset;
	}

	public int getReceivedImageDataArraySize() {
		return m_ReceivedImageDataArraySize;
	}

	public void setReceivedImageDataArraySize(int m_ReceivedImageDataArraySize) {
		this.m_ReceivedImageDataArraySize = m_ReceivedImageDataArraySize;
	}
	
	public void setCurrentSelectedLen(ICLen m_SelectedLen) {
		this.m_SelectedLen = m_SelectedLen;
	}

	public void setCurrentSelectedPolychroicMirror(
			ICPolychroicMirror m_SelectedPolychroicMirror) {
		this.m_SelectedPolychroicMirror = m_SelectedPolychroicMirror;
	}

	public void setCamera(ICCamera m_Camera) {
		this.m_Camera = m_Camera;
	}

	public void setCurrentFFCJob(FFCJob m_CurrentFFCJob) {
		this.m_CurrentFFCJob = m_CurrentFFCJob;
	}

	public abstract void averageDarkImageReceived();
	
	public abstract void sumImageReceived();
	
	public abstract void sampleCountImageReceived();
	
	public byte[] getRawDataBuffer() {
		return(m_Buffer);
	}
	
	public float[] getImageBuffer() {
		return(m_ImageBuffer);
	}
	
	public PlanarImage getFFCImage() {
		return m_FFCImage;
	}

	/**
	 * Allocates a fresh float array on each call and reads one float per 4 bytes through the
	 * byte-swapping reader, starting at offset 0. A 2 x 2 image reads offsets 0, 4, 8 and 12,
	 * which is 16 bytes.
	 */
	public void retrieveImageData() {
		
		m_ImageBuffer = new float[m_ImageWidthInPixel*m_ImageHeightInPixel];

		int pos = 0;
		int numImagePixel = (m_ImageWidthInPixel * m_ImageHeightInPixel);
		for ( int i = 0; i < numImagePixel; i++ ) {
			m_ImageBuffer[i] = m_ByteArrayIO.readFloat( pos, m_Buffer );
			pos += 4;
		}
	}	
	
	/**
	 * On failure the warning is logged and m_FFCImage keeps its previous value.
	 */
	public void createFloatFFCImage() {
		
	    try {	    	
	        m_FFCImage = ImageUtil.createFloatTypeImage(m_ImageBuffer, m_ImageWidthInPixel, m_ImageHeightInPixel);
	    }
	    catch(Exception ex) {
	        Debug.warn(this, "Failed to create float image", ex);
	    }
	}

	/**
	 * Converts each float through DataTypeCastUtil into the short buffer that saveFFCTiffImage
	 * later writes out. The loop runs outside the try, so calling this before retrieveImageData
	 * throws instead of logging.
	 */
	public void createUShortFFCImage() {
		
		m_UShortImageBuffer = new short[m_ImageBuffer.length];
		for ( int i = 0; i < m_ImageBuffer.length; i++ ) {
			m_UShortImageBuffer[i] = DataTypeCastUtil.floatToUShort(m_ImageBuffer[i]);
		}
		
	    try {	    	
	        m_FFCImage = ImageUtil.createTwoByteUShortImage(m_UShortImageBuffer, m_ImageWidthInPixel, m_ImageHeightInPixel);
	    }
	    catch(Exception ex) {
	        Debug.warn(this, "Failed to create ushort image", ex);
	    }
	}
	
	/**
	 * Any exception, including a null camera, lens, job or short buffer, is caught and logged. The
	 * caller gets no result showing whether the file was written.
	 */
	public void saveFFCTiffImage( String fileName ) {
		
		try {
	        // Resizes the reused image to the current dimensions, since it was built at 2560 x
	        // 2160.
	        m_ScannerImage.setImageWidth( m_ImageWidthInPixel );
	        m_ScannerImage.setImageHeight( m_ImageHeightInPixel );
	        
	        // Stored pixel size is camera pixel size times binning. For example, 6.5 um with
	        // binning 2 gives 13 um.
	        m_ScannerImage.setPixelDimension_um( 0, m_Camera.getPixelSizeX_um() * m_BinningX );
	        m_ScannerImage.setPixelDimension_um( 1, m_Camera.getPixelSizeY_um() * m_BinningY );
	        
	        // Stage position is the midpoint of the job's start and end, so a start of 100 and an
	        // end of 300 give 200.
	        float stageX_cc = (float) (m_CurrentFFCJob.getStartX() + m_CurrentFFCJob.getEndX()) / 2;
	        float stageY_cc = (float) (m_CurrentFFCJob.getStartY() + m_CurrentFFCJob.getEndY()) / 2;
	        float stageZ_cc = (float) m_Camera.getCameraPositionZ_cc();
	        
	        m_ScannerImage.setStagePositionX_cc( stageX_cc );
	        m_ScannerImage.setStagePositionY_cc( stageY_cc );
	        m_ScannerImage.setStagePositionZ_cc( stageZ_cc );
	        
	        m_ScannerImage.setFieldIndex(0);
	        m_ScannerImage.setTimePointIndex(0);
	        m_ScannerImage.setZSectionIndex(0);
	        m_ScannerImage.setDeconvolved(false);        

	        // Not a center Z image -- ever...
	        m_ScannerImage.setIsCenterZ(false);

			// Set the laser power of the job's channel.
			m_ScannerImage.setLaserPower_frac( m_CurrentFFCJob.getChannelSetupInfo().getLaserPower_frac() );
			
	        ChannelSetupInfo channelSetupInfo = m_CurrentFFCJob.getChannelSetupInfo();        
	        m_ScannerImage.setChannelIndex( channelSetupInfo.getIndex() );
	        m_ScannerImage.setExposureTime_sec( Double.valueOf(channelSetupInfo.getExposure_sec()).floatValue() );
	        m_ScannerImage.setExFilterName( channelSetupInfo.getExFilterName() );
	        m_ScannerImage.setEmFilterName( channelSetupInfo.getEmFilterName() );
	     
	        m_ScannerImage.setImageType(ImageModeConfig.IMAGE_TYPE_2D);

	        // Grab pointer to the memory for the single image plane in the stack.
	        MemoryImageReader memReader = (MemoryImageReader) m_ScannerImage.getDataReaderObject();        
	        // Pixels go into the buffer of plane 0, two bytes each through the byte-swapping
	        // writer, so bufferIndex ends at twice the pixel count.
	        byte[] byteBuffer = memReader.getDataBuffer(0,0,0);
	        	        
	        int bufferIndex = 0;

	        for(int i = 0; i < m_UShortImageBuffer.length; ++i) {
	        	m_ByteArrayIO.writeUShort( m_UShortImageBuffer[i], bufferIndex, byteBuffer);
	            bufferIndex += 2;
	        }

	        // Pixel size in the sample plane.
	        double magnification = m_SelectedLen.getMagnification();
	        // Sample-plane pixel size is CCD pixel size times the camera's own binning, divided by
	        // the lens magnification. For example, 6.5 um times 2, divided by 20, gives 0.65 um.
	        // The laser power fraction is multiplied by 100 to give a percentage for the tiff.
	        double pixelSizeX = m_Camera.getCCDPixelSizeX_um() * m_Camera.getBinning() / magnification;
	        double pixelSizeY = m_Camera.getCCDPixelSizeY_um() * m_Camera.getBinning() / magnification;
	        
	        // Save the image as the appropriate FFC tiff.
	        ImageProcessingUtil.saveFFCTiffImage( fileName, m_ScannerImage, pixelSizeX, pixelSizeY, isMeasured(),
	                m_ScannerImage.getExposureTime_sec(), 100 * (float)m_ScannerImage.getLaserPower_frac(),
	                (float)m_Flatness, m_XShift, m_YShift );
	        
	        Debug.info(this, "Finished saving FFC image file " + fileName);
		}
		catch (Exception ex) {
			Debug.warn(this, "Failed to save FFC image as tiff", ex);	
		}
	}
	
    /**
     * Prints only the size, binning and received-array fields to standard output.
     */
    public void showInfo() {
        System.out.println( "m_ImageWidthInPixel          = " + m_ImageWidthInPixel );
        System.out.println( "m_ImageHeightInPixel         = " + m_ImageHeightInPixel );
        System.out.println( "m_BinningX                   = " + m_BinningX );
        System.out.println( "m_BinningY                   = " + m_BinningY );        
        System.out.println( "m_ReceivedImageDataArraySize = " + m_ReceivedImageDataArraySize );
    }		
	
}
