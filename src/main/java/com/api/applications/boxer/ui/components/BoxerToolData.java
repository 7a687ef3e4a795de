/*
 * Holds the tool bar and menu icons as public static constants. Each icon is loaded from an
 * "/images" class path resource when the class is first initialised. Every later use shares that
 * one ImageIcon instance instead of loading the image again. Nothing else is stored here, and the
 * class cannot be created, so it is reached only through its constants.
 */
package com.api.applications.boxer.ui.components;

import com.api.framework.util.SimpleImageIcon;

import javax.swing.ImageIcon;

/**
 * The icons of the main tool bar and its menu items, loaded once.
 */
public final class BoxerToolData {

    /**
     * Icons for the file commands: new, open and save.
     */
    public static final ImageIcon s_NewIcon = SimpleImageIcon.loadImageIcon("/images/new20.png");
    public static final ImageIcon s_OpenIcon = SimpleImageIcon.loadImageIcon("/images/open20.png");
    public static final ImageIcon s_SaveIcon = SimpleImageIcon.loadImageIcon("/images/save20.gif");

    /**
     * Icons for the display modes, plus the microscope and diagnostic entries.
     */
    public static final ImageIcon s_AssayDevelopmentModeIcon = SimpleImageIcon.loadImageIcon("/images/assay_development_mode20.png");
    public static final ImageIcon s_AcquisitionModeIcon = SimpleImageIcon.loadImageIcon("/images/acquisition_mode20.png");
    public static final ImageIcon s_DataReviewModeIcon = SimpleImageIcon.loadImageIcon("/images/data_review_mode20.png");
    public static final ImageIcon s_AnalysisModeIcon = SimpleImageIcon.loadImageIcon("/images/analysis_mode20.png");
    public static final ImageIcon s_MicroscopeIcon = SimpleImageIcon.loadImageIcon("/images/microscope20.png");
    public static final ImageIcon s_DiagosticModeIcon = SimpleImageIcon.loadImageIcon("/images/diagnostic_mode20.png");

    /**
     * Icons for the run commands: run protocol, preview scan, stop and continuous acquisition.
     */
    public static final ImageIcon s_RunProtocolIcon = SimpleImageIcon.loadImageIcon("/images/run_protocol20.png");
    public static final ImageIcon s_PreviewScanIcon = SimpleImageIcon.loadImageIcon("/images/preview_scan20.png");
    public static final ImageIcon s_StopIcon = SimpleImageIcon.loadImageIcon("/images/stop20.png");
    public static final ImageIcon s_ContinuousAcquisitionIcon = SimpleImageIcon.loadImageIcon("/images/continuous_acquisition20.png");

    /**
     * Icons for the wizard and the two view layouts, panel view and multiple images.
     */
    public static final ImageIcon s_WizardIcon = SimpleImageIcon.loadImageIcon("/images/wizard20.png");
    public static final ImageIcon s_PanelViewIcon = SimpleImageIcon.loadImageIcon("/images/panel_view20.png");
    public static final ImageIcon s_MultiImagesViewIcon = SimpleImageIcon.loadImageIcon("/images/multi_images_view20.png");

    /**
     * Icons for the instrument state: an on/off pair for the lamp, then water drop, scanner and
     * plate.
     */
    public static final ImageIcon s_LampOnIcon = SimpleImageIcon.loadImageIcon("/images/lamp_on20.png");
    public static final ImageIcon s_LampOffIcon = SimpleImageIcon.loadImageIcon("/images/lamp_off20.png");
    public static final ImageIcon s_WaterDropIcon = SimpleImageIcon.loadImageIcon("/images/water_drop20.png");
    public static final ImageIcon s_ScannerIcon = SimpleImageIcon.loadImageIcon("/images/scanner20.png");
    public static final ImageIcon s_PlateIcon = SimpleImageIcon.loadImageIcon("/images/plate20.png");

    /**
     * Icons for the focus finder, the up and down step commands, and saving back to the protocol.
     */
    public static final ImageIcon s_FocusFinderIcon = SimpleImageIcon.loadImageIcon("/images/focus_finder20.png");
    public static final ImageIcon s_StepUpIcon = SimpleImageIcon.loadImageIcon("/images/step_up20.png");
    public static final ImageIcon s_StepDownIcon = SimpleImageIcon.loadImageIcon("/images/step_down20.png");
    public static final ImageIcon s_SaveProtocolIcon = SimpleImageIcon.loadImageIcon("/images/save_to_protocol20.png");

    /**
     * Private, so no instance is ever made; all members are static.
     */
    private BoxerToolData() {
    }
}
