/*
 * Holds the settings and identity of one image deconvolution job, so that other code can fill it
 * in and then read it back when the job runs. It covers the well, field, channel and time point;
 * the source, output and OTF paths; the optics and stage positions; and the algorithm options.
 * Nearly every member is a plain getter or setter with no checks. The prefilter start and end are
 * not stored by setters: they are recomputed on each read from the prefilter method, wavelength,
 * numerical aperture and X pixel size, so those must be set first. The indexed time, timestamp and
 * Z lookups return -1 when their list is null or too short.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.image.processing.actions.decon.DeconvolutionConstants;
import com.api.image.processing.actions.decon.DeconvolutionDefaults;

import java.util.HashMap;

/**
 * Mutable per-job record; the constructor is the only place the status object is created, and no
 * setter replaces it.
 */
public class DeconvolutionJob
{
	/**
	 * Job-kind codes stored in m_JobType; nothing in this class branches on them, and the setter
	 * accepts any int.
	 */
	public final static int JOB_TYPE_INFORMATION = 0;
	public final static int JOB_TYPE_PROCESSING = 1;

	/**
	 * Scan outcome codes stored in m_ScanStatus; this class only stores them and prints them in
	 * showInfo.
	 */
	public final static int SCAN_STATUS_NONE = 0;
	public final static int SCAN_STATUS_PLATE_SCAN_FINISHED = 1;
	public final static int SCAN_STATUS_PLATE_SCAN_CANCELLED = 2;
	public final static int SCAN_STATUS_PLATE_SCAN_FAILED = 3;
	

	/**
	 * A new job starts as a processing job with no scan status.
	 */
	private int m_JobType = JOB_TYPE_PROCESSING;
	private int m_ScanStatus = SCAN_STATUS_NONE;

	/**
	 * Stays null until set; showInfo reports this case.
	 */
	private Experiment m_Experiment = null;
	private String m_WellId = null;
	private String m_WellColLabel;
	private String m_WellRowLabel;
	private int m_WellRow;
	private int m_WellCol;
	private int m_NumberOfFieldsInWell = 0;
	private int m_ChannelIndex = 0;
	private int m_FieldIndex = 0;
	private int m_TimePointIndex = 0;
	private long m_MeasurementTime_ms;

	private String m_SourceDVImageFilePath;
	private String m_OtfFileFullPath;
	private String m_OutputDVImageFilePath;
	private String m_DeconvolutionCommand;
	private String m_SourceDataTempFolder;
	private int m_ImageWidth = 0;   //--- Source dv file/TIFF file image width
	private int m_ImageHeight = 0;  //--- Source dv file/TIFF file image height
	private String m_ExFilterName = null;
	private String m_EmFilterName = null;
	private ICLen m_ObjLens = null;

	private double m_PixelSizeX_um = 0.0;
	private double m_PixelSizeY_um = 0.0;
	/**
	 * Default aperture of 0.45, used as the divisor in the computed prefilter start; a value of
	 * zero makes that start infinite, or NaN when the wavelength is also zero.
	 */
	private double m_NumericalAperture = 0.45;
	private double m_PlatePositionX_cc = 0.0;
	private double m_PlatePositionY_cc = 0.0;
	private double m_WellCenterX = 0.0;
	private double m_WellCenterY = 0.0;

	private int m_NumZSteps = 0;          //--- Source dv file stack n
	/**
	 * A new job defaults to the 3D deconvolution image type.
	 */
	private int m_ImageType = ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION;
	private double m_ObjectiveMagnification = 1.0;

	/**
	 * Printed through its own showInfo only when non-null.
	 */
	private ChannelSetupInfo m_CurrentChannelSetupInfo = null;

	private String [] m_TiffImageFilePathList = null;
	
	private DeconvolutionJobStatus m_DeconvolutionJobStatus = null;

