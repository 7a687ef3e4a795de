package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.panels.IRefreshApertureCalibrationUI;
import com.api.applications.boxer.ui.frames.panels.RefreshApertureCalibrationInternalFramePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.tools.color.ColorMapManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A JDialog wrapper for the functionality to do a single aperture
 * calibration.
 */
public class RefreshApertureCalibrationDialog extends JDialog implements
        IRefreshApertureCalibrationUI {
    /**
     * Created lazily on the first getSharedInstance call; later calls return it unchanged.
     */
    private static IRefreshApertureCalibrationUI s_Instance = null;
    private BoxerAppWindow m_MainFrame = null;
    private ScanManager m_ScanManager = null;
    private RefreshApertureCalibrationInternalFramePanel m_InternalProxy = null;
    /**
     * Zero means no lens has been chosen yet. _setTitle adds magnification and color only when
     * this is positive.
     */
    private int m_LensId = 0;
    private int m_WvIndex = 0;
    private String m_Color;
    private String m_MagString;
    private int[] m_OrigColorMap;
    private Wavelength m_CachedWv = null;

    /**
     * Returns the shared instance of this class, creating it if necessary.
     * 
     * @param mainframe
     *            main frame
     * @return shared instance of this class
     */
    static public synchronized IRefreshApertureCalibrationUI getSharedInstance(
        final BoxerAppWindow mainframe) {
        if (s_Instance == null) {
            s_Instance = new RefreshApertureCalibrationDialog(mainframe);
        }
        return s_Instance;
    }

    public RefreshApertureCalibrationDialog(final BoxerAppWindow mainframe) {
        // Non-modal, so open() returns while the dialog stays up.
        super(mainframe);
        m_MainFrame = mainframe;
        _init();
    }

    // Initialize the UI
    private void _init() {
        _setTitle();
        setLayout(new BorderLayout());

        m_ScanManager = m_MainFrame.getScanManager();

        // Set up the proxy. This is the page wizard functionality
        m_InternalProxy = new RefreshApertureCalibrationInternalFramePanel(
            m_MainFrame, "", "", m_LensId, m_WvIndex);

        // Listen for close requests, represented by a cancel
        // button event from the user
        m_InternalProxy.getCancelButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Cancel turns the galvo back on and hides the dialog through _dispose instead of
                // disposing it.
                _dispose();
            }
        });
        add(m_InternalProxy);

        // The window's close button ends the dialog as the cancel button does
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent evt) {
                _dispose();
            }
        });

        // Do any final preparations
        pack();
    }

    // Set the UI title, accounting for the fact that it may have
    // identification information about the currently selected lens and color
    private void _setTitle() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Aperture Calibration");
        // For example, lens 3 with "20x" and "Green" gives "Aperture Calibration: 20x/Green".
        if (m_LensId > 0) {
            builder
                .append(String.format(": %s/%s", m_MagString, m_Color));
        }
        setTitle(builder.toString());
    }

    // Reset the dialog for a new lens (or magnification and color)
    public void reset(final String magString, final int lensId,
        final String color) {
        // The fields are set first, because both the panel reset and _setTitle below read them.
        m_LensId = lensId;
        m_Color = color;
        m_MagString = magString;

        // Determine a single compatible filter index. For "RGB", choose the
        // blue path
        final ICFilterSet filterset = ICScanner.getSharedInstance()
            .getFilterSet();
        // "RGB" maps to a single group: "Blue", or "488" when isBlueFin is true. Any other color
        // name is looked up as given.
        String dfltGroup = "Blue";
        if (BaseApplication.isBlueFin()) {
            dfltGroup = "488";
        }
        // m_Color must not be null, or equals throws NullPointerException.
        final String groupName = (m_Color.equals("RGB")) ? dfltGroup : m_Color;
        // cacheSettings and restoreSettings use this index to choose the protocol wavelength, so
        // reset must run before them.
        m_WvIndex = filterset.getExFilterWheel().getFilterIndexByName(
            groupName);
        m_InternalProxy.reset(m_MagString, m_Color, m_LensId, m_WvIndex);
        _setTitle();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.api.applications.boxer.ui.frames.panels.IRefreshApertureCalibrationUI#open()
     */
    // Prepare and show the dialog
    @Override
    public void open() {
        m_InternalProxy.open();
        setVisible(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.panels.IRefreshApertureCalibrationUI#setProcessInfoMessage
     * (java.lang.String)
     */
    // Handle all communications with the user
    @Override
    public void setProcessInfoMessage(final String s) {
        m_InternalProxy.setProcessInfoMessage(s);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.panels.IRefreshApertureCalibrationUI#setProcessInfoErrorMessage
     * (java.lang.String)
     */
    // Handle all communications with the user
    @Override
    public void setProcessInfoErrorMessage(final String s) {
        m_InternalProxy.setProcessInfoErrorMessage(s);
    }

    /**
     * Shows or hides the dialog.
     * 
     * @param showOrHide
     *            whether to show (true) or hide (false) the dialog
     * @see java.awt.Dialog#setVisible(boolean)
     */
    // Use a monochrome color map while this dialog is shown, and restore the
    // original one when it is hidden
    @Override
    public void setVisible(final boolean showOrHide) {

        // Save the original colormap for raw grayscale viewing
        // purposes
        if (showOrHide) {
            // The current map is cloned so later changes through the viewer cannot alter the saved
            // copy.
            final ViewerImagePanel imgViewer = BoxerAppWindow
                .getProtocolByChannelRenderer().getViewerPanel();
            m_OrigColorMap = imgViewer.getColormap().clone();
            imgViewer
                .setColormap(ColorMapManager.getMonochromeColorMap()
                    .getColorMap());
        } else {
            // Restore old settings, assuming they are stored
            restoreSettings();

            // Restore the original color map, if necessary. One reason it may
            // not be here is if this dialog is created but never shown
            if (m_OrigColorMap != null) {
                // The viewer gets back the map saved on the most recent show.
                BoxerAppWindow.getProtocolByChannelRenderer()
                    .getViewerPanel().setColormap(m_OrigColorMap);
            }
        }
        // The colormap is switched before the superclass call, so the viewer is already monochrome
        // when the dialog appears.
        super.setVisible(showOrHide);
    }

    // Switch the galvo back on, refresh its coordinate map and hide the dialog
    private void _dispose() {
        final String s = "Refresh Aperture Calibration: ";
        // A failure here is only logged. The dialog is still hidden below.
        try {
            // Galvo use is turned on before the coordinate map is refreshed.
            m_ScanManager.getICCommands().psUseGalvo(true);
            m_ScanManager.refreshGalvoCoordMap();
        } catch (final Exception me) {
            Debug.warn(this, s + "USE_GALVO failed: " + me.getMessage());
        }

        // Hide the dialog rather than rebuild it later.
        setVisible(false);
    }

    // Cache the current (active) wavelength before it is temporarily
    // reconfigured
    public void cacheSettings() {
        final AcquisitionProtocol proto = ProtocolConfig.getCurrentProtocol();
        // If the protocol or its list is null, or the index is past the end, nothing is cached,
        // and restoreSettings then leaves the protocol unchanged.
        if (proto != null && proto.getWavelengths() != null
            && proto.getWavelengths().size() > m_WvIndex) {
            // A copy is kept so temporary edits to the protocol's wavelength do not change the
            // cached one.
            m_CachedWv = new Wavelength(proto.getWavelengths().get(m_WvIndex),
                proto);
        }

        // Use a fixed galvo until the settings are restored
        LensIdMap.setGalvoMode(LensIdMap.GalvoMode.FIXED);
    }

    // Restore cached settings
    public void restoreSettings() {
        // Sweep mode is restored every time, even when nothing was cached.
        LensIdMap.setGalvoMode(LensIdMap.GalvoMode.SWEEP);
        final AcquisitionProtocol proto = ProtocolConfig.getCurrentProtocol();

        // Sanity check to ensure we're seeing the same thing now as before
        if (proto != null && m_CachedWv != null
            && proto.getWavelengths() != null
            && proto.getWavelengths().size() > m_WvIndex) {
            // m_CachedWv is not cleared, so a later restore writes the same copy into this slot
            // again.
            proto.getWavelengths().set(m_WvIndex, m_CachedWv);

            // Ensure the non-protocol model is synchronized with the protocol
            NonProtocolModel.getInstance().setCurrentWavelength(m_CachedWv);
        }
    }
}
