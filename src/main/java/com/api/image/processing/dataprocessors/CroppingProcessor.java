package com.api.image.processing.dataprocessors;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.analysis.MinMaxMean;
import com.api.image.processing.readers.FiveDImagePooledDataBlockReader;
import com.api.image.processing.readers.IDataReader;

/**
 * This class is used to perform cropping of a FiveDImage.
 */
public class CroppingProcessor extends FiveDImageDataProcessor {

    /**
     * The frame size getAutoFileCachingFrameSize returns: 0x01000000, that is 16777216 (2^24).
     */
    public static final int AUTO_SELECT_METHOD_FRAMESIZE    		= 0x01000000;
    
    private static final String PROCESSOR_NAME 						= "CroppingProcessor";
    
    private CroppingProcessingAttributes m_CroppingProcessingAttributes;
    private MinMaxMean m_MinMaxMean;	//holds the min/max/mean values of the cropped image
    private boolean m_IsCropped;
    
    /**
     * Reader type 0 with no reader makes setDataReader create a PDBCroppingReader.
     */
    public CroppingProcessor() {    
        super(PROCESSOR_NAME);
        _init(0, null);
    }
    
    public CroppingProcessor(int readerType) {
        super(PROCESSOR_NAME);
        _init(readerType, null);
    }
    
    public CroppingProcessor(int readerType, IDataReader dataReader) {
        super(PROCESSOR_NAME);
        _init(readerType, dataReader);
    }
    
    private void _init(int readerType, IDataReader dataReader) {
        m_CroppingProcessingAttributes = new CroppingProcessingAttributes();
        m_CroppingProcessingAttributes.clear();
        
        // setDataReader must run first so the cast below sees the new reader. A reader of any
        // other class makes the cast throw ClassCastException.
        setDataReader(readerType, dataReader);
        ((FiveDImagePooledDataBlockReader)getDataReaderObject()).setDataReadingMethod(1);
    }
    
    /**
     * Returns the default frame size used by the data processor when auto-caching the source image. 
     * For this processor, the default value is 16777216.
     * 
     * @see com.api.image.processing.dataprocessors.FiveDImageDataProcessor#getAutoFileCachingFrameSize()
     */
    public int getAutoFileCachingFrameSize() {
        return AUTO_SELECT_METHOD_FRAMESIZE;
    }
    
    /**
     * Crops this CroppingProcessor's image to the provided dimensions. If the image is already 
     * cropped, the coordinates are taken relative to the current crop.
     * 
     * @param x1 - the x-coordinate of the top-left corner of the cropped region
     * @param y1 - the y-coordinate of the top-left corner of the cropped region
     * @param x2 - the x-coordinate of the bottom-right corner of the cropped region
     * @param y2 - the y-coordinate of the bottom-right corner of the cropped region
     * @return a boolean indicating whether the crop was successfully done
     */
    public synchronized boolean crop(int x1, int y1, int x2, int y2) {
    	boolean isCropped = false;
        
    	// Any -1 coordinate means remove the crop. With no crop stored, the state is reset without
    	// events and the channel intensities are left as they are. Otherwise clearCrop fires its
    	// own events. Either way false is returned.
    	if (x1 == -1 || y1 == -1 || x2 == -1 || y2 == -1) {
        	if (m_CroppingProcessingAttributes.getCropX1() == -1) {
        		setDataTransformed(false);
        		m_CroppingProcessingAttributes.clear();
        		m_MinMaxMean = null;
        	}
        	else {
        		clearCrop();
        	}
            return isCropped;
        }
    	
        // The arguments are matched against the stored absolute points before any offset is added.
        // A match returns false without firing any event.
        if (m_CroppingProcessingAttributes.getCropX1() == x1 &&
        		m_CroppingProcessingAttributes.getCropY1() == y1 &&
        		m_CroppingProcessingAttributes.getCropX2() == x2 &&
        		m_CroppingProcessingAttributes.getCropY2() == y2) {
        	Debug.info(this, "crop() - Redundant request made to crop image to existing size.");
            return isCropped;
        }
                
        // This fires before any state change and is paired with event 5 on both the success and
        // the exception path. Event 3 follows only after success.
        generateDataProcessingEvent(4);
        try {
		    if (m_CroppingProcessingAttributes.isConfiguredForProcessing()) {
				int oldX1 = m_CroppingProcessingAttributes.getCropX1();
				int oldY1 = m_CroppingProcessingAttributes.getCropY1();
				
				// An existing crop makes the new points relative to it. With a crop starting at
				// x1=100, a request for 10..49 is stored as 110..149. Only the old top-left offset
				// is added, and it is added to both ends.
				x1 += oldX1;
				x2 += oldX1;
				
				y1 += oldY1;
				y2 += oldY1;
		    }
		    m_CroppingProcessingAttributes.setCroppingPoints(x1, y1, x2, y2);
		    // Points that leave the attributes unconfigured still count as a successful crop, so
		    // the return value is true while isCropped() is false.
		    if (m_CroppingProcessingAttributes.isConfiguredForProcessing()) {
		        setDataTransformed(true);
		        m_IsCropped = true;
		    }
		    else {
		        setDataTransformed(false);
		        m_IsCropped = false;
		    }
		    // The size must be set and the points stored before the min/max/mean pass, because
		    // that pass is given this processor to read through.
		    _updateDestImageSize(getDestinationImage());
		    _calculateNewMinMaxMeanValues();
		    generateDataProcessingEvent(5);
		    isCropped = true;
        }
        catch (Exception e) {
            // On failure the crop is dropped entirely, so the caller gets false and an uncropped
            // image, not the previous crop.
            Debug.warn(this, "crop() - Exception during crop state change.", e);
            generateDataProcessingEvent(5);
            clearCrop();
        }
        if (isCropped) {
        	generateDataProcessingEvent(3);
        }
        return isCropped;
    }
    
