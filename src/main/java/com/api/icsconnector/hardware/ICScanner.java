/*
 * Keeps one shared model of the scanner hardware: it builds each component once, creating the lamp
 * only for the Boxer variant, and hands them out through getters. Setters forward a change to the
 * camera or a filter and then broadcast an IcsScannerStatusEvent whose numeric code says what
 * changed, so listeners learn of every update made through this class. It also tracks the current
 * excitation and emission filters and the last excitation filter that was not Brightfield.
 * Position queries compare the camera position against the slide's scan bounds or the extent of
 * the current protocol's wells.
 */
package com.api.icsconnector.hardware;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.SoftwareAutoFocusModel;
import com.api.icsconnector.data.WellInfo;

import java.util.ArrayList;
import java.util.Vector;

public class ICScanner {

    /**
     * Created on the first getSharedInstance call and never replaced.
     */
    private static ICScanner s_Instance = null;

    private final ICCamera m_ICCamera;
    private final ICSlide m_ICSlide;
    /**
     * Stays null on variants other than Boxer, so callers must check before use.
     */
    private ICLamp m_ICLamp = null;
    private final ICFilterSet m_ICFilterSet;
    private final ICLenList m_ICLenList;
    private final ICPolychroicMirrorList m_ICPolychroicMirrorList;
    private final ICPlateHeater m_ICPlateHeater;
    private final ICLiquidHandling m_ICLiquidHandling;
    private final ICCO2 m_ICCO2;
    private final ICLoadStatus m_ICLoadStatus;

    /**
     * These three stay null until the first setFilters call with valid indices.
     */
    private ICFilter m_CurrentEmFilter;
    private ICFilter m_CurrentExFilter;
    private ICFilter m_LastExFilterNotBrightfield;

    private final SoftwareAutoFocusModel m_SoftwareAutoFocusModel;

    /**
     * Built once on first request and cached; later changes to the wheels are not reflected.
     */
    private ArrayList<String> m_ExFilterNameList;
    private ArrayList<String> m_EmFilterNameList;

    /**
     * Get the single shared instance of the Ics Scanner
     *
     * @return the ICScanner
     */
    public static synchronized ICScanner getSharedInstance() {
        if (s_Instance == null) {
            s_Instance = new ICScanner();
        }
        return s_Instance;
    }

    private ICScanner() {
        m_ICCamera = new ICCamera();
        m_ICSlide = new ICSlide();

        if (BaseApplication.isBoxer()) {
            m_ICLamp = new ICLamp();
        }
        m_ICFilterSet = new ICFilterSet();
        m_ICLenList = new ICLenList();
        m_ICPlateHeater = new ICPlateHeater();
        m_ICPolychroicMirrorList = new ICPolychroicMirrorList();
        m_ICCO2 = new ICCO2();
        m_ICLoadStatus = new ICLoadStatus();
        m_ICLiquidHandling = new ICLiquidHandling();
        m_SoftwareAutoFocusModel = new SoftwareAutoFocusModel();
    }

    public ICCamera getCamera() {
        return m_ICCamera;
    }

    public ICSlide getSlide() {
        return m_ICSlide;
    }

    /**
     * Get the FilterSet object
     *
     * @return the FilterSet
     */
    public ICFilterSet getFilterSet() {
        return m_ICFilterSet;
    }

    /**
     * Lists every excitation filter name in wheel index order, Brightfield included, so list
     * positions equal wheel indices.
     */
    public ArrayList<String> getExFilterNameList() {
        ICFilterWheel wheel = m_ICFilterSet.getExFilterWheel();
        if (m_ExFilterNameList == null) {
            m_ExFilterNameList = new ArrayList<String>();
            for (int i = 0; i < wheel.getNumberOfFilters(); i++) {
                ICFilter filter = wheel.getFilterAt(i);
                m_ExFilterNameList.add(filter.getFilterName());
            }
        }

        return m_ExFilterNameList;
    }

