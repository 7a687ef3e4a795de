package com.api.icsconnector.hardware;

/**
 * Settings of one objective lens. The immersion index is kept in step with the immersion type by
 * setImmersionType and getImmersionIndex.
 */
public class ICLen
{
    //===================
    // Instance data
    //===================
    private String  m_Name                            = null;
    private String  m_ImmersionType                   = "air"; // default to air (dry objective also)
    private double  m_ImmersionIndex                  = 1.0; // default to air (dry objective also)
    private int     m_Id                              = 0;
    private int     m_LensChangerIndex                = 0;  // For lens changers, this is the current lens position.
    private float   m_PixelSize                       = 0;
    /**
     * Stays -1 until setMagnification is called.
     */
    private float   m_Magnification                   = -1;
    private boolean m_SACCollarRangeHasBeenDefined    = false;
    private float   m_SACCollarRangeMin               = 0;
    private float   m_SACCollarRangeMax               = 2;
    private float   m_CurrentSACValue                 = -1;
	private int     m_SACCollarUnitMultiplier         = 0;
    private float   m_NA                              = 0;
    private double  m_WorkingDistance_um              = 0;
    private float   m_XShift                          = 0;
    private float   m_YShift                          = 0;
    private float   m_ZShift                          = 0;

    public ICLen()
    {
    }

    //================
    // Access methods
    //================
    public String getName()
    {
        return m_Name;
    }

    public void setName(String name)
    {
        this.m_Name = name;
    }

    /** Retrieves the immersion index of the lens.
     * 
     * NOTE: This method may compute a new value if the immersion type has been changed.
     * It is also important to note that this method will return the air (dry) value when
     * air immersion is selected.
     * 
     * @return The immersion index of the lens (set to 1.0 if air immersion is selected)
     */
    public double getImmersionIndex()
    {
        // start from the (default) air value.
        m_ImmersionIndex = 1.0;
        // The type is compared without regard to case. Any type other than these four keeps the
        // air value of 1.0, and a null type throws here.
        if (m_ImmersionType.equalsIgnoreCase("air"))
        {
            m_ImmersionIndex = 1.0;
        }
        else if (m_ImmersionType.equalsIgnoreCase("oil"))
        {
            m_ImmersionIndex = 1.515;
        }
        else if (m_ImmersionType.equalsIgnoreCase("water"))
        {
            m_ImmersionIndex = 1.333;
        }
        else if (m_ImmersionType.equalsIgnoreCase("glycerol"))
        {
            m_ImmersionIndex = 1.47;
        }

        return m_ImmersionIndex;
    }

    /** Retrieves the immersion type of the lens (such as air).
     * 
     * @return The (string) immersion type of the lens.
     */
    public String getImmersionType()
    {
        return m_ImmersionType;
    }

    /** Sets the immersion type of the lens.
     * 
     * @param immersionType The (string) immersion type of the lens (such as air).
     */
    public void setImmersionType(String immersionType)
    {
        // immersionType must not be null, because the call below compares it. That call is needed
        // because getDepthOfField_um reads the stored index directly; without it the index for the
        // previous type would be used.
        m_ImmersionType = immersionType;

        // compute the immersion index using the immersion type.
        getImmersionIndex();
    }

    public int getId()
    {
        return m_Id;
    }

    public void setId(int id)
    {
        this.m_Id = id;
    }

    public float getPixelSize()
    {
        return m_PixelSize;
    }

    public void setPixelSize(float pixelSize)
    {
        this.m_PixelSize = pixelSize;	
    }

    public float getMagnification()
    {
        return m_Magnification;
    }

    public void setWorkingDistance_um(double workingDistance_um) 
    {
        m_WorkingDistance_um = workingDistance_um;
    }

    public double getWorkingDistance_um() 
    {
        return m_WorkingDistance_um;
    }

    public void setNA(float na) 
    {
        m_NA = na;
    }

    public float getNA() 
    {
        return m_NA;
    }

    public double getDepthOfField_um() 
    {
        return getDepthOfField_um(0.0, 0.0);
    }