	/**
	 * Zero by default, so getDeconvolvedPixelsToCrop returns 0 until a rolloff is set, whatever
	 * the crop flag says.
	 */
	private int m_DeconvolvedImageBorderRolloff = 0;
	//--- When this is true, rolloff pixels are cropped from the image borders.
	private boolean m_CropDeconvolvedImageBorderRolloff = true;


	/**
	 * These three arrays are read by index through getAcquisitionTime, getTimestamp and
	 * getImageZ_cc, which fall back to -1 on a null array or an index past the end.
	 */
	private float [] m_AcquisitionTimeList = null;
	private double [] m_TimestampList = null;
	private float [] m_ImageZList_cc = null;

	//--- To keep the original file and not delete it when deconvolution is done!
	private boolean m_ShouldKeepOriginalDVFile = false;

	private String m_JobTitle = null;
	
	/**
	 * Algorithm defaults for a fresh job; mapCurrentSettingsIntoDeconJob overwrites these with
	 * values from DeconvolutionDefaults.
	 */
	private int m_deconvolutionMethod = DeconvolutionConstants.DECON_METHOD_RATIO;
	private int m_numberOfCycles = 10;
	public final static String WIN64_2D_DECON = "decon2d_x86_64_scanner.exe";
	public final static String WIN64_3D_DECON = "decon3d.exe";
	/**
	 * Non-final static, shared by all jobs.
	 */
	public static String DECON_2D_EXECUTABLE = WIN64_2D_DECON;
	/**
	 * Built once when the class loads, so later reassigning DECON_2D_EXECUTABLE does not change
	 * this path; the same holds for the 3D pair below.
	 */
	public static String DECON_2D_EXECUTABLE_PATH = "bin" + "\\" + DECON_2D_EXECUTABLE;
	public static String DECON_3D_EXECUTABLE = WIN64_3D_DECON;
	public static String DECON_3D_EXECUTABLE_PATH = "bin" + "\\" +  DECON_3D_EXECUTABLE; //--- 3D deconvolution executable

	/**
	 * Scratch results of _generatePrefilterValues, overwritten on every prefilter getter call;
	 * read them only through those getters.
	 */
	private double m_PrefilterStart_um = 0;
	private double m_PrefilterEnd_um = 0;
	/**
	 * Camera offset, 100 by default; only stored and returned here.
	 */
	private int m_cameraIntensityOffset = 100;
	/**
	 * Wavelength in nanometres, divided by 1000 to get micrometres in the computed prefilter
	 * start; 0 by default, which makes that start 0.
	 */
	private double m_CurrentWavelength_nm = 0.0;
	/**
	 * Any method value other than the high, medium and low levels reaches the computed branch of
	 * _generatePrefilterValues.
	 */
	private int m_PrefilterMethod = DeconvolutionConstants.NOISE_FILTERING_AUTOMATIC;
	private boolean m_isNormalizeIntensityChoosed = true;
	private boolean m_isCorrectBleachingChoosed = true;
	private boolean m_isReplaceZLinesChoosed = true;
	private boolean m_isSmoothZLinesChoosed = true;
	/**
	 * Stored and returned as the same array reference, with no copy.
	 */
	private String [][][] m_Filenames;
	
	private int m_LensID;
	private String m_TempName;
	private String m_OtfFileName;
	
    /**
     * Null until set; the getter returns the caller's map itself.
     */
    private HashMap <String, String> m_MetaInfoMap = null;
    
	private double m_ZShift;

	private long m_PlateScanDT;
//-------------------------------------------

	public int getPrefilterMethod() {
		return m_PrefilterMethod;
	}

	/**
	 * Takes effect on the next prefilter getter call, because the start and end values are derived
	 * when read.
	 */
	public void setPrefilterMethod(int m_PrefilterMethod) {
		this.m_PrefilterMethod = m_PrefilterMethod;
	}
	
	
	public double getCurrentWavelength_nm() {
		return m_CurrentWavelength_nm;
	}

	/**
	 * Affects the prefilter values only when the method falls to the computed branch.
	 */
	public void setCurrentWavelength_nm(double m_CurrentWavelength_nm) {
		this.m_CurrentWavelength_nm = m_CurrentWavelength_nm;
	}


