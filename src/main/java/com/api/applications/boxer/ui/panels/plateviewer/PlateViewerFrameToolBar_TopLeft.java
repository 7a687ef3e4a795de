/*
 * Builds the top plate viewer toolbar: zoom in, zoom out, zoom to selection, zoom to well, home,
 * eraser and a thumbnail toggle. The button actions delegate to the parent's plate viewer panel.
 * Zoom to selection and zoom to well are modes. Entering one saves the parent's previous operation
 * status, lights the button with its "on" icon and sets the parent's current operation. The finish
 * and cancel paths restore the saved status. Whether a mode button currently shows its "on" icon
 * is how the code tracks which mode is lit. updateUIWithNewStatus brings the icons back in line
 * with the parent's current operation after every status change.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailToggleButton;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

/**
 * The plate viewer toolbar (top).
 *
 */
class PlateViewerFrameToolBar_TopLeft extends JToolBar {

    private static final int Y_POSITION_OFFSET = 10;

    /**
     * Source of both the plate viewer panel and the current operation status that all zoom methods
     * read and write.
     */
    private final IPlateViewerUI m_Parent;
    private final ImageIcon m_ZoomToROIIcon; // Button icon
    /**
     * The "on" icons are compared with equals against a button's current icon to tell whether that
     * mode is lit.
     */
    private final ImageIcon m_ZoomToROIOnIcon; // Button icon
    private final ImageIcon m_ZoomInIcon; // Button icon
    private final ImageIcon m_ZoomOutIcon; // Button icon
    private final ImageIcon m_ZoomToWellIcon; // Button icon
    private final ImageIcon m_ZoomToWellOnIcon; // Button icon
    private final ImageIcon m_HomeIcon; // Button icon
    private final ImageIcon m_EraserIcon; // Button icon

    private ActionButton m_ZoomInRoiButton;
    private ActionButton m_ZoomInButton;
    private ActionButton m_ZoomOutButton;
    private ActionButton m_ZoomToWellButton;
    private ActionButton m_HomeButton;
    private ActionButton m_EraserButton;
    private AcquisitionThumbnailToggleButton m_DisableThumbNailsButton = null;

    /**
     * Status to restore when a zoom mode ends. It is written only when a mode is entered from a
     * status other than the other zoom mode. Switching between selection and well zoom therefore
     * keeps the status from before the first mode.
     */
    private IPlateViewerCurrentOperation.OperationStatus m_SavedOperationStatus;

    public PlateViewerFrameToolBar_TopLeft(IPlateViewerUI parent) {
        m_Parent = parent;

        // Load icons
        m_ZoomToROIIcon = SimpleImageIcon.loadImageIcon("/images/zoom_selection20.png");
        m_ZoomToROIOnIcon = SimpleImageIcon.loadImageIcon("/images/zoom_selection_on20.png");
        m_ZoomInIcon = SimpleImageIcon.loadImageIcon("/images/zoom_in20.png");
        m_ZoomOutIcon = SimpleImageIcon.loadImageIcon("/images/zoom_out20.png");
        m_HomeIcon = SimpleImageIcon.loadImageIcon("/images/home20.png");
        m_ZoomToWellIcon = SimpleImageIcon.loadImageIcon("/images/zoom_to_well20.png");
        m_ZoomToWellOnIcon = SimpleImageIcon.loadImageIcon("/images/zoom_to_well_on20.png");
        m_EraserIcon = SimpleImageIcon.loadImageIcon("/images/eraser20.png");

        // Build Tool Bar
        _buildToolBar();
        // Listeners are attached only after _buildToolBar has created the buttons they attach to.
        _addActionListeners();
    }

    /**
     * Clear on plate thumbnails
     *
     */
    public void actionErase() {
        // Delegates to the shared application window's clear with the flag true.
        BoxerAppWindow.getSharedInstance().clear(true);

    }

