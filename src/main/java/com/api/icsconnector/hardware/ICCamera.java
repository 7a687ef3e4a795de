package com.api.icsconnector.hardware;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.managers.ScanManager;

import java.util.Vector;

/**
 * Holds the camera's chip size, pixel sizes, exposure, binning and temperature settings, plus its
 * current stage position in um. It also tracks the active ROI, which is replaced whenever a camera
 * ROI event arrives.
 */
public class ICCamera implements PclCameraRoiListener
{

	/**
	 * Positions are compared and offset directly against panel sizes in um, as in contains().
	 */
	private double m_CameraPositionX_cc = 0;  // In um
	private double m_CameraPositionY_cc = 0;  // In um
	private double m_CameraPositionZ_cc = 0;  // In um
	
	private Double m_CameraNextPositionX_cc = null;  // In um
	private Double m_CameraNextPositionY_cc = null;  // In um
	private Double m_CameraNextPositionZ_cc = null;  // In um
	
	/**
	 * A value of -1 means the size has not been set yet. getRows, getColumns and the size
	 * calculations pass that value straight through.
	 */
	private int m_Rows = -1;
	private int m_Columns = -1;
	private double m_CurrentTemperature_C = -1;	// In deg C;
	private double m_TargetTemperature_C = -1;	// In deg C;
	private double m_CCDPixelSizeX_um = 6.5;	// CCD Pixels size in um
	private double m_CCDPixelSizeY_um = 6.5;	// CCD Pixels size in um
	private double m_MinTemperature_C = -1;
	private double m_MaxTemperature_C = -1;
	private String m_CameraName = null;
	private String m_CCDName = null;
	private int m_NumberOfGainSettings = -1;
	private Vector m_GainSettingList = null;
	private int m_NumberOfSpeedSettings = -1;
	private Vector m_SpeedSettingList = null;
	private String m_CameraBrand = "Unknown";
	private String m_CameraModel = "Unknown";
	private String m_CCDChip = "Unknown";
	private int m_BytesPerPixel = 2;	// Assume 16 bit DA is used
	private int m_BitsPerPixel = 12; // Default is 12 bits
	private int m_MaxDigitalValue = 65535;
	private double m_PixelSizeX_um = 0.65;	// X physical pixel size with no binning
	private double m_PixelSizeY_um = 0.65;	// Y physical pixel size with no binning
	private double m_LowTemp_C = -999;	// Low temperature for this camera
	private double m_HighTemp_C = 99;	// High temperature for this camera
	private double m_MinExposure_sec = 0.0000000001;    // Add smallest number... but not zero!
	private double m_MaxExposure_sec = 99.0;
	private int m_MaxBinningX = 1; // Assume no binning
	private int m_MaxBinningY = 1; // Assume no binning
	private int m_MaxCCDRows = -1;
	private int m_MaxCCDCols = -1;
	
	private double m_BiasLevel = -1;			// Negative until first requested; then set to a default by application type.
	private int m_CurrentBinning;
	private double m_CurrentExposure_sec;
	private int m_CurrentShutterRows;
	/**
	 * A value of zero or less makes the protocol panel and pixel-size getters fall back to the
	 * plain pixel sizes.
	 */
	private double m_ProtocolLenMagnification = -1;
	/**
	 * The current ROI; updated by ROI events.
	 */
	private CameraRoiSettings m_RoiSettings = new CameraRoiSettings();
	private boolean m_EdgeConfocalMode;
	
	/**
	 * The ROI from the protocol, used together with the protocol lens magnification.
	 */
	private CameraRoiSettings m_ProtocolRoi;
	
	public ICCamera()
	{
	    m_CurrentBinning = 1;
	    m_CurrentExposure_sec = .1;
	    // The shared config engine must already be initialized before any ICCamera is constructed.
	    m_CurrentShutterRows = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
		// Registration happens in the constructor, so every instance created starts receiving ROI
		// events through evtPclCameraRoi.
		EventNotifier.addPclCameraRoiEventListener(this);
	}
	