    public String [][][] getFilenames() {
		return m_Filenames;
	}

	public void setFilenames(String [][][] m_Filenames) {
		this.m_Filenames = m_Filenames;
	}

	public int getLensID() {
		return m_LensID;
	}

	public void setLensID(int m_LensID) {
		this.m_LensID = m_LensID;
	}

	public String getTempName() {
		return m_TempName;
	}

	public void setTempName(String m_TempName) {
		this.m_TempName = m_TempName;
	}

	public String getOtfFileName() {
		return m_OtfFileName;
	}

	public void setOtfFileName(String m_OtfFileName) {
		this.m_OtfFileName = m_OtfFileName;
	}

	public int getDeconvolutionMethod() {
		return m_deconvolutionMethod;
	}

	public void setDeconvolutionMethod(int m_deconvolutionMethod) {
		this.m_deconvolutionMethod = m_deconvolutionMethod;
	}

	public int getNumberOfCycles() {
		return m_numberOfCycles;
	}

	public void setNumberOfCycles(int m_numberOfCycles) {
		this.m_numberOfCycles = m_numberOfCycles;
	}
	
	//--- Derives the prefilter start/end values from the selected prefilter method
	private void _generatePrefilterValues() {
		
		m_PrefilterStart_um = 0;
		m_PrefilterEnd_um = 0;
		// The three named levels use fixed values in micrometres with start greater than end, and
		// ignore wavelength, aperture and pixel size.
		switch(m_PrefilterMethod) {
			case DeconvolutionConstants.NOISE_FILTERING_HIGH:
				m_PrefilterStart_um = 0.3; 
				m_PrefilterEnd_um = 0.22;
				break;
			case DeconvolutionConstants.NOISE_FILTERING_MEDIUM:
				m_PrefilterStart_um = 0.2;
				m_PrefilterEnd_um = 0.05;
				break;
			case DeconvolutionConstants.NOISE_FILTERING_LOW:
				m_PrefilterStart_um = 0.01;
				m_PrefilterEnd_um = 0.001;
				break;
			default:
				// Start is 0.61 times the wavelength in micrometres divided by the aperture, and
				// end is half the X pixel size; for 520 nm, NA 0.45 and 0.65 um pixels: start =
				// 0.61 × 0.52 / 0.45 ≈ 0.705, end = 0.325.
				m_PrefilterStart_um = (0.61 * (m_CurrentWavelength_nm/1000)) / m_NumericalAperture;
				m_PrefilterEnd_um = m_PixelSizeX_um/2.0;
				
				// When start does not exceed end, start becomes 95% of end; with 2.0 um pixels end
				// is 1.0 and 0.705 ≤ 1.0, so start becomes 0.95.
				if(m_PrefilterStart_um <= m_PrefilterEnd_um) {
					m_PrefilterStart_um = m_PrefilterEnd_um * 0.95;
				}
				break;
		}
	}

	public double getPrefilterStart_um() {
		// Recomputes from current state on every call, so each of the two getters reflects the
		// latest setter values; calling both recomputes twice with the same result.
		_generatePrefilterValues();
		return m_PrefilterStart_um;
	}

	public double getPrefilterEnd_um() {
		_generatePrefilterValues();
		return m_PrefilterEnd_um;
	}

	public int getCameraIntensityOffset() {
		return m_cameraIntensityOffset;
	}

	public void setCameraIntensityOffset(int m_cameraIntensityOffset) {
		this.m_cameraIntensityOffset = m_cameraIntensityOffset;
	}

	public boolean isNormalizeIntensityChoosed() {
		return m_isNormalizeIntensityChoosed;
	}

	public void setIsNormalizeIntensityChoosed(boolean isNormalizeIntensityChecked) {
		this.m_isNormalizeIntensityChoosed = isNormalizeIntensityChecked;
	}

	public boolean isCorrectBleachingChoosed() {
		return m_isCorrectBleachingChoosed;
	}

