/*
 * Lists camera regions of interest: a shared full-frame entry, followed by each configured ROI
 * that fits within the camera's rows and columns. User selections go to a ChangeCameraRoiAction
 * item listener. Protocol and ROI events move the selection with that action detached, appending
 * the protocol's ROI if it is not listed. Protocol, ROI and binning events all rebuild the tooltip
 * through BinningComboBox.formToolTipText, because the pixel size and field of view depend on both
 * settings. Local working events from the action pause the selection updates through
 * m_IsListening.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclBinningEvent;
import com.api.applications.boxer.events.PclBinningListener;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.ui.actions.ChangeCameraRoiAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.UIUtility;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class CameraRoiComboBox extends JComboBox<CameraRoiSettings>
        implements LclWorkingListener<Void>, CrtProtocolListener,
        PclCameraRoiListener, PclBinningListener {

    private static final String s_ToolTipText = "<HTML>" +
            "Select the image size acquired by the camera.";
    private ChangeCameraRoiAction m_CameraRoiAction;
    /**
     * Cleared while the ROI action reports WORKING, so events caused by its own update do not move
     * the selection.
     */
    private boolean m_IsListening = true;
    private ComboboxToolTipRenderer m_ComboBoxRenderer;

    // Default full size - singleton, for selection comparison, etc
    public static CameraRoiSettings s_FullSize = new CameraRoiSettings();

    public CameraRoiComboBox() {
        this(false);
    }

    /**
     * With noListeners true, the box is never registered with EventNotifier and the action is not
     * attached.
     */
    public CameraRoiComboBox(boolean noListeners) {
        super(new DefaultComboBoxModel());
        _buildComboBox(noListeners);

        if (!noListeners) {
            EventNotifier.addCrtProtocolEventListener(this);
            EventNotifier.addPclCameraRoiEventListener(this);
            EventNotifier.addPclBinningEventListener(this);
        }
    }


    @Override
    public void evtPclBinning(PclBinningEvent event) {
        // A binning change alters only the pixel size and field of view shown in the tooltip; the
        // ROI selection stays as it is.
        setToolTipText(s_ToolTipText + BinningComboBox.formToolTipText(event.getProtocol()));
    }


    public void cleanup() {
        EventNotifier.removePropertyListener("current.protocol", this);
        EventNotifier.removePropertyListener("protocol.roi", this);
        EventNotifier.removePropertyListener("protocol.binning", this);
        m_CameraRoiAction.LocalWorkingEvents.removeEventListener(this);
        removeItemListener(m_CameraRoiAction);
    }

    /**
     * Returns s_FullSize, one of the listed ROIs, or null if nothing is selected.
     */
    public CameraRoiSettings getRoiValue() {
        return (CameraRoiSettings) getSelectedItem();
    }


    //----------------------------------------------------------------------------------------------------
// Event handling
//----------------------------------------------------------------------------------------------------
    @Override
    public void evtLclWorking(LclWorkingEvent<Void> event) {
        m_IsListening = (event.getState() != LclWorkingEvent.State.WORKING);
    }


    @Override
    public void evtCrtProtocol(CrtProtocolEvent event) {
        // Both the selection and the tooltip are updated only while listening and only for the
        // current protocol.
        if (m_IsListening && event.isFromCurrentProtocol()) {
            _setRoiComboBoxSelection(event.getProtocol().getCamera().getRoiValue());

            setToolTipText(s_ToolTipText + BinningComboBox.formToolTipText(event.getProtocol()));
        }
    }


    @Override
    public void evtPclCameraRoi(PclCameraRoiEvent event) {
        // The selection follows only when listening, when the event is for the current protocol,
        // and when access is unrestricted. The tooltip is refreshed in every case.
        if (m_IsListening && event.isFromCurrentProtocol() &&
                (BoxerAppWindow.getSharedInstance().getAccessState().isUnrestricted())
        ) {
            _setRoiComboBoxSelection(event.getProtocol().getCamera().getRoiValue());
        }

        setToolTipText(s_ToolTipText + BinningComboBox.formToolTipText(event.getProtocol()));
    }


    //----------------------------------------------------------------------------------------------------
// Private methods
//----------------------------------------------------------------------------------------------------
    private void _buildComboBox(boolean noListeners) {
        m_ComboBoxRenderer = new ComboboxToolTipRenderer();
        setRenderer(m_ComboBoxRenderer);

        setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
        // Populating happens before the action is created, so the initial full-size selection
        // triggers no ROI change.
        _initRoiComboBox();
        // This plain tooltip stays until the first event adds the protocol details.
        setToolTipText(s_ToolTipText);

        m_CameraRoiAction = new ChangeCameraRoiAction();
        if (!noListeners) {
            m_CameraRoiAction.LocalWorkingEvents.addEventListener(this);
            addItemListener(m_CameraRoiAction);
        }
    }

    private void _initRoiComboBox() {
        BoxerApplicationConfigInfo config =
                BoxerConfigEngine.getSharedInstance().getAppConfig();
        DefaultComboBoxModel tModel = (DefaultComboBoxModel) getModel();

        // Full frame item ...
        tModel.addElement(s_FullSize);
        boolean invalidOptionsFound = false;
        // ... and ROI items
        for (CameraRoiSettings iRoi : config.getROIList()) {
            // An ROI is kept only if both of its dimensions fit the camera. For example, a
            // 2048x2048 ROI on a camera with 1536 columns is dropped because its columns exceed
            // the limit.
            if (iRoi.getRows() <= ICScanner.getSharedInstance().getCamera().getRows() &&
                    iRoi.getColumns() <= ICScanner.getSharedInstance().getCamera().getColumns()) {
                tModel.addElement(iRoi);
            } else {
                invalidOptionsFound = true;
            }
        }

        // A single warning is issued no matter how many ROIs were dropped.
        if (invalidOptionsFound) {
            Debug.warn("Invalid ROI options have been ignored. Check your configuration file " +
                    "to assure all ROIs are supported by the camera.");
        }

        // Initially s_FullSize is selected
        tModel.setSelectedItem(s_FullSize);
    }

    // Set selection, adding the ROI to the list if it is not there yet
    private void _setRoiComboBoxSelection(CameraRoiSettings roi) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
        // Detaching the action during the change keeps a programmatic selection from being treated
        // as a user edit.
        removeItemListener(m_CameraRoiAction);
        int idxroi = model.getIndexOf(roi);

        // The lookup uses equals. A protocol ROI that is not in the list, for instance one dropped
        // above or never configured, is appended so that it can still be shown as selected.
        if (idxroi < 0) {
            model.addElement(roi);
            model.setSelectedItem(roi);
        } else {
            setSelectedIndex(idxroi);
        }

        addItemListener(m_CameraRoiAction);
    }
}