    /**
     * Skips filters named exactly "Brightfield", so positions can differ from wheel indices: a
     * wheel [A, Brightfield, C] gives [A, C], with C at list position 1 but wheel index 2.
     */
    public ArrayList<String> getEmFilterNameList() {
        ICFilterWheel filterWheel = getFilterSet().getEmFilterWheel();
        if (m_EmFilterNameList == null) {
            m_EmFilterNameList = new ArrayList<String>();
            for (int i = 0; i < filterWheel.getNumberOfFilters(); i++) {
                ICFilter filter = filterWheel.getFilterAt(i);
                if (!filter.getFilterName().equals("Brightfield")) {
                    m_EmFilterNameList.add(filter.getFilterName());
                }
            }
        }

        return m_EmFilterNameList;
    }

    /**
     * Get the ICS Lamp
     *
     * @return the ICLamp, or null when not created
     */
    public ICLamp getLamp() {
        return m_ICLamp;
    }

    /**
     * Get the Scanner PlateHeater
     *
     * @return ICPlateHeater
     */
    public ICPlateHeater getPlateHeater() {
        return m_ICPlateHeater;
    }

    /**
     * Get the Len list Object
     *
     * @return the list of Len
     */
    public ICLenList getICLenList() {
        return m_ICLenList;
    }

    /**
     * Get the polychro mirror list object
     *
     * @return the list of PolychroicMirrors
     */
    public ICPolychroicMirrorList getICPolychroicMirrorList() {
        return m_ICPolychroicMirrorList;
    }

    /**
     * Get the Liquid Handling Object
     *
     * @return the ICLiquidHandling Object
     */
    public ICLiquidHandling getICLiquidHandling() {
        return m_ICLiquidHandling;
    }

    /**
     * Return the ICS CO2 Object
     *
     * @return the ICCO2
     */
    public ICCO2 getCO2() {
        return m_ICCO2;
    }

    /**
     * Return the ICLoadStatus Object
     *
     * @return the ICLoadStatus
     */
    public ICLoadStatus getLoadStatus() {
        return m_ICLoadStatus;
    }

    /**
     * Return the Software AutoFocus Object
     *
     * @return the SoftwareAutoFocus
     */
    public SoftwareAutoFocusModel getSoftwareAutoFocusModel() {
        return m_SoftwareAutoFocusModel;
    }

    /**
     * Determine if the stage is within the bounds of the imaged wells.
     *
     * @param limit Distance in um that the stage center must be from the end of
     * a well.
     * @return true if the stage is within the bounds of the imaged wells, false
     * otherwise.
     */
    public boolean isStageWithinWellBoundaries(final double limit) {
        boolean bInBounds = true;

        WellInfoModel wellInfoModel = com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel.getCurrentProtocolInstance();
        Vector wellList = wellInfoModel.getWellInfoList();
        if (wellList != null) {
            double pos_x = m_ICCamera.getCameraPositionX_cc();
            double pos_y = m_ICCamera.getCameraPositionY_cc();

            // Sentinels guarantee the first well replaces both extremes on each axis.
            double min_x = 1e30;
            double max_x = -min_x;
            double min_y = min_x;
            double max_y = -min_y;

            for (int i = 0; i < wellList.size(); i++) {
                WellInfo well = (WellInfo) wellList.elementAt(i);

                double wellCenterX = well.getCenterPositionX_um();
                double wellCenterY = well.getCenterPositionY_um();
                double wellHalfWidth = well.getInternalWellWidth_um() / 2.0;
                double wellHalfHeight = well.getInternalWellHeight_um() / 2.0;

                if (max_x < wellCenterX + wellHalfWidth) {
                    max_x = wellCenterX + wellHalfWidth;
                }

                if (min_x > wellCenterX - wellHalfWidth) {
                    min_x = wellCenterX - wellHalfWidth;
                }

                if (max_y < wellCenterY + wellHalfHeight) {
                    max_y = wellCenterY + wellHalfHeight;
                }

                if (min_y > wellCenterY - wellHalfHeight) {
                    min_y = wellCenterY - wellHalfHeight;
                }

            }

            // Strict comparisons mean a position exactly limit from an edge still counts as
            // inside.
            if ((pos_x + limit > max_x) || (pos_x - limit < min_x) || (pos_y + limit > max_y) || (pos_y - limit < min_y)) {
                bInBounds = false;
            }

        }

        return bInBounds;
    }

