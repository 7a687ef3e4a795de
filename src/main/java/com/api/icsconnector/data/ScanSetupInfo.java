/*
 * Adds scan-time settings to an acquisition protocol. Many getters read through to objects held by
 * the AcquisitionProtocol base: the camera, plate map, plate heater, objective lens, autofocus and
 * review-scan settings. Other values are kept in local fields: preview-scan options, autofocus
 * cadence, time-series mode, liquid-handling operations, plate devices and selected wells. The
 * channel list is rebuilt from the protocol's wavelengths on each request, and flat-field
 * correction filters are added using the camera binning in effect at that moment. showInfo prints
 * the local state and then the nested channels, time points and wells to standard output.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.LiquidHandlingOperation;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.utils.FlatFieldCalibrationManager;
import com.api.icsconnector.hardware.ICScanner;
import com.api.scripting.IJyAnalysis;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * The local fields here are independent of the base protocol, but setters that delegate
 * (setBinningX, setUsingReviewScanProtocol, setRecordPlateHeaterTemperatures) change the wrapped
 * protocol's sub-objects.
 */
public class ScanSetupInfo extends AcquisitionProtocol
{
    public static final int             RANGE_LARGE             = 0;
    public static final int             RANGE_MEDIUM            = 1;
    public static final int             RANGE_SMALL             = 2;

    /**
     * Codes held in m_TimeSeriesScanMode; NONE is the default, and isBurstMode compares against
     * BURST_IMAGE_COUNT (4).
     */
    public static final int             TIME_SERIES_SCAN_MODE_NONE = 0;
    public static final int             TIME_SERIES_SCAN_MODE_SINGLE_WELL = 1;
    public static final int             TIME_SERIES_SCAN_MODE_MULTI_WELL = 2;
    public static final int             TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE = 3;
    public static final int             TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT = 4;

    /**
     * Read by shouldSaveFlatFieldCorrection; it has no effect on _getChannelSetupInfoList, which
     * checks m_ShouldApplyFlatFieldCorrection instead.
     */
    private boolean                     m_SaveFlatFieldCorrection   = false;

    /**
     * Together with the emission name, this is matched against every channel by
     * getPreviewChannelSetupInfo; null never matches because a channel's null filter name is
     * skipped.
     */
    private String                      m_PreviewExcitationFilterName = null;
    private String                      m_PreviewEmissionFilterName   = null;
    private double                      m_PreviewScanExposureTime     = 0;
    private int                         m_PreviewScanBinningX         = 1;
    private int                         m_PreviewScanBinningY         = 1;
    /**
     * Defaults to 0.01 until setPreviewScanLaserPower_frac is called.
     */
    private double                      m_PreviewScanLaserPower_frac  = 0.01;
    /**
     * Has no initializer, so it starts at 0.
     */
    private int                         m_PreviewChannelIndex;
    private int                         m_PreviewApertureRows         = 1;
    private ScanArea                       m_PreviewScanArea             = null;

    /**
     * Null until setSelectedWellInfoList is called; containsWellsNearTheEdge and showInfo treat
     * null as no wells.
     */
    protected Vector<WellInfo>    m_SelectWellInfoList  = null;

    /**
     * Kept apart from m_TimePointList: getTimePoints/setTimePoints use this field, while
     * getTimeSeriesList/setTimeSeriesPointList use the TimeSeriesPoint list.
     */
    private Vector<TimePoint>           m_TimePoints                = null;

    private double                      m_InitialFocusPosition      = 0;

    /**
     * Defaults: adaptive mode selected, adaptive value 0, static value 1.
     */
    private boolean                     m_SoftwareAutoFocusModeAdaptiveSelected = true;
    private int                         m_SoftwareAutoFocusModeAdaptiveValue = 0;
    private int                         m_SoftwareAutoFocusModeStaticValue = 1;
    private boolean                     m_SoftwareAutoFocusFirstWavelengthOnly = false;

    private int                         m_AutoFocusOnEveryNthField  = 1;
    private int                         m_AutoFocusOnEveryNthWell   = 1;