	public void setIsCorrectBleachingChoosed(boolean isCorrectBleachingChoosed) {
		this.m_isCorrectBleachingChoosed = isCorrectBleachingChoosed;
	}

	public boolean isReplaceZLinesChoosed() {
		return m_isReplaceZLinesChoosed;
	}

	public void setIsReplaceZLinesChoosed(boolean isReplaceZLineChoosed) {
		this.m_isReplaceZLinesChoosed = isReplaceZLineChoosed;
	}

	public boolean isSmoothZLinesChoosed() {
		return m_isSmoothZLinesChoosed;
	}

	public void setIsSmoothZLinesChoosed(boolean isSmoothZLineChoosed) {
		this.m_isSmoothZLinesChoosed = isSmoothZLineChoosed;
	}
	//-----------------------------------------

	public DeconvolutionJob() {
		// One status object per job, created here; getDeconvolutionJobStatus always hands back
		// this same instance.
		this.m_DeconvolutionJobStatus = new DeconvolutionJobStatus();
	}

	/**
	 * @return the m_Experiment
	 */
	public Experiment getExperiment() {
		return m_Experiment;
	}

	/**
	 * @param m_Experiment the m_Experiment to set
	 */
	public void setExperiment(Experiment m_Experiment) {
		this.m_Experiment = m_Experiment;
	}
	
	

	

	/**
	 * @return the m_WellId
	 */
	public String getWellId() {
		return m_WellId;
	}

	/**
	 * @param m_WellId the m_WellId to set
	 */
	public void setWellId(String m_WellId) {
		this.m_WellId = m_WellId;
	}


	/**
	 * @return the m_ChannelIndex
	 */
	public int getChannelIndex() {
		return m_ChannelIndex;
	}

	/**
	 * @param m_ChannelIndex the m_ChannelIndex to set
	 */
	public void setChannelIndex(int m_ChannelIndex) {
		this.m_ChannelIndex = m_ChannelIndex;
	}

	/**
	 * @return the m_FieldIndex
	 */
	public int getFieldIndex() {
		return m_FieldIndex;
	}

	/**
	 * @param m_FieldIndex the m_FieldIndex to set
	 */
	public void setFieldIndex(int m_FieldIndex) {
		this.m_FieldIndex = m_FieldIndex;
	}

	/**
	 * @return the m_TimePointIndex
	 */
	public int getTimePointIndex() {
		return m_TimePointIndex;
	}

	/**
	 * @param m_TimePointIndex the m_TimePointIndex to set
	 */
	public void setTimePointIndex(int m_TimePointIndex) {
		this.m_TimePointIndex = m_TimePointIndex;
	}

	public long getMeasurementTime_ms() {
		return m_MeasurementTime_ms;
	}

	public void setMeasurementTime_ms(long m_MeasurementTime_ms) {
		this.m_MeasurementTime_ms = m_MeasurementTime_ms;
	}


    /**
	 * @return the m_SourceDVImageFilePath
	 */
	public String getSourceDVImageFilePath() {
		return m_SourceDVImageFilePath;
	}

	/**
	 * @param sourceDVImageFilePath the m_SourceDVImageFilePath to set
	 */
	public void setSourceDVImageFilePath(String sourceDVImageFilePath) {
		this.m_SourceDVImageFilePath = sourceDVImageFilePath;
	}


	/**
	 * @return the m_SourceDataTempFolder
	 */
	public String getSourceDataTempFolder() {
		return m_SourceDataTempFolder;
	}

	/**
	 * @param m_SourceDataTempFolder the m_SourceDataTempFolder to set
	 */
	public void setSourceDataTempFolder(String m_SourceDataTempFolder) {
		this.m_SourceDataTempFolder = m_SourceDataTempFolder;
	}

	/**
	 * @return the m_OtfFileFullPath
	 */
	public String getOtfFileFullPath() {
		return m_OtfFileFullPath;
	}