    public double getDepthOfField_um(double cameraPixelSize_um, double wavelength_nm) 
    {
        double cameraPixelFactor = 1.0;

        // Non-positive inputs fall back to defaults of 6.5 µm per camera pixel and 500 nm. The
        // no-argument overload passes zeros to get both defaults.
        if (cameraPixelSize_um <= 0.0)
        {
            cameraPixelSize_um = 6.5;
        }

        if (wavelength_nm <= 0.0)
        {
            // Use a value of 500 nm for the default wavelength
            wavelength_nm = 500;
        }

        // convert the wavelength to microns
        wavelength_nm /= 1000;

        // Compute the total depth of field.
        double depthOfField_um = (wavelength_nm * m_ImmersionIndex) / 
                    (m_NA * m_NA) + (m_ImmersionIndex / (m_Magnification * m_NA)) * 
                     cameraPixelSize_um;

        // From the division above, wavelength_nm holds microns. Example: 500 nm, index 1.0, NA
        // 0.5, magnification 20 and 6.5 µm pixels give 0.5*1.0/0.25 + 1.0/(20*0.5)*6.5 = 2.0 +
        // 0.65 = 2.65 µm. NA and magnification must be set first. With NA 0, the double division
        // gives Infinity rather than an exception.
        return depthOfField_um;
    }

    public void setMagnification(float m) 
    {
        m_Magnification = m;
    }

    public int getLensChangerIndex()
    {
        return m_LensChangerIndex;
    }

    public void setLensChangerIndex(int m_LensChangerIndex)
    {
        this.m_LensChangerIndex = m_LensChangerIndex;
    }

    public boolean isSACCollarRangeDefined() 
    {
        return m_SACCollarRangeHasBeenDefined;
    }

    public void setSACCollarRangeHasBeenDefined(boolean setDef) 
    {
        m_SACCollarRangeHasBeenDefined = setDef;
    }

    public float getSACCollarRangeMin() 
    {
        return m_SACCollarRangeMin;
    }

    public void setSACCollarRangeMin(float min) 
    {
        m_SACCollarRangeMin = min;
    }

    public float getSACCollarRangeMax() 
    {
        return m_SACCollarRangeMax;
    }

    public void setSACCollarRangeMax(float max) 
    {
        m_SACCollarRangeMax = max;
    }

    public float getCurrentSACValue() 
    {
        return m_CurrentSACValue;
    }

    public void setCurrentSACValue(float value) 
    {
        m_CurrentSACValue = value;
    }

    public int getSACCollarUnitMultiplier()
    {
        return m_SACCollarUnitMultiplier;
    }

    /** Sets the SAC Collar multiplier factor for converting the collar value to a
     * more readable number.
     * 
     * @param multiplier The SAC collar unit multiplier.
     */
    public void setSACCollarUnitMultiplier(int multiplier)
    {
        m_SACCollarUnitMultiplier = multiplier;
    }

    public float getXShift()
    {
        return m_XShift;
    }

    public void setXShift(float xshift)
    {
        m_XShift = xshift;
    }

    public float getYShift()
    {
        return m_YShift;
    }

    public void setYShift(float yshift)
    {
        m_YShift = yshift;
    }

    public void setZShift(float zshift)
    {
        m_ZShift = zshift;
    }


    public float getZShift()
    {
        return m_ZShift;
    }

    //============
    // Overriden
    //============
    @Override
    public String toString()
    {
        // Returns the name up to its first comma, so "A,B" gives "A". The name must be non-null
        // and contain a comma; otherwise indexOf yields -1 and substring throws.
        String test = m_Name.substring(0, m_Name.indexOf(','));
        return test;
    }

    //============
    // Utils
    //============
    public void showInfo()
    {
        System.out.println("m_Name                         = " + m_Name);
        System.out.println("m_Id                           = " + m_Id);
        System.out.println("m_PixelSize                    = " + m_PixelSize);
        System.out.println("m_Magnification                = " + m_Magnification);
        
        System.out.println("m_SACCollarRangeHasBeenDefined = " + m_SACCollarRangeHasBeenDefined);
        System.out.println("m_SACCollarRangeMin            = " + m_SACCollarRangeMin);
        System.out.println("m_SACCollarRangeMax            = " + m_SACCollarRangeMax);
        System.out.println("m_SACCollarUnitMultiplier      = " + m_SACCollarUnitMultiplier);
        System.out.println("m_CurrentSACValue              = " + m_CurrentSACValue);
        
        System.out.println("m_NA                           = " + m_NA);
        System.out.println("m_WorkingDistance_um           = " + m_WorkingDistance_um);
        System.out.println("m_XShift                       = " + m_XShift);
        System.out.println("m_YShift                       = " + m_YShift);
        System.out.println("m_ZShift                       = " + m_ZShift);
    }
}