    /**
     * Null until setTimeSeriesPointList is called; showInfo skips it when null or empty.
     */
    private Vector<TimeSeriesPoint>     m_TimePointList = null;
    private int                         m_TimeSeriesScanMode = TIME_SERIES_SCAN_MODE_NONE;
    private boolean                     m_IncubateBetweenTimePoints = false;

    /**
     * Null until setLiquidHandlingOperationList is called; getLiquidHandlingOperationByName
     * returns null in that case.
     */
    private Vector<LiquidHandlingOperation> m_LiquidHandlingOperationList = null;
    private boolean                         m_IsCompoundPlateSelectedForLiquidHandling = false;
    private IDevice                      m_CompoundPlate          = null;
    private IDevice                      m_SamplePlate            = null;

    private ChannelSetupInfo                m_CellCountingChannel    = null;
    private boolean                         m_ShouldApplyFlatFieldCorrection = false;
    private boolean                         m_ShouldApplyChromaticRegistration = false;
    private boolean                         m_ShouldSave3DImageAsDeltaVisionFormat = false;

    /**
     * Starts as an empty Vector, unlike the other list fields, so getReviewScanActive returns
     * non-null until a setter stores null.
     */
    private Vector<IJyAnalysis>           m_ReviewScanActive = new Vector<IJyAnalysis>();
    /**
     * Defaults to 1 and is stored even when the scan mode is not burst.
     */
    private int m_BurstImageCount = 1;
    private boolean m_IsMCMode = false;

    /**
     * The base constructor receives the given protocol; every field in this class starts at its
     * declared default, so preview, focus, time-series and well settings have to be set
     * afterwards.
     */
    public ScanSetupInfo(AcquisitionProtocol acq)
    {
        super(acq);
    }

    /**
     * Matches the size of getChannelSetupInfoList, because that list holds one ChannelSetupInfo
     * per wavelength.
     */
    public int getNumberOfChannels()
    {
        List<Wavelength> allWaves = getWavelengths();
        return allWaves.size();
    }

    /**
     * Returns -1 when no polychroic is set. Otherwise the name is looked up among the displayed
     * names in the shared scanner's mirror list, so it must match a displayed name exactly.
     */
    public int getSelectedPolychroicIndex()
    {
        if (null == getPolychroic())
        {
            return -1;
        }

        String sPolychroic = getPolychroic().getName();

        ICScanner scanner = ICScanner.getSharedInstance();
        return scanner.getICPolychroicMirrorList().getPolychroicMirrorIndexByDisplayedName(
                sPolychroic);
    }

    /**
     * Builds a new Vector on every call from the current wavelengths, so adding or removing
     * entries in the returned list does not change the protocol.
     */
    public Vector<ChannelSetupInfo> getChannelSetupInfoList()
    {
        return _getChannelSetupInfoList(true);
    }

    /**
     * Creates one channel per wavelength, in wavelength order. Flat-field filters are added only
     * when both applyFFC and the shouldApplyFlatFieldCorrection flag are true; the one caller
     * shown passes true.
     */
    private Vector<ChannelSetupInfo> _getChannelSetupInfoList(boolean applyFFC)
    {
        Vector<ChannelSetupInfo> channels = new Vector<ChannelSetupInfo>();

        List<Wavelength> allWaves = getWavelengths();
        for (Wavelength wave : allWaves)
        {
            channels.add(new ChannelSetupInfo(wave));
        }

        if (applyFFC && shouldApplyFlatFieldCorrection())
        {
            applyFlatFieldCorrectionFilter(channels);
        }

        return channels;
    }

    /**
     * Does nothing for a null or empty list. Otherwise each channel goes to the shared calibration
     * manager with the binning returned by getBinningX at call time, so set the binning before
     * building channels.
     */
    public void applyFlatFieldCorrectionFilter(Vector<ChannelSetupInfo> channels)
    {
        if ((channels != null) && (channels.size() > 0))
        {
            FlatFieldCalibrationManager ffcManager = FlatFieldCalibrationManager
                    .getSharedInstance();
            for (int i = 0; i < channels.size(); ++i)
            {
                ffcManager.setFFCFilter(channels.elementAt(i), getBinningX());
            }
        }
    }

    public CameraRoiSettings getRoiValue()
    {
        return getCamera().getRoiValue();
    }