    /**
     * Determine if the stage is in the imageable area of the slide
     *
     * @return true if it is, false otherwise
     */
    public boolean isStageInScannableArea() {
        boolean bInScannableArea = false;
        double pos_x = m_ICCamera.getCameraPositionX_cc();
        double pos_y = m_ICCamera.getCameraPositionY_cc();

        if (pos_x >= m_ICSlide.getScanBoundMinX_sc()
                && pos_x <= m_ICSlide.getScanBoundMaxX_sc()
                && pos_y >= m_ICSlide.getScanBoundMinY_sc()
                && pos_y <= m_ICSlide.getScanBoundMaxY_sc()) {
            bInScannableArea = true;
        }
        return bInScannableArea;
    }

    /**
     * Same inclusive test as isStageInScannableArea, for a caller-supplied point instead of the
     * camera position.
     */
    public boolean isInScannableArea(double x, double y) {
        boolean bInScannableArea = false;

        if (x >= m_ICSlide.getScanBoundMinX_sc()
                && x <= m_ICSlide.getScanBoundMaxX_sc()
                && y >= m_ICSlide.getScanBoundMinY_sc()
                && y <= m_ICSlide.getScanBoundMaxY_sc()) {
            bInScannableArea = true;
        }
        return bInScannableArea;
    }