	/**
	 * @param otfFileFullPath the m_OtfFileFullPath to set
	 */
	public void setOtfFileFullPath(String otfFileFullPath) {
		this.m_OtfFileFullPath = otfFileFullPath;
	}

    /**
	 * @return the outputImageFilePath
	 */
	public String getOutputDVImageFilePath() {
		return m_OutputDVImageFilePath;
	}

	/**
	 * @param outputImageFilePath the outputImageFilePath to set
	 */
	public void setOutputDVImageFilePath(String outputImageFilePath) {
		this.m_OutputDVImageFilePath = outputImageFilePath;
	}


	/**
	 * @return the deconvolutionCommand
	 */
	public String getDeconvolutionCommand() {
		return m_DeconvolutionCommand;
	}

	/**
	 * @param deconvolutionCommand the deconvolutionCommand to set
	 */
	public void setDeconvolutionCommand(String deconvolutionCommand) {
		this.m_DeconvolutionCommand = deconvolutionCommand;
	}


	/**
	 * @return the m_ImageWidth
	 */
	public int getImageWidth() {
		return m_ImageWidth;
	}

	/**
	 * @param m_ImageWidth the m_ImageWidth to set
	 */
	public void setImageWidth(int m_ImageWidth) {
		this.m_ImageWidth = m_ImageWidth;
	}

	/**
	 * @return the m_ImageHeight
	 */
	public int getImageHeight() {
		return m_ImageHeight;
	}

	/**
	 * @param m_ImageHeight the m_ImageHeight to set
	 */
	public void setImageHeight(int m_ImageHeight) {
		this.m_ImageHeight = m_ImageHeight;
	}

	

	public String getExFilterName() {
		return m_ExFilterName;
	}

	public void setExFilterName(String exFilterName) {
		m_ExFilterName = exFilterName;
	}


	public String getEmFilterName() {
		return m_EmFilterName;
	}

	public void setEmFilterName(String emFilterName) {
		m_EmFilterName = emFilterName;
	}


    /**
     * The X size feeds the computed prefilter end; the Y size and the aperture have no getters and
     * are only used here or printed.
     */
    public void setPixelSizeX_um(double pixelSizeX_um) {
		m_PixelSizeX_um = pixelSizeX_um;
	}

	public void setPixelSizeY_um(double pixelSizeY_um) {
		m_PixelSizeY_um = pixelSizeY_um;
	}

	public void setNumericalAperture(double na) {
		m_NumericalAperture = na;
	}

	/**
	 * @return the m_PlatePositionX_cc
	 */
	public double getPlatePositionX_cc() {
		return m_PlatePositionX_cc;
	}

	/**
	 * @param platePositionX_cc the m_PlatePositionX_cc to set
	 */
	public void setPlatePositionX_cc(double platePositionX_cc) {
		this.m_PlatePositionX_cc = platePositionX_cc;
	}

	/**
	 * @return the m_PlatePositionY_cc
	 */
	public double getPlatePositionY_cc() {
		return m_PlatePositionY_cc;
	}

	/**
	 * @param platePositionY_cc the m_PlatePositionY_cc to set
	 */
	public void setPlatePositionY_cc(double platePositionY_cc) {
		this.m_PlatePositionY_cc = platePositionY_cc;
	}
	
	public double getZShift() {
		return m_ZShift;
	}

	public void setZShift(double mZShift) {
		this.m_ZShift = mZShift;
	}

	
	
	/**
	 * @return the m_WellCenterX
	 */
	public double getWellCenterX() {
		return m_WellCenterX;
	}

	/**
	 * @param wellCenterX the m_WellCenterX to set
	 */
	public void setWellCenterX(double wellCenterX) {
		this.m_WellCenterX = wellCenterX;
	}

	/**
	 * @return the m_WellCenterY
	 */
	public double getWellCenterY() {
		return m_WellCenterY;
	}

	/**
	 * @param wellCenterY the m_WellCenterY to set
	 */
	public void setWellCenterY(double wellCenterY) {
		this.m_WellCenterY = wellCenterY;
	}