    /**
     * X and Y binning both map to the camera's single binning value.
     */
    public int getBinningX()
    {
        return getCamera().getBinning();
    }

    public void setBinningX(int binning)
    {
        getCamera().setBinning(binning);
    }

    public int getBinningY()
    {
        return getBinningX();
    }

    /**
     * For example, setBinningY(2) sets the camera binning to 2, so getBinningX and getBinningY
     * both return 2 afterwards.
     */
    public void setBinningY(int binningY)
    {
        setBinningX(binningY);
    }

    public boolean shouldSaveFlatFieldCorrection()
    {
        return m_SaveFlatFieldCorrection;
    }

    public void setSaveFlatFieldCorrection(boolean b)
    {
        this.m_SaveFlatFieldCorrection = b;
    }

    public String getPreviewExcitationFilterName()
    {
        return m_PreviewExcitationFilterName;
    }

    public void setPreviewExcitationFilterName(String s)
    {
        this.m_PreviewExcitationFilterName = s;
    }

    public int getPreviewChannelIndex() {
        return m_PreviewChannelIndex;
    }

    public void setPreviewChannelIndex(int m_PreviewChannelIndex) {
        this.m_PreviewChannelIndex = m_PreviewChannelIndex;
    }

    public String getPreviewEmissionFilterName()
    {
        return m_PreviewEmissionFilterName;
    }

    public void setPreviewEmissionFilterName(String s)
    {
        this.m_PreviewEmissionFilterName = s;
    }

    public double getPreviewScanExposureTime()
    {
        return m_PreviewScanExposureTime;
    }

    public void setPreviewScanExposureTime(double t)
    {
        this.m_PreviewScanExposureTime = t;
    }

    public int getPreviewScanBinningX()
    {
        return m_PreviewScanBinningX;
    }

    public void setPreviewScanBinningX(int i)
    {
        this.m_PreviewScanBinningX = i;
    }

    public int getPreviewScanBinningY()
    {
        return m_PreviewScanBinningY;
    }

    public void setPreviewScanBinningY(int i)
    {
        this.m_PreviewScanBinningY = i;
    }

    public double getPreviewScanLaserPower_frac()
    {
        return m_PreviewScanLaserPower_frac;
    }

    public void setPreviewScanLaserPower_frac(double t)
    {
        this.m_PreviewScanLaserPower_frac = t;
    }

    public int getPreviewApertureRows()
    {
        return m_PreviewApertureRows;
    }

    public void setPreviewApertureRows(int i)
    {
        this.m_PreviewApertureRows = i;
    }

    public ScanArea getPreviewScanArea() {
        return m_PreviewScanArea;
    }

    public void setPreviewScanArea(ScanArea m_PreviewScanArea) {
        this.m_PreviewScanArea = m_PreviewScanArea;
    }

    /**
     * Parses the plate map's acquisition-mode direction value into the enum; the plate map,
     * acquisition mode and direction must all be non-null.
     */
    public ProtocolConfigConstants.AcquisitionModeDirection getAcquisitionPattern()
    {
        return ProtocolConfigConstants.AcquisitionModeDirection.parse(getPlateMap().getAcquisitionMode().getDirection().getValue());
    }

    public Vector<WellInfo> getSelectedWellInfoList()
    {
        return m_SelectWellInfoList;
    }

    public void setSelectedWellInfoList(Vector<WellInfo> v)
    {
        this.m_SelectWellInfoList = v;
    }

    public int getSelectedLensId()
    {
        return getObjectiveLensInfo().getId();
    }

    public double getSACCollarValue()
    {
        return getObjectiveLensInfo().getSac_collar();
    }

    public boolean isPlateHeatingOn()
    {
        return getPlateHeater().isUse();
    }

    public boolean isLidHeatingOn()
    {
        return getPlateHeater().isUse_lid_heater();
    }

    /**
     * Narrows the heater's temperature from double to float.
     */
    public float getPlateHeatingTemperature()
    {
        return (float) getPlateHeater().getTemperature_C();
    }