	/**
	 * Any of the three values may be null. The getters return them exactly as stored, and the
	 * current position is not touched.
	 */
	public void setCameraNextPosition(Double cameraPositionX_cc, Double cameraPositionY_cc, Double cameraPositionZ_cc)
	{
		m_CameraNextPositionX_cc = cameraPositionX_cc;
		m_CameraNextPositionY_cc = cameraPositionY_cc;
		m_CameraNextPositionZ_cc = cameraPositionZ_cc;
	}
	/**
	 * Camera position in um. 
	 */
	public void setCameraPosition_cc(double cameraPositionX_cc, double cameraPositionY_cc, double cameraPositionZ_cc)
	{
		// While high-performance processing is on, position writes must come only from the thread
		// named "ScanResponseManager". The check runs only when assertions are enabled.
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() || Thread.currentThread().getName().equals("ScanResponseManager");
		m_CameraPositionX_cc = cameraPositionX_cc;
		m_CameraPositionY_cc = cameraPositionY_cc;
		m_CameraPositionZ_cc = cameraPositionZ_cc;
	}
	/**
	 * Z is left unchanged.
	 */
	public void setCameraPosition_cc(double cameraPositionX_cc, double cameraPositionY_cc)
	{
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() || Thread.currentThread().getName().equals("ScanResponseManager");
		m_CameraPositionX_cc = cameraPositionX_cc;
		m_CameraPositionY_cc = cameraPositionY_cc;
	}
	public void setCameraPositionZ_cc(double cameraPositionZ_cc)
	{
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() || Thread.currentThread().getName().equals("ScanResponseManager");
		m_CameraPositionZ_cc = cameraPositionZ_cc;
	}
	/**
	 * Get current camera position in um. 
	 */
	public double getCameraPositionX_cc()
	{
		// While high-performance processing is on, the thread named "Incell Plate Scan" must not
		// read the position. The check runs only when assertions are enabled.
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() 
				|| !Thread.currentThread().getName().equals("Incell Plate Scan");
		return m_CameraPositionX_cc;
	}
	public double getCameraPositionY_cc()
	{
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() 
				|| !Thread.currentThread().getName().equals("Incell Plate Scan");
		return m_CameraPositionY_cc;
	}
	public double getCameraPositionZ_cc()
	{
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() 
				|| !Thread.currentThread().getName().equals("Incell Plate Scan");
		return m_CameraPositionZ_cc;
	}
	public Double getCameraNextPositionX_cc()
	{
		return m_CameraNextPositionX_cc;
	}
	public Double getCameraNextPositionY_cc()
	{
		return m_CameraNextPositionY_cc;
	}
	public Double getCameraNextPositionZ_cc()
	{
		return m_CameraNextPositionZ_cc;
	}
	/**
	 * Compares current camera position with the given position. 
	 * @return True if the camera is on the given position. 
	 */
	public boolean isSamePosition(double xPosition, double yPosition, double zPosition)
	{
		assert !ScanManager.getSharedInstance().isHighPerformanceProcessing() || Thread.currentThread().getName().equals("ScanResponseManager");
		double x1 = m_CameraPositionX_cc;
		double y1 = m_CameraPositionY_cc;
		double z1 = m_CameraPositionZ_cc;
		// The comparison is exact, with no tolerance. A position that differs only by
		// floating-point rounding counts as a different position.
		if (xPosition == x1 
				&& yPosition == y1
				&& zPosition == z1)
		{
			return true;
		}
		else
			return false;
	}
	