	/**
	 * @return the m_NumZSteps
	 */
	public int getNumZSteps() {
		return m_NumZSteps;
	}

	/**
	 * @param numZSteps the m_NumZSteps to set
	 */
	public void setNumZSteps(int numZSteps) {
		this.m_NumZSteps = numZSteps;
	}

	
	/**
	 * @return the m_ImageType
	 */
	public int getImageType() {
		return m_ImageType;
	}

	/**
	 * @param imageType the m_ImageType to set
	 */
	public void setImageType(int imageType) {
		this.m_ImageType = imageType;
	}

	public int getJobType() {
		return m_JobType;
	}

	/**
	 * No range check; values outside the JOB_TYPE constants are stored as given.
	 */
	public void setJobType(int jobType) {
		this.m_JobType = jobType;
	}

	public int getScanStatus() {
		return m_ScanStatus;
	}

	/**
	 * Like setJobType, any int is stored without checking it against the SCAN_STATUS constants.
	 */
	public void setScanStatus(int scanStatus) {
		this.m_ScanStatus = scanStatus;
	}

	public double getObjectiveMagnification() {
		return m_ObjectiveMagnification;
	}

	public void setObjectiveMagnification(double objectiveMagnification) {
		this.m_ObjectiveMagnification = objectiveMagnification;
	}


	public ChannelSetupInfo getCurrentChannelSetupInfo() {
		return m_CurrentChannelSetupInfo;
	}

	public void setCurrentChannelSetupInfo(ChannelSetupInfo currentChannelSetupInfo) {
		this.m_CurrentChannelSetupInfo = currentChannelSetupInfo;
	}

	public String getWellColLabel() {
		return m_WellColLabel;
	}

	public int getWellRow() {
		return m_WellRow;
	}

	public void setWellRow(int wellRow) {
		m_WellRow = wellRow;
	}

	public int getWellCol() {
		return m_WellCol;
	}

	public void setWellCol(int wellCol) {
		m_WellCol = wellCol;
	}

	public void setWellColLabel(String wellColLabel) {
		m_WellColLabel = wellColLabel;
	}

	public String getWellRowLabel() {
		return m_WellRowLabel;
	}

	public void setWellRowLabel(String wellRowLabel) {
		m_WellRowLabel = wellRowLabel;
	}

	public int getNumberOfFieldsInWell() {
		return m_NumberOfFieldsInWell;
	}

	public void setNumberOfFieldsInWell(int numberOfFieldsInWell) {
		m_NumberOfFieldsInWell = numberOfFieldsInWell;
	}

	public String [] getTiffImageFilePathList() {
		return m_TiffImageFilePathList;
	}

	/**
	 * Keeps the caller's array reference; showInfo prints each entry, including null ones.
	 */
	public void setTiffImageFilePathList(String[] tiffImageFilePathList) {
		this.m_TiffImageFilePathList = tiffImageFilePathList;
	}


	/**
	 * Returns the instance made in the constructor, never null.
	 */
	public DeconvolutionJobStatus getDeconvolutionJobStatus() {
		return m_DeconvolutionJobStatus;
	}


    //--- When this is true, rolloff pixels are cropped from the image borders.
    public boolean cropDeconvolvedImageBorderRolloff() {
        return m_CropDeconvolvedImageBorderRolloff;
    }

    //--- set whether rolloff pixels are cropped off borders of deconvolved images
    public void setCropDeconvolvedImageBorderRolloff( boolean crop ) {
        m_CropDeconvolvedImageBorderRolloff = crop;
    }

    //--- get number of rolloff pixels to crop off borders of deconvolved TIFF images
    public int getDeconvolvedPixelsToCrop() {
        // With a rolloff of 8 this returns 8 when cropping is on and 0 when it is off.
        if ( m_CropDeconvolvedImageBorderRolloff )
            return m_DeconvolvedImageBorderRolloff;
        else
            return 0;
    }

	//--- Retrieve the number of pixels deconvolution rolls off around image borders
	public int getDeconvolvedImageBorderRolloff()
        { return m_DeconvolvedImageBorderRolloff; }