    /**
     * Reset the zoom
     *
     */
    public void actionHome() {
        // Resets the panel to its default and then zooms out once more.
        m_Parent.getPlateViewerPanel().resetToDefault();
        actionZoomOut();
    }

    /**
     * Zoom in at the current XY location.
     *
     */
    public void actionZoomIn() {
        m_Parent.getPlateViewerPanel().zoomIn();
    }

    /**
     * Zoom to an ROI. Start the ROI operation.
     *
     */
    public void actionZoomInRoi() {

        // Acts as a toggle: outside selection mode it enters the mode, and inside it cancels the
        // mode and restores the saved status.
        if (m_Parent.getCurrentOperation() != IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            m_Parent.getPlateViewerPanel().zoomToROIRequired();
            m_ZoomInRoiButton.setIcon(m_ZoomToROIOnIcon);
            //if we are already in Zoom to Well, it is already saved.
            if (m_Parent.getCurrentOperation() != IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
                m_SavedOperationStatus = m_Parent.getCurrentOperation();
            }
            m_Parent.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI);
        } else {
            m_Parent.getPlateViewerPanel().zoomToROICancelled();
            m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
            // Restores whatever status was saved when the mode was entered.
            m_Parent.setCurrentOperation(m_SavedOperationStatus);
        }
        // Syncs the icons. For example, entering selection mode from well mode turns the well icon
        // off through the ROI branch.
        updateUIWithNewStatus();