    /**
     * Returns the first channel whose emission and excitation filter names both equal the preview
     * names, or null when none does. The match is wrapped in a new ChannelSetupInfo with its focus
     * offset set to 0.
     */
    public ChannelSetupInfo getPreviewChannelSetupInfo()
    {
        ChannelSetupInfo csi = null;
        // Each call to getChannelSetupInfoList here and in the loop rebuilds the list, and adds
        // flat-field filters again when they are enabled.
        if (getChannelSetupInfoList() != null)
        {
            for (int i = 0; i < getChannelSetupInfoList().size(); i++)
            {
                csi = getChannelSetupInfoList().elementAt(i);
                if ((csi.getEmFilterName() != null)
                        && (csi.getEmFilterName().equals(m_PreviewEmissionFilterName)))
                {
                    if ((csi.getExFilterName() != null)
                            && (csi.getExFilterName().equals(m_PreviewExcitationFilterName)))
                    {
                        csi = new ChannelSetupInfo(csi);
                        csi.setFocusOffset_um(0);
                        break;
                    }
                }
                // Reached only when a channel did not match, so csi holds null when the loop runs
                // out. For example, with preview names ex "A" and em "B", a channel with em "B"
                // and ex "C" passes the first test, fails the second, and is reset here.
                csi = null;
            }
        }
        return csi;
    }

    public boolean shouldUseLaserAutoFocus()
    {
        // A running burst test turns laser autofocus off whatever the protocol setting is.
        if (NonProtocolModel.getInstance().isBurstTestInProgress() == true)
        {
            return false;
        }
        else
        {
            return getLaserAutoFocus().isEnabled();
        }
    }

    public boolean shouldUseSoftwareAutoFocus()
    {
        return getSoftwareAutofocus().isEnabled();
    }

    public boolean shouldRefocusAtEachTimePoint()
    {
        return getSoftwareAutofocus().isRefocusEachTimePoint();
    }

    public double getInitialFocusPosition()
    {
        return m_InitialFocusPosition;
    }

    public void setInitialFocusPosition(double d)
    {
        this.m_InitialFocusPosition = d;
    }

    public boolean isSoftwareAutoFocusModeAdaptiveSelected()
    {
        return m_SoftwareAutoFocusModeAdaptiveSelected;
    }

    public void setSoftwareAutoFocusModeAdaptiveSelected(boolean b)
    {
        this.m_SoftwareAutoFocusModeAdaptiveSelected = b;
    }

    public int getSoftwareAutoFocusModeAdaptiveValue()
    {
        return m_SoftwareAutoFocusModeAdaptiveValue;
    }

    public void setSoftwareAutoFocusModeAdaptiveValue(int i)
    {
        this.m_SoftwareAutoFocusModeAdaptiveValue = i;
    }

    public int getSoftwareAutoFocusModeStaticValue()
    {
        return m_SoftwareAutoFocusModeStaticValue;
    }

    public void setSoftwareAutoFocusModeStaticValue(int i)
    {
        this.m_SoftwareAutoFocusModeStaticValue = i;
    }

    public boolean shouldSoftwareAutoFocusFirstWavelengthOnly() {
        return m_SoftwareAutoFocusFirstWavelengthOnly;
    }

    public void setSoftwareAutoFocusFirstWavelengthOnly(boolean softwareAutoFocusFirstWavelengthOnly) {
        m_SoftwareAutoFocusFirstWavelengthOnly = softwareAutoFocusFirstWavelengthOnly;
    }

    public int getAutoFocusOnNthField()
    {
        return m_AutoFocusOnEveryNthField;
    }

    public void setAutoFocusOnNthField(int focusField)
    {
        m_AutoFocusOnEveryNthField = focusField;
    }

    public int getAutoFocusOnNthWell()
    {
        return m_AutoFocusOnEveryNthWell;
    }

    public void setAutoFocusOnNthWell(int focusWell)
    {
        m_AutoFocusOnEveryNthWell = focusWell;
    }

    public boolean shouldApplyFlatFieldCorrection()
    {
        return m_ShouldApplyFlatFieldCorrection;
    }

    public void setShouldApplyFlatFieldCorrection(boolean m_ShouldApplyFlatFieldCorrection)
    {
        this.m_ShouldApplyFlatFieldCorrection = m_ShouldApplyFlatFieldCorrection;
    }