    /**
     * Calculates the new minimum, maximum, and mean values and assigns them to the destination image.
     */
    private void _calculateNewMinMaxMeanValues() {
    	FiveDImage image = getSourceImage(0);
    	
    	int numChannels = image.getNumChannels();
    	int zSections = image.getNumZSections();
    	int timePoints = image.getNumTimePoints();
    	m_MinMaxMean = new MinMaxMean(numChannels, zSections, timePoints);
    	
    	try {
    		m_MinMaxMean.computeMinMaxMeanValues(this);
    	} 
    	catch (Exception e) {
    		// On failure the destination keeps its previous intensity values, and clearCrop will
    		// later skip restoring them.
    		m_MinMaxMean = null;
            Debug.warn(this, "_calculateNewMinMaxMeanValues() - Exception in calculating MinMaxMean of cropped image", e);
        }
    	if (m_MinMaxMean != null) {
    		FiveDImage destImage = getDestinationImage();
            // This indexes m_MinMaxMean, which is sized from source image 0, by the destination's
            // channel count, so both counts are expected to match.
            for (int chan = 0; chan < destImage.getNumChannels(); chan++) {
                destImage.setChannelMinInten(chan, m_MinMaxMean.getChannelMin(chan));
                destImage.setChannelMaxInten(chan, m_MinMaxMean.getChannelMax(chan));
                destImage.setChannelMeanInten(chan, m_MinMaxMean.getChannelMean(chan));
                destImage.triggerFileChannelAttributeChange(chan);
            }
    	}
    }
    
    /**
     * Clears any cropping that may have been previously done and restores the channel
     * intensity values of the source image.
     */
    public synchronized void clearCrop() {
        boolean success = false;
        generateDataProcessingEvent(0);
        try {
            setDataTransformed(false);
            m_CroppingProcessingAttributes.clear();
            m_IsCropped = false;
            // Intensities are restored only when a min/max/mean pass has overwritten them.
            if (m_MinMaxMean != null) {
            	m_MinMaxMean = null;
            	FiveDImage origImage = this.getDataProcessorSourceImage();
            	FiveDImage destImage = this.getDestinationImage();
                for (int chan = 0; chan < destImage.getNumChannels(); chan++) {
                	destImage.setChannelMinInten(chan, origImage.getChannelMinInten(chan));
                	destImage.setChannelMaxInten(chan, origImage.getChannelMaxInten(chan));
                	destImage.setChannelMeanInten(chan, origImage.getChannelMeanInten(chan));
                	destImage.triggerFileChannelAttributeChange(chan);
                }
            }
            success = true;
        }
        catch (Exception e) {
            Debug.warn(this, "clearCrop() - Exception during crop state change.", e);
        }
        // Event 1 always closes the event 0 fired above. Event 3 only follows success.
        generateDataProcessingEvent(1);
        if (success) {
        	generateDataProcessingEvent(3);
        }
    }

    public int getCropX1() {
        return m_CroppingProcessingAttributes.getCropX1();
    }
    
    public int getCropX2() {
        return m_CroppingProcessingAttributes.getCropX2();
    }
    
    public int getCropY1() {
        return m_CroppingProcessingAttributes.getCropY1();
    }
    
    public int getCropY2() {
        return m_CroppingProcessingAttributes.getCropY2();
    }
    
    /**
     * Returns a boolean indicating whether the image is cropped. If this returns 
     * true, then the cropped image can be obtained by using the getDestinationImage()
     * function.
     * 
     * @return a boolean indicating whether the image is cropped
     */
    public boolean isCropped() {
    	return m_IsCropped;
    }
    
    /**
     * Initializes the destination FiveDImage from the source FiveDImage: clears any crop,
     * keeps the destination image size and uses the destination data type of the source.
     * 
     * @see com.api.image.processing.dataprocessors.FiveDImageDataProcessor#initializeFromSource(com.api.image.FiveDImage, com.api.image.FiveDImage)
     */
    public boolean initializeFromSource(FiveDImage origImage, FiveDImage destImage) {
    	// This drops any crop and its computed intensities without firing events. The destination
    	// keeps its own width and height.
    	m_CroppingProcessingAttributes.clear();
    	m_IsCropped = false;
    	setDataTransformed(false);
    	int width = destImage.getImageWidth();
        int height = destImage.getImageHeight();
        destImage.setImageWidth(width);
        destImage.setImageHeight(height);
        destImage.updateLastModified();        
        setDestinationDataType(origImage.getDestinationDataType());
        m_MinMaxMean = null;
        return true;
    }
    