        //TODO: Shotgun approach to resetting the UI after an ROI operation has occurred.
        m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
    }

    /**
     * Zoom out at the current XY location.
     *
     */
    public void actionZoomOut() {
        m_Parent.getPlateViewerPanel().zoomOut();
    }

    /**
     * Zoom to a well. Start the well operation.
     *
     */
    public void actionZoomToWell() {

        // If we're already in Zoom to Well mode, do nothing
        if (m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
            return;
        }

        m_ZoomToWellButton.setIcon(m_ZoomToWellOnIcon);

        // When coming from selection mode, the status saved before that mode is kept. The ROI icon
        // is then turned off, and the panel's selection cancelled, by updateUIWithNewStatus.
        if (m_Parent.getCurrentOperation() != IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            m_SavedOperationStatus = m_Parent.getCurrentOperation();
        }

        m_Parent.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL);
        updateUIWithNewStatus();
        //TODO: Shotgun approach to resetting the UI after an ROI operation has occurred.
        m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
    }

    public void updateUIWithNewStatus() {
        // NONE, SELECT_WELL_FOR_SCANNING and PREVIEW_SETUP turn both mode icons off. The ROI case
        // turns only the well icon off, and the well case turns only the ROI icon off. Other
        // statuses change nothing. The panel's selection is cancelled only when the ROI icon was
        // lit.
        if (m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_NONE
                || m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING) {

            if (m_ZoomInRoiButton.getIcon().equals(m_ZoomToROIOnIcon)) {
                m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
                m_Parent.getPlateViewerPanel().zoomToROICancelled();
            }
            if (m_ZoomToWellButton.getIcon().equals(m_ZoomToWellOnIcon)) {
                m_ZoomToWellButton.setIcon(m_ZoomToWellIcon);

            }
        } else if (m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_PREVIEW_SETUP) {
            if (m_ZoomInRoiButton.getIcon().equals(m_ZoomToROIOnIcon)) {
                m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
                m_Parent.getPlateViewerPanel().zoomToROICancelled();
            }
            if (m_ZoomToWellButton.getIcon().equals(m_ZoomToWellOnIcon)) {
                m_ZoomToWellButton.setIcon(m_ZoomToWellIcon);
            }

        } else if (m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            if (m_ZoomToWellButton.getIcon().equals(m_ZoomToWellOnIcon)) {
                m_ZoomToWellButton.setIcon(m_ZoomToWellIcon);

            }
        } else if (m_Parent.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
            if (m_ZoomInRoiButton.getIcon().equals(m_ZoomToROIOnIcon)) {
                m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
                m_Parent.getPlateViewerPanel().zoomToROICancelled();
            }
        }
    }

    /**
     * Acts only while the ROI icon is lit, so repeated calls cancel the panel's selection once. It
     * does not change the operation status.
     */
    public void zoomToROICancelled() {
        if (m_ZoomInRoiButton.getIcon().equals(m_ZoomToROIOnIcon)) {
            m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
            m_Parent.getPlateViewerPanel().zoomToROICancelled();
        }
    }

    public void zoomToROIFinished() {
        //Reset button icon
        m_ZoomInRoiButton.setIcon(m_ZoomToROIIcon);
        // Leaves selection mode by restoring the status saved on entry, then syncs the icons and
        // the panel.
        m_Parent.setCurrentOperation(m_SavedOperationStatus);
        updateUIWithNewStatus();
        //TODO: Shotgun approach to resetting the UI after an ROI operation has occurred.
        m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
    }

    public void zoomToWellFinished() {
        //Reset button icon
        m_ZoomToWellButton.setIcon(m_ZoomToWellIcon);
        // Leaves well mode in the same way as zoomToROIFinished, restoring the saved status.
        m_Parent.setCurrentOperation(m_SavedOperationStatus);
        updateUIWithNewStatus();
        //TODO: Shotgun approach to resetting the UI after an ROI operation has occurred.
        m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
    }

    /**
     * Register all listeners.
     */
    private void _addActionListeners() {
        // Each button forwards its click to the matching public action method, which can also be
        // called directly.
        m_ZoomInRoiButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionZoomInRoi();
            }
        });

        m_ZoomToWellButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionZoomToWell();
            }
        });

        m_ZoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionZoomIn();
            }
        });

        m_ZoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionZoomOut();
            }
        });

        m_HomeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionHome();
            }
        });

        m_EraserButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionErase();
            }
        });
    }

    private void _addSpace(int w) {
        // A separator used as a gap of w pixels wide and 2 high.
        addSeparator(new Dimension(w, 2));
    }

    private void _buildToolBar() {
        // Build the toolbar.
        this.setFloatable(false);
        this.setRollover(true);
        this.setBorder(GuiUtil.emptyBorder);
        this._addSpace(6);

        m_ZoomInButton = new IUIActionButton(m_ZoomInIcon);
        m_ZoomInButton.setSize(new Dimension(32, 24));
        m_ZoomInButton.setToolTipText("Zoom in at the current XY location.");
        this.add(m_ZoomInButton);

        m_ZoomOutButton = new IUIActionButton(m_ZoomOutIcon);
        m_ZoomOutButton.setToolTipText("Zoom out at the current XY location.");
        this.add(m_ZoomOutButton);

        m_ZoomInRoiButton = new IUIActionButton(m_ZoomToROIIcon);
        m_ZoomInRoiButton.setToolTipText("Zoom to Selection. Use the mouse to draw a box around the region-of-interest while pressing the left mouse button.");
        this.add(m_ZoomInRoiButton);

        m_ZoomToWellButton = new IUIActionButton(m_ZoomToWellIcon);
        m_ZoomToWellButton.setToolTipText("Zoom to Well. Position the cursor over the well of interest and then press the left mouse button.");
        this.add(m_ZoomToWellButton);

        m_HomeButton = new IUIActionButton(m_HomeIcon);
        m_HomeButton.setToolTipText("Reset the zoom in order to view the entire plate/slide.");
        this.add(m_HomeButton);

        m_EraserButton = new IUIActionButton(m_EraserIcon);
        m_EraserButton.setToolTipText("Clear thumbnail images in Plate/Slide View");
        this.add(m_EraserButton);

        // The thumbnail toggle carries its own behaviour, and no listener is added to it here.
        m_DisableThumbNailsButton = new AcquisitionThumbnailToggleButton();
        this.add(m_DisableThumbNailsButton);
    }

}
