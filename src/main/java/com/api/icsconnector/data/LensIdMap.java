package com.api.icsconnector.data;

public class LensIdMap {
	
    /** Contains the Id that uniquely identifies this lens. */
    private int m_LensId = -1;
	
	/** Contains minimum AutoFocus step size for this lens in microns. */
	private float m_MinAutoFocusZStep_um = 0;
    
    /** Contains maximum AutoFocus step size for this lens in microns. */
    private float m_MaxAutoFocusZStep_um = 0;
    
	/** Defines whether or not edge confocal is available for this lens. */
	private boolean m_AllowsEdgeConfocal = false;
	
    /** Contains the proportionality coefficient that translates sigma to step size. */
    private double m_EdgeCoeff1 = 1.0f;
	
	/** Contains minimum allowed number of slit-rows to use for line confocal. */
	private int m_LineConfocalRowsMin = 1;
	
	/** Contains maximum allowed number of slit-rows to use for line confocal. */
	private int m_LineConfocalRowsMax = 49;
	
	/** Contains the expected number of fluorescent beads in the field of view. */		
	private int m_ExpectedPeakNumber = 1;
	
    /** Contains the laser AutoFocus power fraction for this lens file. */
    private double m_LaserAutoFocusPower_frac = .10;
	
    /** Contains the name of the OTF file used to deconvolve images acquired with this objective. */
	private String m_OtfFileName = null;
	
	/**
	 * Shared by all instances, so changing it alters getLineConfocalRowsMin for every lens at
	 * once.
	 */
	private static GalvoMode s_GalvoMode = GalvoMode.SWEEP;
	public static void setGalvoMode( GalvoMode galvoMode )  { 
	    s_GalvoMode = galvoMode;
	}
	
    private float m_TLEDIntensity = 1.0f;
    
    private int m_ImmersionFluidVol_ul = 50;

    
    /**
     * Until set, the lens id is -1, both AutoFocus step limits are 0 and the rows range is 1 to
     * 49.
     */
    public LensIdMap( ) {
    }

    public int getLensId() {
        return m_LensId;
    }

    public void setLensId( int lensId ) {
        this.m_LensId = lensId;
    }

    public int getImmersionFluidVol_ul() {
        return m_ImmersionFluidVol_ul;
    }

    public void setImmersionFluidVol_ul( int volume_ul ) {
        // Negative volumes are ignored and the previous value, 50 by default, stays.
        if ( volume_ul >= 0 ) {
            this.m_ImmersionFluidVol_ul = volume_ul;
        }
    }

    public float getMinAutoFocusZStep_um() {
        return m_MinAutoFocusZStep_um;
    }

    public void setMinAutoFocusZStep_um(float m_MinAutoFocusZStep_um) {
        this.m_MinAutoFocusZStep_um = m_MinAutoFocusZStep_um;
    }

    public float getMaxAutoFocusZStep_um() {
        return m_MaxAutoFocusZStep_um;
    }

    public void setMaxAutoFocusZStep_um(float m_MaxAutoFocusZStep_um) {
        this.m_MaxAutoFocusZStep_um = m_MaxAutoFocusZStep_um;
    }

    public String getOtfFileName() {
        return m_OtfFileName;
    }

    public void setOtfFileName(String m_OtfFileName) {
        this.m_OtfFileName = m_OtfFileName;
    }

    public double getEdgeCoeff1() {
        return m_EdgeCoeff1;
    }

    public void setEdgeCoeff1(double m_EdgeCoeff1) {
        this.m_EdgeCoeff1 = m_EdgeCoeff1;
    }

    public double getLaserAutoFocusPower_frac() {
        return m_LaserAutoFocusPower_frac;
    }

    public void setLaserAutoFocusPower_frac(
            double m_LaserAutoFocusPower_frac) {
        this.m_LaserAutoFocusPower_frac = m_LaserAutoFocusPower_frac;
    }

    public int getExpectedPeakNumberXXX() {
        return m_ExpectedPeakNumber;
    }

    public void setExpectedPeakNumberXXX(int m_ExpectedPeakNumber) {
        this.m_ExpectedPeakNumber = m_ExpectedPeakNumber;
    }

    public void setEdgeConfocal( boolean flag ) {
        this.m_AllowsEdgeConfocal = flag;
    }

    /** Does this lens support edge-confocal? */
    public boolean allowsEdgeConfocal() {
        return m_AllowsEdgeConfocal;
    }
    
    /**  
     * Minimum slit-rows available for line confocal. Outside of sweep galvo mode this is 0.
     */
    public int getLineConfocalRowsMin() {
        // In FIXED mode the minimum is 0 whatever was set; the maximum never depends on the mode.
        return(s_GalvoMode == GalvoMode.SWEEP ? m_LineConfocalRowsMin : 0);
    }

    /**
     * Maximum slit rows available for line confocal.
     */
    public int getLineConfocalRowsMax() {
        return(m_LineConfocalRowsMax);
    }
	
    /**
     * Neither rows setter checks against the other bound, so the minimum may end up above the
     * maximum.
     */
    public void setLineConfocalRowsMin( int rowsMin ) {
        this.m_LineConfocalRowsMin = rowsMin;
    }
	  
    public void setLineConfocalRowsMax( int rowsMax ) {
        this.m_LineConfocalRowsMax = rowsMax;
    }
	  
    public float getTLEDIntensity()  {
        return( m_TLEDIntensity );
    }
    
    public void setTLEDIntensity( float intensity ) {
        m_TLEDIntensity = intensity;
    }
    
    public void showInfo() {
        System.out.println("m_LensId                   = " + m_LensId);
        System.out.println("m_MinAutoFocusZStep_um     = " + m_MinAutoFocusZStep_um );
        System.out.println("m_MaxAutoFocusZStep_um     = " + m_MaxAutoFocusZStep_um );
        System.out.println("m_LaserAutoFocusPower_frac = " + m_LaserAutoFocusPower_frac);
        System.out.println("m_EdgeCoeff1               = " + m_EdgeCoeff1);
        System.out.println("m_ExpectedPeakNumber       = " + m_ExpectedPeakNumber);
        System.out.println("m_OtfFileName              = " + m_OtfFileName);
        System.out.println("m_TLEDIntensity            = " + m_TLEDIntensity);
    }

    public static enum GalvoMode {
        SWEEP, FIXED;
    }
}