	/**
	 * Retrieve the total row count, ignoring the ROI. 
	 */
	public int getRows_FullSize()
	{
		return m_Rows;
	}
	/**
	 * Retrieve the row count, limited by the ROI when it is not full size.
	 */
	public int getRows()
	{
		// The ROI can shrink the row count but never grow it. With 2048 rows, an ROI of 512 gives
		// 512 and an ROI of 4096 gives 2048. If setRows was never called, the result is -1.
		int rows = m_RoiSettings.isFullSize() ? m_Rows : Math.min(m_Rows, m_RoiSettings.getRows());
		return rows;
	}
	/** Sets the total CCD ( chip ) size. Actual Sub-frame size may be smaller. 
	 * @param rows The total CCD ( chip ) size. 
	 */
	public void setRows(int rows)
	{
		m_Rows = rows;
	}
	/**
	 * Retrieve the total column count, ignoring the ROI. 
	 */
	public int getColumns_FullSize()
	{
		return m_Columns;
	}
	/**
	 * Retrieve the column count, limited by the ROI when it is not full size.
	 */
	public int getColumns()
	{
		// Allow Snap rows/cols to be less than the actual CCD max.
		int cols = m_RoiSettings.isFullSize() ? m_Columns : Math.min(m_Columns, m_RoiSettings.getColumns());
		return cols;
	}
	/** Sets the total CCD ( chip ) size. Actual Sub-frame size may be smaller. 
	 * @param columns The total CCD ( chip ) size. 
	 */
	public void setColumns(int columns)
	{
		m_Columns = columns;
	}
	/**
	 * Retrieve the full field size in X (in um). 
	 */
	public double getFieldSizeX_um()
	{
		// This uses the full column count and ignores the ROI, unlike getPanelWidth_um. Example:
		// 0.65 um * 2048 = 1331.2 um.
		return m_PixelSizeX_um * (double)m_Columns;
	}
	/**
	 * Retrieve the full field size in Y (in um). 
	 */
	public double getFieldSizeY_um()
	{
		return m_PixelSizeY_um * (double)m_Rows;
	}
	public double getCurrentTemperature_C()
	{
		return m_CurrentTemperature_C;
	}
	public void setCurrentTemperature_C(double currentTemperature_C)
	{
		m_CurrentTemperature_C = currentTemperature_C;
	}
	public double getTargetTemperature_C()
	{
		return m_TargetTemperature_C;
	}
	public void setTargetTemperature_C(double targetTemperature_C)
	{
		m_TargetTemperature_C = targetTemperature_C;
	}
	public String getCameraBrand()
	{
		return m_CameraBrand;
	}
	public void setCameraBrand(String cameraBrand)
	{
		m_CameraBrand = cameraBrand;
	}
	public String getCameraModel()
	{
		return m_CameraModel;
	}
	public void setCameraModel(String cameraModel)
	{
		m_CameraModel = cameraModel;
	}
	public String getCCDChip()
	{
		return m_CCDChip;
	}
	public void setCCDChip(String cDDChip)
	{
		m_CCDChip = cDDChip;
	}
	// Data retrieval
	public int getBytesPerPixel()
	{
		return m_BytesPerPixel;
	}
	public void setBytesPerPixel(int bytesPerPixel)
	{
		m_BytesPerPixel = bytesPerPixel;
	}
	
	public int getMaxDigitalValue() {
		return m_MaxDigitalValue;
	}
	
	public int getBitsPerPixel()
	{
		return m_BitsPerPixel;
	}
	
	public void setBitsPerPixel(int bitsPerPixel)
	{
		m_BitsPerPixel = bitsPerPixel;
		// The maximum value is derived as 2^bits - 1, so 12 bits gives 4095 and 16 bits gives
		// 65535. Until this setter runs, getMaxDigitalValue returns the field default of 65535,
		// even though the bit depth defaults to 12.
		m_MaxDigitalValue = (int) (Math.round(
	    		Math.pow(2.0, (double)m_BitsPerPixel)) - 1);
	}
	