	//--- Set the number of pixels deconvolution rolls off around image borders
	public void setDeconvolvedImageBorderRolloff(int rolloff)
        { m_DeconvolvedImageBorderRolloff = rolloff; }

    public float [] getAcquisitionTimeList() {
		return m_AcquisitionTimeList;
	}

	public void setAcquisitionTimeList(float [] acquisitionTimeList) {
		this.m_AcquisitionTimeList = acquisitionTimeList;
	}

	/**
	 * -1 marks "no value" when the list is null or index ≥ length; a negative index passes this
	 * check and raises ArrayIndexOutOfBoundsException.
	 */
	public float getAcquisitionTime(int index) {
		float result = -1;
		if ((m_AcquisitionTimeList != null) && (m_AcquisitionTimeList.length > index)) {
			result = m_AcquisitionTimeList[index];
		}
		return result;
	}


	public double [] getTimestampList() {
		return m_TimestampList;
	}
	
	public void setTimestampList(double [] timestampList) {
		this.m_TimestampList = timestampList;
	}

	public void setPlateScanDT(long plateScanDT) { 
		this.m_PlateScanDT = plateScanDT;
	}
	
	public long getPlateScanDT() { 
		return this.m_PlateScanDT;
	}

	/**
	 * Same bounds rule as getAcquisitionTime, also returning -1 without any log.
	 */
	public double getTimestamp(int index) {
		double result = -1;
		if ((m_TimestampList != null) && (m_TimestampList.length > index)) {
			result = m_TimestampList[index];
		}
		return result;
	}

	public float [] getImageZList_cc() {
		return m_ImageZList_cc;
	}

	public void setImageZList_cc(float [] zList) {
		this.m_ImageZList_cc = zList;
	}

	/**
	 * Same bounds rule and -1 result as the other indexed getters, but this one also logs a
	 * warning through Debug.warn.
	 */
	public float getImageZ_cc(int index) {
		float result = -1;
		if ((m_ImageZList_cc != null) && (m_ImageZList_cc.length > index)) {
			result = m_ImageZList_cc[index];
		}
		else {
			Debug.warn("Error obtaining image Z position: index out of range.");
		}
		return result;
	}


	public boolean shouldKeepOriginalDVFile() {
		return m_ShouldKeepOriginalDVFile;
	}

	/**
	 * Only stored here; other code reads the flag through shouldKeepOriginalDVFile.
	 */
	public void setShouldKeepOriginalDVFile(boolean keep) {
		m_ShouldKeepOriginalDVFile = keep;
	}

	public String getJobTitle() { return m_JobTitle; }


	public void setJobTitle(String title) { m_JobTitle = title; }


	
    public HashMap <String, String> getMetaInfoMap() {
        return m_MetaInfoMap;
    }

    public void setMetaInfoMap(HashMap <String, String> metaInfoMap) {
        this.m_MetaInfoMap = metaInfoMap;
    }

