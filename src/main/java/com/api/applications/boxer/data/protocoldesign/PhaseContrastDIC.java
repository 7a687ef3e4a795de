package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.adapters.iatia.IatiaImagingException;
import com.api.applications.boxer.adapters.iatia.QpiProcessor;
import com.api.framework.util.Debug;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class represents a class for instances of Boxer Phase Contrast or DIC datatype. The
 * parameters of this class include image geometry, output options, illumination type, et al.
 * It implements an interface and provides some methods for acquisition.
 */
public class PhaseContrastDIC extends ProtocolMember implements IProtocolParameter {
    /**
     * QpiProcessor instance for calculating DIC results.
     */
    private QpiProcessor m_QpiProcessor;
    /**
     * PI constant for converting between degrees and radians.
     */
    private static float PI = (float) Math.PI;

    // Range limits for imaging parameters.
    public final static float MIN_HIGH_PASS = 0.0f;
    /**
     * The setters in this class store values as given and do not check these MIN and MAX limits,
     * so range checks rest with the callers.
     */
    public final static float DEFAULT_HIGH_PASS = 10.0f;
    public final static float MAX_HIGH_PASS = 100.0f;
    public final static float MIN_DIC_CONTRAST_ANGLE = 0.0f;
    public final static float DEFAULT_DIC_CONTRAST_ANGLE = 135.0f;
    public final static float MAX_DIC_CONTRAST_ANGLE = 360.0f;
    public final static float MIN_DIC_PRISM_MOTION = -90.0f;
    public final static float DEFAULT_DIC_PRISM_MOTION = 0.0f;
    public final static float MAX_DIC_PRISM_MOTION = 90.0f;
    public final static float MIN_DIC_ABSORPTION = 0.0f;
    public final static float DEFAULT_DIC_ABSORPTION = 0.0f;
    public final static float MAX_DIC_ABSORPTION = 1.0f;
    public final static boolean DEFAULT_INVERT_PHASE = false;
    public final static int DEFAULT_DIC_MODULATION_MODE = 0;

    /**
     * Group name string constant for change code tracking by AcquisitionProtocol.
     */
    private static final String GROUPNAME = "Image Processing";

    // Axion State data:
    /**
     * The image width (in pixels). 
     */
    private int m_ImgWidth = -1;
    /**
     * The image height (in pixels). 
     */
    private int m_ImgHeight = -1;  
    /**
     * The number of bits per pixel. 
     */
    private int m_BitsPerPixel = -1;
    /**
     * Defines the physical size of the pixel. 
     */
    private double m_PixelSize = -1.0;
    /**
     * Defines the magnification factor used to capture images.
     */
    private double m_Magnification = -1.0;
    /**
     * The type of illumination being used. 
     */
    private int m_IlluminationType = 0;

    // Boxer Protocol Parameters: 
    /**
     * The range in size of features in the image to be removed using a high-pass filter.
     * Features below this size will be suppressed.
     */
    private float m_HighPassFilter = 10.0f;
    /**
     * The "Z-step" size used to create the synthetic defocus images for use in calculating results. 
     */
    private double m_DefocusStepSize = 0.0;
    /**
     * Phase-contrast only: flag indicating whether to invert the phase result.
     */
    private boolean m_InvertPhase = false;
    /**
     * DIC only: the contrast angle used when creating DIC results, in degrees.
     */
    private float m_DICContrastAngleDegrees = 135.0f;
    /**
     * DIC only: the prism motion used when creating DIC results, in degrees.
     */
    private float m_DICPrismMotionDegrees = 0.0f;
    /**
     * DIC only: the intensity modulation mode. Valid range: 0 - 2 (0 = off).
     */
    private int m_DICModulationMode = 0;
    /**
     * DIC only: the absorption factor used when creating DIC results.
     */
    private float m_DICAbsorptionFactor = 0.0f;

    /**
     * Fields keep their declared defaults here. m_QpiProcessor stays null until
     * createImageProcessor is called.
     */
    public PhaseContrastDIC(AcquisitionProtocol parent)
    {
        super(parent);
    }

    /**
     * Copy constructor.
     * @param dic
     * @param parent
     */
    public PhaseContrastDIC(PhaseContrastDIC dic, AcquisitionProtocol parent)
    {
        // Copies every imaging parameter but not m_QpiProcessor, so the copy must call
        // createImageProcessor before any method that uses the processor.
        super(dic, parent);
        m_ImgWidth = dic.m_ImgWidth;
        m_ImgHeight = dic.m_ImgHeight;
        m_BitsPerPixel = dic.m_BitsPerPixel;
        m_PixelSize = dic.m_PixelSize;
        m_Magnification = dic.m_Magnification;
        m_IlluminationType = dic.m_IlluminationType;
        m_HighPassFilter = dic.m_HighPassFilter;
        m_DefocusStepSize = dic.m_DefocusStepSize;
        m_InvertPhase = dic.m_InvertPhase;
        m_DICContrastAngleDegrees = dic.m_DICContrastAngleDegrees;
        m_DICPrismMotionDegrees = dic.m_DICPrismMotionDegrees;
        m_DICModulationMode = dic.m_DICModulationMode;
        m_DICAbsorptionFactor = dic.m_DICAbsorptionFactor;
    }