    public boolean shouldApplyChromaticRegistration()
    {
        return m_ShouldApplyChromaticRegistration;
    }

    public void setShouldApplyChromaticRegistration(boolean m_ShouldApplyChromaticRegistration)
    {
        this.m_ShouldApplyChromaticRegistration = m_ShouldApplyChromaticRegistration;
    }

    public boolean shouldSave3DImageAsDeltaVisionFormat()
    {
        return m_ShouldSave3DImageAsDeltaVisionFormat;
    }

    public void setShouldSave3DImageAsDeltaVisionFormat(boolean flag)
    {
        m_ShouldSave3DImageAsDeltaVisionFormat = flag;
    }

    /**
     * True as soon as any channel has an advanced-2D or 3D deconvolution image type; false for an
     * empty channel list.
     */
    public boolean containsDeconvolutionJobs() {
        boolean result = false;
        if (getChannelSetupInfoList() != null)
        {
            for (int i = 0; i < getChannelSetupInfoList().size(); i++)
            {
                ChannelSetupInfo csi = getChannelSetupInfoList().elementAt(i);
                if (csi.getImageType() == ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue()
                        || csi.getImageType() == ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the TimeSeriesPoint list, not the TimePoint list from getTimePoints.
     */
    public Vector<TimeSeriesPoint> getTimeSeriesList()
    {
        return m_TimePointList;
    }

    public void setTimeSeriesPointList(Vector<TimeSeriesPoint> timePointList)
    {
        this.m_TimePointList = timePointList;
    }

    public int getTimeSeriesScanMode()
    {
        return m_TimeSeriesScanMode;
    }

    /**
     * Any int is accepted; isBurstMode is true only for TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT
     * (4).
     */
    public void setTimeSeriesScanMode(int mode)
    {
        this.m_TimeSeriesScanMode = mode;
    }

    public void setLiquidHandlingOperationList(
            Vector<LiquidHandlingOperation> _theList)
    {
        this.m_LiquidHandlingOperationList = _theList;
    }

    public boolean getIncubateBetweenTimePoints()
    {
        return this.m_IncubateBetweenTimePoints;
    }

    public void setIncubateBetweenTimePoints(boolean _yesNo)
    {
        this.m_IncubateBetweenTimePoints = _yesNo;
    }

    // find a liquid handling operation by name
    public LiquidHandlingOperation getLiquidHandlingOperationByName(
            String desiredOperationName)
    {
        // Uses a case-sensitive equals, so the first operation with an exactly matching name wins
        // if names repeat. Returns null when the list is null, empty or has no match. Every
        // operation's name must be non-null, because equals is called on it.
        LiquidHandlingOperation op = null;
        if ((m_LiquidHandlingOperationList != null)
                && (m_LiquidHandlingOperationList.size() > 0))
        {
            for (int i = 0; i < m_LiquidHandlingOperationList.size(); i++)
            {
                LiquidHandlingOperation currOp = m_LiquidHandlingOperationList
                        .elementAt(i);
                if (currOp.getOperationName().equals(desiredOperationName))
                {
                    op = currOp;
                    break;
                }
            }
        }
        return op;
    }

    public Vector<LiquidHandlingOperation> getLiquidHandlingOperationList()
    {
        return this.m_LiquidHandlingOperationList;
    }

    /**
     * Derived from the plate map each time rather than stored: any non-null plate name, including
     * an empty one, counts as selected.
     */
    public boolean isCompoundPlateSelectedForLiquidHandling()
    {
        return getPlateMap().getLiquidHandling().getPlate_name() != null;
    }

    public void setCompoundPlate(IDevice _compoundPlate)
    {
        m_CompoundPlate = _compoundPlate;
    }

    public IDevice getCompoundPlate()
    {
        return m_CompoundPlate;
    }

    public void setSamplePlate(IDevice _samplePlate)
    {
        m_SamplePlate = _samplePlate;
    }

    public IDevice getSamplePlate()
    {
        return m_SamplePlate;
    }

    /**
     * Reads the plate map's field-offsets flex_num_fields flag.
     */
    public boolean isCellCountingEnabled()
    {
        return getPlateMap().getAcquisitionMode().getFieldOffsets().isFlex_num_fields();
    }

    public int getMaxNumberOfCellCounting()
    {
        return getPlateMap().getSegmentationParameters().getNumber_of_cells();
    }

    public ChannelSetupInfo getCellCountingChannel()
    {
        return m_CellCountingChannel;
    }

    public void setCellCountingChannel(ChannelSetupInfo info)
    {
        m_CellCountingChannel = info;
    }

    /**
     * Prints the local fields first, then each nested section only when it has data. Fields
     * inherited from the base protocol are printed only through the channel list.
     */
    public void showInfo()
    {
        System.out.println("m_SaveFlatFieldCorrection               = "
                + m_SaveFlatFieldCorrection);
        System.out.println("m_PreviewExcitationFilterName           = "
                + m_PreviewExcitationFilterName);
        System.out.println("m_PreviewEmissionFilterName             = "
                + m_PreviewEmissionFilterName);
        System.out.println("m_PreviewScanExposureTime               = "
                + m_PreviewScanExposureTime);
        System.out.println("m_PreviewScanBinningX                   = "
                + m_PreviewScanBinningX);
        System.out.println("m_PreviewScanBinningY                   = "
                + m_PreviewScanBinningY);
        System.out.println("m_PreviewScanLaserPower_frac            = "
                + m_PreviewScanLaserPower_frac);
        System.out.println("m_PreviewApertureRows                   = "
                + m_PreviewApertureRows);
        System.out.println("m_InitialFocusPosition                  = "
                + m_InitialFocusPosition);
        System.out.println("m_SoftwareAutoFocusModeAdaptiveSelected = "
                + m_SoftwareAutoFocusModeAdaptiveSelected);
        System.out.println("m_SoftwareAutoFocusModeAdaptiveValue    = "
                + m_SoftwareAutoFocusModeAdaptiveValue);
        System.out.println("m_SoftwareAutoFocusModeStaticValue      = "
                + m_SoftwareAutoFocusModeStaticValue);
        System.out.println("m_SoftwareAutoFocusFirstWavelengthOnly  = "
                + m_SoftwareAutoFocusFirstWavelengthOnly);
        System.out.println("m_AutoFocusOnEveryNthField              = "
            + m_AutoFocusOnEveryNthField);
        System.out.println("m_AutoFocusOnEveryNthWell               = "
            + m_AutoFocusOnEveryNthWell);

        System.out.println("m_TimeSeriesScanMode                    = "
                + m_TimeSeriesScanMode);
        System.out.println("m_CallStandbyAfterTimeSeriesScan        = "
                + m_IncubateBetweenTimePoints);

        System.out
                .println("m_IsCompoundPlateSelectedForLiquidHandling = "
                        + m_IsCompoundPlateSelectedForLiquidHandling);
        System.out.println("m_CompoundPlate                         = "
                + m_CompoundPlate);
        System.out.println("m_SamplePlate                           = "
                + m_SamplePlate);

        System.out.println("m_ShouldApplyFlatFieldCorrection        = "
                + m_ShouldApplyFlatFieldCorrection);
        System.out.println("m_ShouldSave3DImageAsDeltaVisionFormat  = "
            + m_ShouldSave3DImageAsDeltaVisionFormat);

        if (m_CellCountingChannel != null)
        {
            System.out
                    .println("\n========== Cell Counting Channel ===========");
            m_CellCountingChannel.showInfo();
        }

        // Show preview scan area if there is one
        if (m_PreviewScanArea != null)
        {
            System.out.println("\n========= Preview Scan Area ==========");
            m_PreviewScanArea.showInfo();
        }

        // Show channels in the channel info list
        if (getChannelSetupInfoList() != null)
        {
            System.out.println("\n========= Channel Info List ===============");
            // Each iteration calls getChannelSetupInfoList again, which rebuilds the whole list
            // and adds flat-field filters again when they are enabled.
            for (int i = 0; i < getChannelSetupInfoList().size(); ++i)
            {
                ChannelSetupInfo csi = getChannelSetupInfoList()
                        .elementAt(i);
                csi.showInfo();
                System.out.println();
            }
        }

        // Show all the time series point
        if ((m_TimePointList != null) && (m_TimePointList.size() > 0))
        {
            System.out.println("\n========= TimeSeriesPoint List ===============");
            for (int i = 0; i < m_TimePointList.size(); ++i)
            {
                TimeSeriesPoint tp = m_TimePointList.elementAt(i);
                // Time points are numbered from 0 in this output.
                System.out.println("\n Time Series Point " + i);
                tp.showInfo();
            }
        }

        // Show selected wells info if there is any
        if (m_SelectWellInfoList != null)
        {
            System.out.println("\n========= Selected WellInfo List ==========");
            for (int i = 0; i < m_SelectWellInfoList.size(); ++i)
            {
                WellInfo well = m_SelectWellInfoList.elementAt(i);
                System.out.println(well.toString() + "\n");

                System.out
                        .println("---- Panel Info List inside the well ----");
                // Wells with a null or empty panel vector print only the heading.
                Vector<CCDPanelInfo> panels = well.getCCDPanelVector();
                if ((panels != null) && (panels.size() > 0))
                {
                    for (int j = 0; j < panels.size(); ++j)
                    {
                        CCDPanelInfo panel = panels.elementAt(j);
                        panel.showInfo();
                        System.out.println();
                    }
                }
                System.out.println("\n");
            }
        }
    }

    /**
     * True if at least one selected well is both enabled and close to the edge; a disabled well
     * near the edge does not count. The loop condition stops at the first hit. A null list returns
     * false.
     */
    public boolean containsWellsNearTheEdge()
    {
        boolean r = false;
        if (m_SelectWellInfoList != null)
        {
            for (int i = 0; i < m_SelectWellInfoList.size() && r == false; ++i)
            {
                WellInfo well = m_SelectWellInfoList.elementAt(i);
                if (well.isEnabled() && well.isCloseToEdge())
                {
                    r = true;
                }
            }
        }
        return r;
    }

    /**
     * Kept separately from the TimeSeriesPoint list returned by getTimeSeriesList.
     */
    public Vector<TimePoint> getTimePoints()
    {
        return m_TimePoints;
    }

    public void setTimePoints(Vector<TimePoint> m_TimePoints)
    {
        this.m_TimePoints = m_TimePoints;
    }

    /**
     * Comes from the base protocol's combining settings.
     */
    public PhaseContrastDIC getPhaseImage() {
        return getCombining().getPhaseImage();
    }

    public HashSet<String> getReviewScanAnalyses() {
        return getReviewScanProtocol().getAnalyses();
    }

    /**
     * Returns the field itself, so changes to the returned Vector are seen by later callers.
     */
    public Vector<IJyAnalysis> getReviewScanActive() {
        return m_ReviewScanActive;
    }

    public void setReviewScanActive(Vector<IJyAnalysis> m_ReviewScanActive) {
        this.m_ReviewScanActive = m_ReviewScanActive;
    }

    public boolean isUsingReviewScanProtocol() {
        return getReviewScanProtocol().isUseReviewScanProtocol();
    }

    /**
     * Writes through to the base protocol's review-scan settings.
     */
    public void setUsingReviewScanProtocol(boolean b) {
        getReviewScanProtocol().setUseReviewScanProtocol(b);
    }

    /**
     * Returns the local flag, not the base class's answer; only setMCMode changes it.
     */
    @Override
    public boolean isMCMode() {
        return m_IsMCMode;
    }

    public void setMCMode(boolean m_IsMCMode) {
        this.m_IsMCMode = m_IsMCMode;
    }

    /**
     * There is no separate burst flag; burst mode is derived from the time-series scan mode alone.
     */
    public boolean isBurstMode() {
        return m_TimeSeriesScanMode == TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT;
    }

    public int getBurstImageCount() {
        return m_BurstImageCount;
    }

    /**
     * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public void setBurstImageCount(Integer m_BurstImageCount) {
        this.m_BurstImageCount = m_BurstImageCount;
    }

    /**
     * Writes through to the base protocol's plate heater.
     */
    public void setRecordPlateHeaterTemperatures(boolean record) {
        getPlateHeater().setRecordPlateHeaterTemperatures(record);
    }

    public boolean isRecordPlateHeaterTemperatures() {
        return getPlateHeater().isRecordPlateTemperatures();
    }
}
