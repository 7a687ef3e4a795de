/*
 * Builds the application's non-floating main tool bar from components held by BoxerToolBarData;
 * the constructor only arranges them and keeps no reference to the data object. Separators split
 * the groups in a fixed order, and horizontal glue before the service mode button pushes that
 * button to the far right. Three components are optional: laser autofocus is added only when the
 * application reports a laser AF, and the lamp and liquid handling buttons only when the data
 * object holds them. All other fields are added without a null check.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.applications.BaseApplication;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * The main tool bar of the application window. It lays out the buttons and fields that
 * BoxerToolBarData makes for the window and keeps up to date (BoxerToolBarData.initInstance must
 * have run for the window):
 * protocol files, display modes, views, scan runs, focus, Z position, and the instrument.
 */
public class BoxerToolBar extends JToolBar {

    public BoxerToolBar(final BoxerAppWindow mainFrame) {
        super("Main", JToolBar.HORIZONTAL);
        setFloatable(false);
        setRollover(true);

        final BoxerToolBarData data = BoxerToolBarData.getInstance();

        add(data.m_NewButton);
        add(data.m_OpenButton);
        add(data.m_SaveButton);
        addSeparator();

        add(data.m_AssayDevelopmentModeButton);
        add(data.m_AcquisitionModeButton);
        add(data.m_DataReviewModeButton);
        add(data.m_AnalysisModeButton);
        addSeparator();

        add(data.m_WizardButton);
        add(data.m_PanelViewButton);
        add(data.m_MultiImagesViewButton);
        addSeparator();

        add(data.m_PreviewScanButton);
        add(data.m_AcquireButton);
        add(data.m_RunProtocolButton);
        add(data.m_ContinuousAcquisitionButton);
        add(data.m_StopButton);
        addSeparator();

        // The laser AF check runs once, at construction.
        if (BaseApplication.getInstance().hasLaserAF()) {
            add(data.m_LaserAutoFocusButton);
        }
        add(data.m_SoftFocusButton);
        add(data.m_FocusFinderButton);
        add(_label("Z: "));
        add(data.m_FocusPositionField);
        add(data.m_StepUpButton);
        add(data.m_StepDownButton);
        add(_label(" Z Step: "));
        add(data.m_ZStepSpinner);
        add(data.m_SaveProtocolButton);
        addSeparator();

        add(data.m_EjectButton);
        if (data.m_LampButton != null) {
            add(data.m_LampButton);
        }
        add(data.m_EnvironmentalControlButton);
        if (data.m_LiquidHandlingButton != null) {
            add(data.m_LiquidHandlingButton);
        }
        add(data.m_MicroscopeModeButton);

        add(Box.createHorizontalGlue());
        add(data.m_ServiceModeButton);
    }

    /**
     * Labels are right-aligned and use the bold standard font so they sit against the field or
     * spinner they name.
     */
    private static Component _label(final String text) {
        final JLabel label = new JLabel(text, JLabel.RIGHT);
        label.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_M1));
        return label;
    }
}