    /**
     * Creates the QpiProcessor and passes the current parameters to it.
     * @throws IatiaImagingException
     */
    public void createImageProcessor() throws IatiaImagingException
    {
        // Each call builds a new processor from the current field values. Setter calls made
        // afterwards change only the fields and do not reach the processor until this is called
        // again.
        m_QpiProcessor = new QpiProcessor();
        m_QpiProcessor.setPixelSize(m_PixelSize);
        m_QpiProcessor.setMagnification(m_Magnification);
        m_QpiProcessor.setImageBufferGeometry(m_ImgWidth, m_ImgHeight, m_BitsPerPixel);
        m_QpiProcessor.setZStep(m_DefocusStepSize);
        m_QpiProcessor.setIlluminationType(m_IlluminationType);
        m_QpiProcessor.setHighPass(m_HighPassFilter);
        m_QpiProcessor.setInvertPhase(m_InvertPhase);
        // The fields hold degrees, but the processor is given radians.
        m_QpiProcessor.setDICContrastAngle(_convertToRadians(m_DICContrastAngleDegrees));
        m_QpiProcessor.setDICCombinerPrism(_convertToRadians(m_DICPrismMotionDegrees));
        m_QpiProcessor.setDICModulationMode(m_DICModulationMode);
        m_QpiProcessor.setDICAbsorptionRate(m_DICAbsorptionFactor);
    }

    /**
     * Uses the float PI. For example, 135 degrees becomes 135 * (3.1415927 / 180), about 2.3562
     * radians.
     */
    private float _convertToRadians(float degrees)
    {
        return (float) (degrees * (PI / 180.0));
    }

    private float _convertToDegrees(float radians)
    {
        return (float) (radians * (180.0 / PI));
    }

    /**
     * Sets the image geometry and derives the defocus step size from the given z-step.
     * @param width
     * @param height
     * @param bitsPerPixel
     * @param pixelSize
     * @param magnification
     * @param zStep
     */
    public void setImageGeometry(int width, int height, int bitsPerPixel, double pixelSize,
            double magnification, double zStep)
    {
        // The z-step is scaled before it is stored and goes through the setter, so a change code
        // is added only when the scaled value differs. The geometry fields below are assigned
        // directly and add no change code.
        setDefocusStepSize(getIatiaZStepSize_um(zStep));
        m_ImgWidth = width;
        m_ImgHeight = height;
        m_BitsPerPixel = bitsPerPixel;
        m_PixelSize = pixelSize;
        m_Magnification = magnification;
    }

    /**
     * Requires createImageProcessor to have run first. The wavelength is not kept in this object,
     * so a newly created processor does not receive it.
     */
    public void setWavelength(float wavelength)
    {
        m_QpiProcessor.setWavelength(wavelength);
    }

    /**
     * Static, so callers can convert a z-step without an instance. For example, 5.0 gives 4.0.
     */
    public static double getIatiaZStepSize_um(double d)
    {
        return d * 0.8;
    }