	// Physical attributes
	public double getPixelSizeX_um()
	{
		return m_PixelSizeX_um;
	}
	public void setPixelSizeX_um(double pixelSizeX_um)
	{
		m_PixelSizeX_um = pixelSizeX_um;
		// Only the X setter notifies pixel-size listeners. setPixelSizeY_um changes the value
		// silently.
		EventNotifier.notifyOthPixelSizeListeners(m_PixelSizeX_um);
	}
	public double getPixelSizeY_um()
	{
		return m_PixelSizeY_um;
	}
	public void setPixelSizeY_um(double pixelSizeY_um)
	{
		m_PixelSizeY_um = pixelSizeY_um;
	}
	// Thermo-electric attributes
	public double getLowTemperature_C()
	{
		return m_LowTemp_C;
	}
	public void setLowTemperature_C(double lowTemp_C)
	{
		m_LowTemp_C = lowTemp_C;
	}
	public double getHighTemperature_C()
	{
		return m_HighTemp_C;
	}
	public void setHighTemperature_C(double highTemp_C)
	{
		m_HighTemp_C = highTemp_C;
	}
	// Exposure attributes
	public double getMinExposure_sec()
	{
		return m_MinExposure_sec;
	}
	public void setMinExposure_sec(double minExposure_sec)
	{
		m_MinExposure_sec = minExposure_sec;
	}
	public double getMaxExposure_sec()
	{
		return m_MaxExposure_sec;
	}
	public void setMaxExposure_sec(double maxExposure_sec)
	{
		m_MaxExposure_sec = maxExposure_sec;
	}
	// Binning attributes
	public int getMaxBinningX()
	{
		return m_MaxBinningX;
	}
	public void setMaxBinningX(int maxBinningX)
	{
		m_MaxBinningX = maxBinningX;
	}
	public int getMaxBinningY()
	{
		return m_MaxBinningY;
	}
	public void setMaxBinningY(int maxBinningY)
	{
		m_MaxBinningY = maxBinningY;
	}
	public int getBinning()
	{
		return m_CurrentBinning;
	}
	public void setBinning(int binning)
	{
		m_CurrentBinning = binning;
	}
	
	public double getExposure_sec()
	{
		return m_CurrentExposure_sec;
	}
	public void setExposure_sec(double exposure_sec)
	{
		m_CurrentExposure_sec = exposure_sec;
	}
	public boolean getEdgeConfocalMode()
	{
		return m_EdgeConfocalMode;
	}
	public void setEdgeConfocalMode(boolean edgeConfocalMode)
	{
		m_EdgeConfocalMode = edgeConfocalMode;
	}
	public int getShutterRows()
	{
		return m_CurrentShutterRows;
	}
	public void setShutterRows(int shutterRows)
	{
		m_CurrentShutterRows = shutterRows;
	}
	/** 
	 * The maximum number of rows on the CCD chip without any ROI.
	 * This is the total CCD Chip size. 
	 * It is not the field size.
	 */
	public int getMaxCCDRows()
	{
		return m_MaxCCDRows;
	}
	/** 
	 * The maximum number of rows on the CCD chip without any ROI.
	 * This is the total CCD Chip size. 
	 * It is not the field size.
	 */
	public void setMaxCCDRows(int maxCCDRows)
	{
		this.m_MaxCCDRows = maxCCDRows;
	}
	/** 
	 * The maximum number of columns on the CCD chip without any ROI.
	 * This is the total CCD Chip size. 
	 * It is not the field size.
	 */
	public int getMaxCCDCols()
	{
		return m_MaxCCDCols;
	}
	/** 
	 * The maximum number of columns on the CCD chip without any ROI.
	 * This is the total CCD Chip size. 
	 * It is not the field size.
	 */
	public void setMaxCCDCols(int maxCCDCols)
	{
		this.m_MaxCCDCols = maxCCDCols;
	}
	
	/**
	 * Return the column length (in um) (usually X) of the camera panel
	 * that will get turned into TIFF images. This may include field size
	 * and ROI.
	 */
	public double getPanelWidth_um() {
		// For now, assume no binning.
	    return m_PixelSizeX_um * (double) getColumns();
	}
	/**
	 * The height is the unbinned pixel size times the ROI-limited row count. The current binning
	 * is not applied.
	 */
	public double getPanelHeight_um() {
		// For now, assume no binning.
	    return m_PixelSizeY_um * (double) getRows();
	}
	
	/**
	 * Return the column length (in um) (usually X) of the camera panel
	 * that will get turned into TIFF images using the lens magnification 
	 * from the protocol.
	 */
	public double getProtocolPanelWidth_um()
	{
		// With a positive protocol magnification, the width is CCD pixel size * columns /
		// magnification. The columns come from the protocol ROI when it is set and positive,
		// otherwise from the full chip, never from the current ROI. Example: 6.5 um * 2048 / 20 =
		// 665.6 um. Without a positive magnification, the result is getPanelWidth_um, which uses
		// the current ROI and m_PixelSizeX_um.
		double widthInUm = -1;
		if (m_ProtocolLenMagnification > 0) {
			int col = 0;
			if (m_ProtocolRoi != null && m_ProtocolRoi.getColumns() > 0) {
				col = m_ProtocolRoi.getColumns();
			}
			else {
				col = getColumns_FullSize();
			}
		    double width = m_CCDPixelSizeX_um * (double) col;
		    widthInUm = width / m_ProtocolLenMagnification;
		} else {
		    widthInUm = getPanelWidth_um();
		}
		return widthInUm;
	}
	