    /**
     * Reinitializes the destination FiveDImage: applies the cropped size, copies over the
     * computed channel intensity values and uses the destination data type of the source.
     * 
     * @see com.api.image.processing.dataprocessors.FiveDImageDataProcessor#reinitializeFromSource(com.api.image.FiveDImage, com.api.image.FiveDImage)
     */
    public boolean reinitializeFromSource(FiveDImage origImage, FiveDImage destImage) {
    	_updateDestImageSize(destImage);
    	// Without a computed min/max/mean, the destination's channel intensities are left
    	// unchanged here.
    	if (m_MinMaxMean != null) {
	        for (int chan = 0; chan < destImage.getNumChannels(); chan++) {
	        	destImage.setChannelMinInten(chan, m_MinMaxMean.getChannelMin(chan));
	        	destImage.setChannelMaxInten(chan, m_MinMaxMean.getChannelMax(chan));
	        	destImage.setChannelMeanInten(chan, m_MinMaxMean.getChannelMean(chan));
	        }
    	}
        destImage.updateLastModified();        
        setDestinationDataType(origImage.getDestinationDataType());
        return true;
    }
    
    private void _updateDestImageSize(FiveDImage destImage) {
    	int width;
        int height;
        if (m_CroppingProcessingAttributes.isConfiguredForProcessing()) {
        	// Bounds are inclusive: points 110..149 give a width of 40.
        	width = m_CroppingProcessingAttributes.getCropX2() -
        			m_CroppingProcessingAttributes.getCropX1() + 1;
        	height = m_CroppingProcessingAttributes.getCropY2() -
        			m_CroppingProcessingAttributes.getCropY1() + 1;
        }
        else {
        	// Without a crop the source's whole size is served.
        	width = getDataProcessorSourceImage().getImageWidth();
        	height = getDataProcessorSourceImage().getImageHeight();
        }
        destImage.setImageWidth(width);
        destImage.setImageHeight(height);
    }
    
    /**
     * Sets the data reader that will be used by this data processor.
     * 
     * @param type - the type of data reader
     * @param datareader - the IDataReader to be used, or null if one will be created 
     * 		automatically; only type 0 gets a PDBCroppingReader created, other types 
     * 		are passed on unchanged
     */
    public void setDataReader(int type, IDataReader datareader) {
        if (datareader == null) {
            switch (type) {
                case 0:
                    datareader = new PDBCroppingReader(this);
                    break;
                default:
                    break;
            }
        }
        super.setDataReader(type, datareader);
    }
    
    /**
     * Gets the name of this processor. This method prepends the hash code of
     * this object to the processor name, to ensure each processor has a different name.
     */
    public String getProcessorName() {
    	// For example, a hash code of 0x1b6d3586 gives "1b6d3586CroppingProcessor".
    	String processorName = Integer.toHexString(this.hashCode()) + PROCESSOR_NAME;
        return processorName;
    }
    
    /**
     * Returns the attributes being used by this CroppingProcessor.
     * 
     * @return the attributes being used by this CroppingProcessor
     */
    public DataProcessingAttributes getProcessingAttributes() {
        return m_CroppingProcessingAttributes;
    }
    
    /**
     * Reinitializes the CroppingProcessor with the given processing attributes.
     * 
     * @param attributes - the CroppingProcessingAttributes that will be used to 
     * 		reinitialize the CroppingProcessor
     */
    public boolean reinitializeFromAttributes(DataProcessingAttributes attributes) {
    	boolean isReinitialized = false;
        generateDataProcessingEvent(4);
        if (attributes != null) {
        	if (attributes instanceof CroppingProcessingAttributes) {
	        	// The passed attributes are cloned, not kept. Attributes of any other type change
	        	// nothing and return false. Null clears the attributes and also returns
	        	// false. Events 4, 5 and 3 fire in every case.
	        	m_CroppingProcessingAttributes = (CroppingProcessingAttributes)((CroppingProcessingAttributes)attributes).clone();
	            setDataTransformed(m_CroppingProcessingAttributes.isConfiguredForProcessing());
	            m_IsCropped = m_CroppingProcessingAttributes.isConfiguredForProcessing();
	            _updateDestImageSize(this.getDestinationImage());
	            _calculateNewMinMaxMeanValues();
	            
	            isReinitialized = true;
        	}
        }
        else {
        	m_CroppingProcessingAttributes.clear();
        	m_IsCropped = false;
        	setDataTransformed(false);
        }
        generateDataProcessingEvent(5);
        generateDataProcessingEvent(3);
        return isReinitialized;
    }
}