    /*
     * Set the Camera position. This is normally is updated by the Stage so this
     * will be the call from a normal flow.
     */
    public void setStagePosition_cc(double pos_x, double pos_y, double ancillaryPosition) {
        // Updating only on a real change keeps repeated identical stage reports from flooding
        // listeners with code-0 events.
        if (m_ICCamera.isSamePosition(pos_x, pos_y, ancillaryPosition) == false) {
            m_ICCamera.setCameraPosition_cc(pos_x, pos_y, ancillaryPosition);

            // Send an ics scanner status change event (camera position)
            EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(0));
        }
    }

    /**
     * Change the selected filter selection This is not the same as move to
     * filter, although it looks that way.
     *
     * @param ex_index the excitation filter index
     * @param em_index the emission filter index
     */
    public void setFilters(int ex_index, int em_index) {
        if (ex_index < 0 || ex_index >= m_ICFilterSet.getExFilterWheel().getNumberOfFilters()
                || em_index < 0 || em_index >= m_ICFilterSet.getEmFilterWheel().getNumberOfFilters()) {
            return;
        }

        ICFilter newExFilter = m_ICFilterSet.getExFilterWheel().getFilterAt(ex_index);
        ICFilter newEmFilter = m_ICFilterSet.getEmFilterWheel().getFilterAt(em_index);

        // The null checks come first so the first call always takes this branch without
        // dereferencing null.
        if (m_CurrentExFilter == null || m_CurrentEmFilter == null
                || !m_CurrentExFilter.isEqual(newExFilter)
                || !m_CurrentEmFilter.isEqual(newEmFilter)) {
            m_CurrentExFilter = newExFilter;
            m_CurrentEmFilter = newEmFilter;

            // A compareTo result other than zero means the name differs, so Brightfield never
            // becomes the remembered last excitation filter.
            if (m_CurrentExFilter.getFilterName().compareTo("Brightfield") != 0) {
                m_LastExFilterNotBrightfield = m_CurrentExFilter;
            }

            IcsScannerStatusEvent event = new IcsScannerStatusEvent(8);
            event.setExFilterName(m_CurrentExFilter.getFilterName());
            event.setEmFilterName(m_CurrentEmFilter.getFilterName());

            //Send an ICS status change event
            EventNotifier.notifyIcsScannerStatusListeners(event);
        }
    }

    /**
     * Each name is resolved to its wheel index; if either lookup returns -1 nothing changes and no
     * event is sent.
     */
    public void setFilters(String ex_filter_name, String em_filter_name) {
        int ex_index = m_ICFilterSet.getExFilterWheel().getFilterIndexByName(ex_filter_name);
        int em_index = m_ICFilterSet.getEmFilterWheel().getFilterIndexByName(em_filter_name);
        if (ex_index != -1 && em_index != -1) {
            setFilters(ex_index, em_index);
        }
    }

    /**
     * An unknown filter name is ignored; otherwise the power is stored on the filter and a code-12
     * event carrying that filter is sent.
     */
    public void setLaserPower(String filterName, double power) {
        ICFilter filter = m_ICFilterSet.getExFilterWheel().getFilterByName(filterName);
        if (filter != null) {
            filter.setLaserPower(power);
            IcsScannerStatusEvent scannerStatusEvent = new IcsScannerStatusEvent(12, this, filter);
            scannerStatusEvent.setExFilterName(filterName);
            EventNotifier.notifyIcsScannerStatusListeners(scannerStatusEvent);
        }
    }

    /**
     * Each of these camera setters stores the value first and then sends an event (13 exposure, 16
     * edge confocal, 14 shutter rows) carrying the boxed value.
     */
    public void setExposureTime_sec(double exposure_sec) {
        m_ICCamera.setExposure_sec(exposure_sec);
        IcsScannerStatusEvent scannerStatusEvent = new IcsScannerStatusEvent(13, this, (Double) exposure_sec);
        EventNotifier.notifyIcsScannerStatusListeners(scannerStatusEvent);
    }

    public void setEdgeConfocalMode(boolean b) {
        m_ICCamera.setEdgeConfocalMode(b);
        IcsScannerStatusEvent scannerStatusEvent = new IcsScannerStatusEvent(16, this, (Boolean) b);
        EventNotifier.notifyIcsScannerStatusListeners(scannerStatusEvent);
    }

    public void setShutterRows(int shutterRows) {
        m_ICCamera.setShutterRows(shutterRows);
        EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(14,
                this, (Integer) shutterRows));
    }

    public ICFilter getCurrentEmissionFilter() {
        return m_CurrentEmFilter;
    }

    public ICFilter getCurrentExcitationFilter() {
        return m_CurrentExFilter;
    }

    /**
     * Reports zero rather than failing when no emission wheel is present.
     */
    public int getNumberEmissionFilters() {
        int nEmFilters = 0;
        ICFilterWheel filterWheel_em = m_ICFilterSet.getEmFilterWheel();
        if (filterWheel_em != null) {
            nEmFilters = filterWheel_em.getNumberOfFilters();
        }
        return nEmFilters;
    }

    /**
     * Reports zero rather than failing when no excitation wheel is present.
     */
    public int getNumberExcitationFilters() {
        int nExFilters = 0;
        ICFilterWheel filterWheel_ex = m_ICFilterSet.getExFilterWheel();
        if (filterWheel_ex != null) {
            nExFilters = filterWheel_ex.getNumberOfFilters();
        }
        return nExFilters;
    }

    public ICFilter getLastNonBrightfieldExcitationFilter() {
        return m_LastExFilterNotBrightfield;
    }

    /**
     * The code-9 event carries the new binning as an Integer.
     */
    public void setBinning(int binning) {
        m_ICCamera.setBinning(binning);
        EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(9, this, (new Integer(binning))));
    }

    public int getBinning() {
        return m_ICCamera.getBinning();
    }

    /**
     * Prints the state of the components in turn, skipping the lamp when it was not created.
     */
    public void showInfo() {
        m_ICCamera.showInfo();
        m_ICSlide.showInfo();

        if (m_ICLamp != null) {
            m_ICLamp.showInfo();
        }

        m_ICFilterSet.showInfo();
        m_ICLenList.showInfo();
        m_ICPolychroicMirrorList.showInfo();
        m_ICPlateHeater.showInfo();
        m_ICLiquidHandling.showInfo();
    }
}