	/**
	 * Return the column length (in um) (usually X) of the camera panel
	 * that will get turned into TIFF images using the given lens magnification.
	 */
	public double getProtocolPanelWidth_um(Double magnification)
	{
	    // A null magnification defers to the protocol magnification. Zero or a negative value
	    // falls back to the panel width.
	    if (magnification == null) {
	        // No magnification given: use the protocol's.
	        return getProtocolPanelWidth_um();
	    } else {
	        double widthInUm = -1;
	        if (magnification > 0) {
	            // Unlike the no-argument version, an explicit magnification uses the current ROI
	            // column count, not the protocol ROI.
	            double width = m_CCDPixelSizeX_um * (double) getColumns();
	            widthInUm = width / magnification;
	        } else {
	            widthInUm = getPanelWidth_um();
	        }
	        return widthInUm;
	    }
	}

	/**
	 * Return the row length (in um) (usually Y) of the camera panel
	 * that will get turned into TIFF images using the lens magnification 
	 * from the protocol.
	 */
	public double getProtocolPanelHeight_um()
	{
	    double heightInUm = -1;
	    if (m_ProtocolLenMagnification > 0) {
	        int rows = 0;
	        // Rows come from the protocol ROI when it is set and positive, otherwise from the full
	        // chip. Example: 6.5 um * 2048 / 20 = 665.6 um.
	        if (m_ProtocolRoi != null && m_ProtocolRoi.getRows() > 0) {
	        	rows = m_ProtocolRoi.getRows();
	        }
	        else {
	        	rows = getRows_FullSize();
	        }
	        double height = m_CCDPixelSizeY_um * (double) rows;
	        heightInUm = height / m_ProtocolLenMagnification;
	    } else {
	        heightInUm = getPanelHeight_um();
	    }
	    return heightInUm;
	}
	/**
	 * Return the row length (in um) (usually Y) of the camera panel
	 * that will get turned into TIFF images using the given lens magnification.
	 */
	public double getProtocolPanelHeight_um(Double magnification)
	{
	    if (magnification == null) {
	        // No magnification given: use the protocol's.
	        return getProtocolPanelHeight_um();
	    } else {
	        double heightInUm = -1;
	        if (magnification > 0) {
	            // An explicit magnification uses the current ROI row count, not the protocol ROI.
	            double height = m_CCDPixelSizeY_um * (double) getRows();
	            heightInUm = height / magnification;
	        } else {
	            heightInUm = getPanelHeight_um();
	        }
	        return heightInUm;
	    }
	}
	/**
	 * Return the camera physical column pixel size (in um) (usually X) using the lens
	 * magnification.
	 */
	public double getProtocolPixelSizeX_um()
	{
		double protocolPixelSizeX_um = -1;
		if (m_ProtocolLenMagnification > 0) {
		    // Example: 6.5 um / 20 = 0.325 um per pixel. Without a positive magnification, the
		    // unbinned m_PixelSizeX_um is returned instead.
		    protocolPixelSizeX_um = m_CCDPixelSizeX_um / m_ProtocolLenMagnification;
		} else {
		    protocolPixelSizeX_um = m_PixelSizeX_um;
		}
		return protocolPixelSizeX_um;		
	}
	/**
	 * Return the camera physical row pixel size (in um) (usually Y) using the lens
	 * magnification.
	 */
	public double getProtocolPixelSizeY_um()
	{
		double protocolPixelSizeY_um = -1;
		if (m_ProtocolLenMagnification > 0) {
		    protocolPixelSizeY_um = m_CCDPixelSizeY_um / m_ProtocolLenMagnification;
		} else {
		    protocolPixelSizeY_um = m_PixelSizeY_um;
		}
		return protocolPixelSizeY_um;		
	}
	/**
	 * The camera's x physical pixel size, not binned.
	 */
	public double getCCDPixelSizeX_um()
	{
		return m_CCDPixelSizeX_um;
	}
	public void setCCDPixelSizeX_um(double pixelSizeX_um)
	{
		m_CCDPixelSizeX_um = pixelSizeX_um;
	}
	/**
	 * The camera's y physical pixel size, not binned.
	 */
	public double getCCDPixelSizeY_um()
	{
		return m_CCDPixelSizeY_um;
	}
	public void setCCDPixelSizeY_um(double pixelSizeY_um)
	{
		m_CCDPixelSizeY_um = pixelSizeY_um;
	}
	public double getMinTemperature_C()
	{
		return m_MinTemperature_C;
	}
	public void setMinTemperature_C(double minTemperature_C)
	{
		m_MinTemperature_C = minTemperature_C;
	}
	public double getMaxTemperature_C()
	{
		return m_MaxTemperature_C;
	}
	public void setMaxTemperature_C(double maxTemperature_C)
	{
		m_MaxTemperature_C = maxTemperature_C;
	}
	public String getCameraName()
	{
		return m_CameraName;
	}
	public void setCameraName(String cameraName)
	{
		m_CameraName = cameraName;
	}
	public String getCCDName()
	{
		return m_CCDName;
	}
	public void setCCDName(String cCDName)
	{
		m_CCDName = cCDName;
	}
	public int getNumberOfGainSettings()
	{
		return m_NumberOfGainSettings;
	}
	public void setNumberOfGainSettings(int numberOfGainSettings)
	{
		this.m_NumberOfGainSettings = numberOfGainSettings;
	}
	public Vector getGainSettingList()
	{
		return m_GainSettingList;
	}
	public void setGainSettingList(Vector gainSettingList)
	{
		m_GainSettingList = gainSettingList;
	}
	public int getNumberOfSpeedSettings()
	{
		return m_NumberOfSpeedSettings;
	}
	public void setNumberOfSpeedSettings(int numberOfSpeedSettings)
	{
		this.m_NumberOfSpeedSettings = numberOfSpeedSettings;
	}
	public Vector getSpeedSettingList()
	{
		return m_SpeedSettingList;
	}
	public void setSpeedSettingList(Vector speedSettingList)
	{
		m_SpeedSettingList = speedSettingList;
	}
	public double getBiasLevel( int index )
	{
	    // The default is applied lazily on the first call and then kept. A later call to
	    // setBiasLevel with a value of zero or more overrides it. Setting a negative value makes
	    // the next call restore the default. The index argument does not affect the result.
	    if (m_BiasLevel < 0) {
	        // Base value.
	        if (BaseApplication.isLynx()) {
	            m_BiasLevel = 228;
	        } else if (BaseApplication.isBearCub()) {
	        	m_BiasLevel = 228;
	        } else {
	        	m_BiasLevel = 100;
	        }
	    }
		return m_BiasLevel;
	}
	public void setBiasLevel(double biasLevel)
	{
		m_BiasLevel = biasLevel;
	}
	