	//--- For debugging only!!!
	public void showInfo()
	{
		// Writes to standard output: first the scalar fields, then each list or nested object only
		// when it is non-null.
		System.out.println("m_WellId                      = " + m_WellId);
		System.out.println("m_ChannelIndex                = " + m_ChannelIndex);
		System.out.println("m_FieldIndex                  = " + m_FieldIndex);
		System.out.println("m_TimePointIndex              = " + m_TimePointIndex);
		System.out.println("m_SourceDVImageFilePath       = " + m_SourceDVImageFilePath);
		System.out.println("m_OtfFileFullPath             = " + m_OtfFileFullPath);
		System.out.println("m_OutputDVImageFilePath       = " + m_OutputDVImageFilePath);
		System.out.println("m_DeconvolutionCommand        = " + m_DeconvolutionCommand);
		System.out.println("m_ImageWidth                  = " + m_ImageWidth);
		System.out.println("m_ImageHeight                 = " + m_ImageHeight);
		System.out.println("m_ExFilterName                = " + m_ExFilterName);
		System.out.println("m_EmFilterName                = " + m_EmFilterName);
		System.out.println("m_PixelSizeX_um               = " + m_PixelSizeX_um);
		System.out.println("m_PixelSizeY_um               = " + m_PixelSizeY_um);
		System.out.println("m_PlatePositionX              = " + m_PlatePositionX_cc);
		System.out.println("m_PlatePositionY              = " + m_PlatePositionY_cc);
		System.out.println("m_NumberOfZStack              = " + m_NumZSteps);
		System.out.println("m_ImageType                   = " + m_ImageType);
		System.out.println("m_JobType                     = " + m_JobType);
		System.out.println("m_ScanStatus                  = " + m_ScanStatus);
		System.out.println("m_ObjectiveMagnification      = " + m_ObjectiveMagnification);

		System.out.println("m_WellColLabel = " + m_WellColLabel);
		System.out.println("m_WellRowLabel = " + m_WellRowLabel);
		System.out.println("m_WellRow = " + m_WellRow);
		System.out.println("m_WellCol = " + m_WellCol);
		System.out.println("m_NumberOfFieldsInWell = " + m_NumberOfFieldsInWell);

		System.out.println("m_DeconvolvedImageBorderRolloff = " + m_DeconvolvedImageBorderRolloff);
		System.out.println("m_JobTitle               = " + m_JobTitle);

		// The experiment is mentioned only when it is null; a set experiment prints nothing.
		if (this.m_Experiment == null) {
                        System.out.println("m_Experiment is null.");

		}

		System.out.println("\n===========Tiff Image File Path============== ");
		if (m_TiffImageFilePathList != null) {
			for (int i = 0; i<m_TiffImageFilePathList.length; i++) {
				System.out.println("m_TiffImageFilePathList[" + i + "] = " + m_TiffImageFilePathList[i]);
			}
		}

		if (m_CurrentChannelSetupInfo != null) {
			System.out.println("\n============= Channel Setup Info =============");
			// Delegates to the channel setup's own showInfo for its details.
			m_CurrentChannelSetupInfo.showInfo();
		}

		if (m_AcquisitionTimeList != null) {
			System.out.println("\n============= Acquisition Time List ==============");
			for (int i = 0; i<m_AcquisitionTimeList.length; i++) {
				System.out.println(i + " : " + m_AcquisitionTimeList[i]);
			}
		}

		if (m_TimestampList != null) {
			System.out.println("\n============= Timestamp List ==============");
			for (int i = 0; i<m_TimestampList.length; i++) {
				System.out.println(i + " : " + m_TimestampList[i]);
			}
		}

		if (m_ImageZList_cc != null) {
			System.out.println("\n============= Image Z List ==============");
			for (int i = 0; i<m_ImageZList_cc.length; i++) {
				System.out.println(i + " : " + m_ImageZList_cc[i]);
			}
		}
	}
	/**
	 * Copies the static DeconvolutionDefaults into the given job, not into this one; passing this
	 * updates the current job, and a null job throws NullPointerException. Wavelength, aperture
	 * and pixel size are untouched, so the computed prefilter values still depend on what was set
	 * before.
	 */
	public void mapCurrentSettingsIntoDeconJob(DeconvolutionJob job) {
		job.setDeconvolutionMethod(DeconvolutionDefaults.getMethod());
		job.setNumberOfCycles(DeconvolutionDefaults.getNumberCycles());
		job.setIsCorrectBleachingChoosed(DeconvolutionDefaults.isBleachCorrectionPerformed());
		job.setIsNormalizeIntensityChoosed(DeconvolutionDefaults.isNormalizationCorrectionPerformed());
		job.setIsReplaceZLinesChoosed(DeconvolutionDefaults.isZLineCorrectionPerformed());
		job.setIsSmoothZLinesChoosed(DeconvolutionDefaults.isZLineSmoothingPerformed());
		job.setPrefilterMethod(DeconvolutionDefaults.getNoiseFilteringMethod());
	}
}