    /**
     * @param hp
     */
    public void setHighPassFilter(float hp)
    {
        // An equal value is ignored, with no change code and no log line. The other setters follow
        // the same pattern.
        if (m_HighPassFilter != hp)
        {
            m_HighPassFilter = hp;
            addChangeCode("m_HighPassFilter", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting high pass to "+m_HighPassFilter);
        }
    }
    
    public float getHighPassFilter()
    {
        return m_HighPassFilter;
    }
    
    /**
     * Syncs an illumination type.
     * @param type
     */
    public void setIlluminationType(int type)
    {
        if (m_IlluminationType != type)
        {
            m_IlluminationType = type;
            addChangeCode("m_IlluminationType", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting illumination type to "+m_IlluminationType);
        }
    }
    
    public int getIlluminationType()
    {
        return m_IlluminationType;
    }
    
    /**
     * Sets the defocus step size for the defocus calculation of the active phase/DIC processor.
     * @param step
     */
    public void setDefocusStepSize(double step)
    {
        if (m_DefocusStepSize != step)
        {
            m_DefocusStepSize = step;
            addChangeCode("m_DefocusStepSize", GROUPNAME);
        }
    }
    
    public double getDefocusStepSize()
    {
        return m_DefocusStepSize;
    }
    
    /**
     * Syncs the flag for inverting the phase result.
     * @param invert
     */
    public void setInvertPhase(boolean invert)
    {
        if (m_InvertPhase != invert)
        {
            m_InvertPhase = invert;
            addChangeCode("m_InvertPhase", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting invert to "+m_InvertPhase);
        }
    }
    
    public boolean getInvertPhase()
    {
        return m_InvertPhase;
    }
    
    /**
     * Syncs the DIC contrast angle (in degrees).
     * @param cIn
     */
    public void setDICContrastAngle(float cIn)
    {
        if (m_DICContrastAngleDegrees != cIn)
        {
            m_DICContrastAngleDegrees = cIn;
            addChangeCode("m_DICContrastAngleDegrees", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting contrast angle to "+_convertToRadians(m_DICContrastAngleDegrees));
        }
    }
    
    public void setDICContrastAngleRadians(float cIn)
    {
        // The comparison is done in radians. Passing back the value from
        // getDICContrastAngleRadians is therefore a no-op, because the same conversion produces
        // it.
        if (_convertToRadians(m_DICContrastAngleDegrees) != cIn)
        {
            // Only degrees are stored, so the value read back in radians goes through two float
            // conversions.
            m_DICContrastAngleDegrees = _convertToDegrees(cIn);
            addChangeCode("m_DICContrastAngleDegrees", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting contrast angle to "+cIn);
        }
    }
    
    public float getDICContrastAngle()
    {
        return m_DICContrastAngleDegrees;
    }
    
    public float getDICContrastAngleRadians()
    {
        return _convertToRadians(m_DICContrastAngleDegrees);
    }
    
    /**
     * Syncs the DIC prism motion angle (in degrees).
     * @param pIn
     */
    public void setDICPrismMotion(float pIn)
    {
        if (m_DICPrismMotionDegrees != pIn)
        {
            m_DICPrismMotionDegrees = pIn;
            addChangeCode("m_DICPrismMotionDegrees");
            Debug.info("PhaseContrastDIC: Setting prism angle to "+_convertToRadians(m_DICPrismMotionDegrees));
        }
    }
    
    public void setDICPrismMotionRadians(float pIn)
    {
        if (_convertToRadians(m_DICPrismMotionDegrees) != pIn)
        {
            m_DICPrismMotionDegrees = _convertToDegrees(pIn);
            addChangeCode("m_DICPrismMotionDegrees", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting prism angle to "+pIn);
        }
    }
    
    public float getDICPrismMotion()
    {
        return m_DICPrismMotionDegrees;
    }
    
    public float getDICPrismMotionRadians()
    {
        return _convertToRadians(m_DICPrismMotionDegrees);
    }
    
    /**
     * Maps each modulation text name to the integer mode 0, 1 or 2 used by m_DICModulationMode.
     */
    private final static HashMap<String, Integer> m_DICModulationMap = new HashMap<String, Integer>() 
    {{
        put(ProtocolConfigConstants.DICIntensityModulation.DISABLED.text(), 0);
        put(ProtocolConfigConstants.DICIntensityModulation.STANDARD.text(), 1);
        put(ProtocolConfigConstants.DICIntensityModulation.SCALED.text(), 2);
    }};
    
    /**
     * Syncs the DIC modulation mode (taking its text name.)
     * @param modString
     */
    public void setDICModulationMode(String modString)
    {
        // modString must be one of the three names in the map. For any other string get returns
        // null, and unboxing it to int throws NullPointerException.
        int modInt = m_DICModulationMap.get(modString);
        
        if (m_DICModulationMode != modInt)
        {
            m_DICModulationMode = modInt;
            addChangeCode("m_DICModulationMode", GROUPNAME);
            Debug.info("PhaseContrastDIC: Set DIC Modulation Mode to "+m_DICModulationMode);
        }
    }
    
    public void setDICModulationMode(int modMode)
    {
        if (m_DICModulationMode != modMode)
        {
            m_DICModulationMode = modMode;
            addChangeCode("m_DICModulationMode", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting DIC Modulation Mode to "+m_DICModulationMode);
        }
    }
    
    public int getDICModulationMode()
    {
        return m_DICModulationMode;
    }
    
    /**
     * Syncs the DIC absorption factor (taking a float.)
     * @param absFactor
     */
    public void setDICAbsorptionFactor(float absFactor)
    {
        if (m_DICAbsorptionFactor != absFactor)
        {
            m_DICAbsorptionFactor = absFactor; 
            addChangeCode("m_DICAbsorptionFactor", GROUPNAME);
            Debug.info("PhaseContrastDIC: Setting absorption rate to "+m_DICAbsorptionFactor);
        }
    }
    
    public float getDICAbsorptionFactor()
    {
        return m_DICAbsorptionFactor;
    }
    
    /**
     * Public method for executing the phase contrast calculation and returning the scaled result.
     * 
     * @param result The result image buffer.
     * @param numBytes
     * @throws IatiaImagingException
     * @throws IOException
     */
    public void getScaledPhaseResult(byte[] result, int numBytes) throws IatiaImagingException, IOException
    {
        // The temp files are cleaned up on success and also before an IatiaImagingException is
        // rethrown, so the processor can be run again after a failure.
        try
        {
	    // process the phase contrast image
            m_QpiProcessor.executePhaseDICCalculation(false);
	    
	    // retrieve the phase contrast image
            m_QpiProcessor.getPhaseResultImage_cb(result, numBytes);
	    
	    //we can release temp buffers here--
	    m_QpiProcessor.cleanUpIatiaTempFiles();
        }
        catch (IatiaImagingException e)
        {
            //even though an exception was thrown above, make sure all the IATIA temp buffers are cleaned up 
            //so we can try again...
            m_QpiProcessor.cleanUpIatiaTempFiles();
            
            //and re-throw the exception so the caller knows there was a problem...
            throw e;
        }
    }
    
    /**
     * Public method for executing the DIC calculation and returning the scaled result.
     * 
     * @param result The result image buffer.
     * @param numBytes
     * @throws IatiaImagingException
     * @throws IOException
     */
    public void getScaledDICResult(byte[] result, int numBytes) throws IatiaImagingException, IOException
    {
        // Same run, fetch and cleanup sequence as getScaledPhaseResult, with the calculation run
        // in DIC mode.
        try
        {
	    //process the DIC image
	    m_QpiProcessor.executePhaseDICCalculation(true);
	    
	    //retrieve the DIC image
            m_QpiProcessor.getDICResultImage_cb(result, numBytes);
	    
	    //we can release temp buffers here...
	    m_QpiProcessor.cleanUpIatiaTempFiles();
        }
        catch (IatiaImagingException e)
        {
            //even though an exception was thrown above, make sure all the IATIA temp buffers are cleaned up 
            //so we can try again...
            m_QpiProcessor.cleanUpIatiaTempFiles();
            
            //and re-throw the exception so the caller knows there was a problem...
            throw e;
        }
    }
    
    /** Passes the negative z-value image to the QPI Processor. */
    public void setNegativeZImage(byte[] negZImg) throws IatiaImagingException
    {
        // The processor must exist, so createImageProcessor has to be called before the three
        // image setters.
        m_QpiProcessor.setNegativeZImage(negZImg);
    }
    
    /** Passes the in-focus image to the QPI Processor. */
    public void setInFocusImage(byte[] inFockImg) throws IatiaImagingException
    {
        m_QpiProcessor.setInFocusImage(inFockImg);
    }
    
    /** Passes the positive z-value image to the QPI Processor. */
    public void setPositiveZImage(byte[] posZImg) throws IatiaImagingException
    {
        m_QpiProcessor.setPositiveZImage(posZImg);
    }
    
    @Override
    public int hashCode()
    {
        // Covers the protocol parameters only. Image geometry, pixel size, magnification and the
        // processor are left out, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(m_DICAbsorptionFactor);
        result = prime * result + Float.floatToIntBits(m_DICContrastAngleDegrees);
        result = prime * result + m_DICModulationMode;
        result = prime * result + Float.floatToIntBits(m_DICPrismMotionDegrees);
        long temp;
        temp = Double.doubleToLongBits(m_DefocusStepSize);
        // Folds the 64-bit pattern into an int the same way Double.hashCode does.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + Float.floatToIntBits(m_HighPassFilter);
        result = prime * result + m_IlluminationType;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (m_InvertPhase ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two objects that differ only in geometry or processor compare equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PhaseContrastDIC other = (PhaseContrastDIC) obj;
        // Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 distinct,
        // consistent with hashCode.
        if (Float.floatToIntBits(m_DICAbsorptionFactor) != Float
                .floatToIntBits(other.m_DICAbsorptionFactor))
            return false;
        if (Float.floatToIntBits(m_DICContrastAngleDegrees) != Float
                .floatToIntBits(other.m_DICContrastAngleDegrees))
            return false;
        if (m_DICModulationMode != other.m_DICModulationMode)
            return false;
        if (Float.floatToIntBits(m_DICPrismMotionDegrees) != Float
                .floatToIntBits(other.m_DICPrismMotionDegrees))
            return false;
        if (Double.doubleToLongBits(m_DefocusStepSize) != Double
                .doubleToLongBits(other.m_DefocusStepSize))
            return false;
        if (Float.floatToIntBits(m_HighPassFilter) != Float
                .floatToIntBits(other.m_HighPassFilter))
            return false;
        if (m_IlluminationType != other.m_IlluminationType)
            return false;
        if (m_InvertPhase != other.m_InvertPhase)
            return false;
        return true;
    }
}