    /**
     * This sets the magnification and the ROI together. setProtocolRoi changes only the ROI and
     * keeps the current magnification.
     */
    public void setProtocolLenMagnification( double magnification, CameraRoiSettings roi ) {
        m_ProtocolLenMagnification = magnification;
        m_ProtocolRoi = roi;
    }
    
    public void setProtocolRoi(CameraRoiSettings roi) {
        m_ProtocolRoi = roi;
    }
	public CameraRoiSettings getRoiValue()
	{
		return m_RoiSettings;
	}
	public void setRoiValue(CameraRoiSettings roi)
	{
		m_RoiSettings = roi;
	}
	
	/**
	 * Return true if the given point is within the scan area of the current camera position.
	 * XXX Might need to consider rotation.
	 */
	public boolean contains(double pointX_cc, double pointY_cc) {
	    boolean contains = false;
	    
	    double panelWidth_um = getPanelWidth_um();
	    double panelHeight_um = getPanelHeight_um();
	    
	    // The scan area is centered on the current position and sized by the ROI-limited panel.
	    // Example: at X = 1000 with a width of 1331.2, X spans 334.4 to 1665.6.
	    double areaLowX = m_CameraPositionX_cc - (panelWidth_um / 2);
	    double areaHighX = m_CameraPositionX_cc + (panelWidth_um / 2);
	    double areaLowY = m_CameraPositionY_cc - (panelHeight_um / 2);
	    double areaHighY = m_CameraPositionY_cc + (panelHeight_um / 2);

	    // The bounds are inclusive, so a point exactly on an edge counts as inside.
	    if (pointX_cc >= areaLowX && pointX_cc <= areaHighX
	    		&& pointY_cc >= areaLowY && pointY_cc <= areaHighY) {
	        contains = true;
	    }
	    return contains;
	}
	
	/**
	 * Print a brief description of the camera settings.
	 */
	public void showInfo()
	{
		System.out.println("\n---------------- Camera Info ----------------------");
		System.out.println(" m_Rows                     = " + getRows());
		System.out.println(" m_Columns                  = " + getColumns());
		System.out.println(" m_CurrentTemperature       = " + m_CurrentTemperature_C);
		System.out.println(" m_TargetTemperature        = " + m_TargetTemperature_C);
		System.out.println(" m_CameraBrand              = " + m_CameraBrand);
		System.out.println(" m_CameraModel              = " + m_CameraModel);
		System.out.println(" m_CCDChip                  = " + m_CCDChip);
		System.out.println(" m_BytesPerPixel            = " + m_BytesPerPixel);
		System.out.println(" m_BitsPerPixel             = " + m_BitsPerPixel);
		System.out.println(" m_PixelSizeX_um            = " + m_PixelSizeX_um);
		System.out.println(" m_PixelSizeY_um            = " + m_PixelSizeY_um);
		System.out.println(" m_LowTemp                  = " + m_LowTemp_C);
		System.out.println(" m_HighTemp                 = " + m_HighTemp_C);
		System.out.println(" m_MinExposure_sec          = " + m_MinExposure_sec);
		System.out.println(" m_MaxExposure_sec          = " + m_MaxExposure_sec);
		System.out.println(" m_MaxBinningX              = " + m_MaxBinningX);
		System.out.println(" m_MaxBinningY              = " + m_MaxBinningY);
		System.out.println(" m_MaxCCDRows               = " + m_MaxCCDRows);
		System.out.println(" m_MaxCCDCols               = " + m_MaxCCDCols);		
		System.out.println(" m_CCDPixelSizeX_um         = " + m_CCDPixelSizeX_um);
		System.out.println(" m_CCDPixelSizeY_um         = " + m_CCDPixelSizeY_um);
		System.out.println(" m_MinTemperature_C         = " + m_MinTemperature_C);
		System.out.println(" m_MaxTemperature_C         = " + m_MaxTemperature_C);
		System.out.println(" m_CameraName               = " + m_CameraName);
		System.out.println(" m_BiasLevel                = " + m_BiasLevel);
		System.out.println(" m_CCDName                  = " + m_CCDName);
		System.out.println(" m_NumberOfGainSettings     = " + m_NumberOfGainSettings);	
		System.out.println(" m_ProtocolLenMagnification = " + m_ProtocolLenMagnification);		
		if (m_GainSettingList != null) {
		    for (int i=0; i<m_GainSettingList.size(); i++) {
		        System.out.println(m_GainSettingList.elementAt(i));
		    }
		}
		System.out.println(" m_NumberOfSpeedSettings = " + m_NumberOfSpeedSettings);
		if (m_SpeedSettingList != null) {
		    for (int i=0; i<m_SpeedSettingList.size(); i++) {
		        System.out.println(m_SpeedSettingList.elementAt(i));
		    }
		}
		// The position getters carry the thread assertion. Calling showInfo from "Incell Plate
		// Scan" during high-performance processing therefore trips it when assertions are enabled.
		System.out.println(" CurrentPosition (x, y, z) = ("+getCameraPositionX_cc() +", "+getCameraPositionY_cc()+", "+getCameraPositionZ_cc()+")");
		
	}

	@Override
	public void evtPclCameraRoi(PclCameraRoiEvent event) {
		// The field takes the event's ROI object itself. getRows and getColumns reflect it on
		// their next call.
		setRoiValue(event.getRoi());
	}
	
}
