/*
 * Presents the pixel binning choices "1 X 1" up to the camera's maximum binning, and hands user
 * selections to a ChangeBinningAction that is attached as an item listener. Protocol, binning and
 * ROI events from EventNotifier move the selection with that action detached, so that changes made
 * by code do not loop back as user edits. The action's local working events switch m_IsListening
 * off while it is working. The static formToolTipText builds the HTML details for the tooltip, and
 * CameraRoiComboBox reuses it.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclBinningEvent;
import com.api.applications.boxer.events.PclBinningListener;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.ui.actions.ChangeBinningAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class BinningComboBox extends JComboBox<String>
        implements LclWorkingListener<Void>, CrtProtocolListener,
        PclBinningListener, PclCameraRoiListener {

    /**
     * Only the leading sentence of the tooltip; the handlers append the output of formToolTipText
     * after it, and that output carries the table and the closing HTML tag.
     */
    private static final String s_ToolTipText = "<HTML>" +
            "Select the pixel binning to be used during image acquisition.";
    private ChangeBinningAction m_ChangeBinningAction;
    /**
     * Cleared while the change-binning action reports WORKING, so that protocol and binning events
     * raised by the action's own update do not reset the selection partway through.
     */
    private boolean m_IsListening = true;
    private ComboboxToolTipRenderer m_ComboBoxRenderer;

    /**
     * Returns the HTML table rows, or "" when there is no protocol or camera. The pixel size is
     * the CCD pixel size times the binning, divided by the lens magnification. If there is no
     * scanner or lens it stays at 1.0 with magnification 1. For example, a 6.5 um pixel at binning
     * 2 and 20X gives 0.65 um.
     */
    static String formToolTipText(AcquisitionProtocol protocol) {
        String text = "";

        double currPixelSizeX;
        Object lastModifier = null;
        Camera camera;
        if ((protocol != null) && ((camera = protocol.getCamera()) != null)) {
            int binning = camera.getBinning();
            currPixelSizeX = 1.0;

            double scaleCam = 1;
            ICLen icsLens = ScanManager.getSharedInstance().getCurrentLens();
            // Both the scanner and the current lens may be absent. In that case the placeholder
            // pixel size and scale set above are kept.
            if ((ICScanner.getSharedInstance() != null) && (icsLens != null)) {
                ICCamera icscamera = ICScanner.getSharedInstance().getCamera();
                scaleCam = icsLens.getMagnification();
                currPixelSizeX = (icscamera.getCCDPixelSizeX_um() * binning) / scaleCam;
            }

            text += "<BR><BR>";

            // Table
            text += "<TABLE>";

            text += "<TR><TD>Full Image Size</TD><TD>" +
                    camera.getCols() + " X " + camera.getRows() + "</TD></TR>";

            // Binned modes show the unbinned size, the binning and the binned size, using integer
            // division, so 1001 columns at binning 2 show as 500. Unbinned mode shows a single
            // size row.
            if (binning > 1) {
                // Unbinned adjusted size
                text += "<TR><TD>Unbinned Image Size</TD><TD>" +
                        camera.getAdjustedCols() + " X " + camera.getAdjustedRows() +
                        " pixels on the sensor</TD></TR>";

                // Binning scale
                text += "<TR><TD>Binning</TD><TD>" + binning + " X " + binning + "</TD></TR>";

                // Final image size = adjusted size / binning. NOTE: in general it may not be an exact integer
                text += "<TR><TD><B>Binned Image Size<B></TD><TD>" +
                        (camera.getAdjustedCols() / binning) + " X " +
                        (camera.getAdjustedRows() / binning) + " (binned)" + "</TD></TR>";

                text += "<TR><TD>  </TD></TR>"; // Empty line

                text += "<TR><TD>Pixel Size</TD><TD>" +
                        String.format("%.2f um @ %.0fX magn, binned", currPixelSizeX, scaleCam) + "</TD></TR>";
            } else {
                text += "<TR><TD><B>Selected Image Size<B></TD><TD>" +
                        camera.getAdjustedCols() + " X " + camera.getAdjustedRows() + "</TD></TR>";

                text += "<TR><TD>  </TD></TR>"; // Empty line

                text += "<TR><TD>Image Pixel Size</TD><TD>" +
                        String.format("%.3f um @ %.0fX magn", currPixelSizeX, scaleCam) + "</TD></TR>";
            }

            // Binned pixel size times binned pixel count, in millimetres. For example, 0.65 um
            // times 2048/2 columns gives 665.6 um, shown as 0.67 mm.
            text += "<TR><TD>Field-of-View</TD><TD>" +
                    String.format("%.2f mm x %.2f mm",
                            (currPixelSizeX * camera.getAdjustedCols() / binning / 1000),
                            (currPixelSizeX * camera.getAdjustedRows() / binning / 1000)) +
                    "</TD></TR>";

            text += "</TABLE>";

            text += "</HTML>";
        }

        return text;
    }

    public BinningComboBox() {
        this(false);
    }

    /**
     * With noListeners true, the box is populated but never registered with EventNotifier and
     * never wired to the action, so it works as a standalone picker.
     */
    public BinningComboBox(boolean noListeners) {
        super(new DefaultComboBoxModel());
        _buildComboBox(noListeners);
        if (!noListeners) {
            EventNotifier.addCrtProtocolEventListener(this);
            EventNotifier.addPclBinningEventListener(this);
            EventNotifier.addPclCameraRoiEventListener(this);
        }
    }

    @Override
    public void evtPclBinning(PclBinningEvent event) {
        // The selection follows the event only when listening, when the event is for the current
        // protocol, and when access is unrestricted. The tooltip is refreshed in every case.
        if (m_IsListening && event.isFromCurrentProtocol() &&
                (BoxerAppWindow.getSharedInstance().getAccessState().isUnrestricted())
        ) {
            // The format must match the item strings built in _initBinningComboBox exactly, or
            // getIndexOf will find nothing.
            _setBinningComboBoxSelection(String.format("%d X %d",
                    event.getBinning(), event.getBinning()));
        }
        setToolTipText(s_ToolTipText + formToolTipText(event.getProtocol()));
    }


    /**
     * Undoes the registrations made by the constructor and _buildComboBox, using the property
     * names of the three protocol events.
     */
    public void cleanup() {
        EventNotifier.removePropertyListener("current.protocol", this);
        EventNotifier.removePropertyListener("protocol.binning", this);
        EventNotifier.removePropertyListener("protocol.roi", this);
        m_ChangeBinningAction.LocalWorkingEvents.removeEventListener(this);
        removeItemListener(m_ChangeBinningAction);
    }

    /**
     * Splits the selected text on 'X', so "2 X 2" yields the tokens "2 " and " 2", and the first
     * value, 2, is returned. The result is -1 when nothing is selected, when the text does not
     * give exactly two tokens, or when parsing fails (which is logged).
     */
    public int getBinningValue() {
        Object selItem = getSelectedItem();
        int binning = -1;
        if (selItem != null) {
            String text = (String) selItem;
            StringTokenizer st = new StringTokenizer(text, "X");
            if (st.countTokens() == 2) {
                String first = st.nextToken(), second = st.nextToken();
                try {
                    int firstVal = Integer.parseInt(first.trim());
                    int secondVal = Integer.parseInt(second.trim());
                    binning = firstVal;
                } catch (Exception e) {
                    Debug.warn(this, "Failed to retrieve binning info from gui", e);
                }
            }
        }
        return binning;
    }

    @Override
    public void evtLclWorking(LclWorkingEvent<Void> event) {
        // Listening resumes for any state other than WORKING.
        m_IsListening = (event.getState() != LclWorkingEvent.State.WORKING);
    }

    @Override
    public void evtCrtProtocol(CrtProtocolEvent event) {
        // Unlike the binning handler, this one also refreshes the tooltip only under the same
        // gate.
        if (m_IsListening && event.isFromCurrentProtocol()) {
            _setBinningComboBoxSelection(String.format("%d X %d",
                    event.getProtocol().getCamera().getBinning(), event.getProtocol().getCamera().getBinning()));

            setToolTipText(s_ToolTipText + formToolTipText(event.getProtocol()));
        }
    }

    // Same but no check of AccessState (m_IsListening)
    @Override
    public void evtPclCameraRoi(PclCameraRoiEvent event) {
        setToolTipText(s_ToolTipText + formToolTipText(event.getProtocol()));
    }

    /**
     * A value outside 1..max is not in the model, so setSelectedIndex(-1) clears the selection.
     */
    public void setBinningValue(int binning) {
        _setBinningComboBoxSelection("" + binning + " X " + binning);
    }

    //----------------------------------------------------------------------------------------------------
// Private methods
//----------------------------------------------------------------------------------------------------
    private void _buildComboBox(boolean noListeners) {
        m_ComboBoxRenderer = new ComboboxToolTipRenderer();
        setRenderer(m_ComboBoxRenderer);
        // The width cap of 1000 lets layouts widen the box, while the height stays at the standard
        // widget height.
        setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));

        // This runs before the action exists or is attached, so selecting index 0 here triggers no
        // binning change.
        _initBinningComboBox();

        m_ChangeBinningAction = new ChangeBinningAction();
        if (!noListeners) {
            m_ChangeBinningAction.LocalWorkingEvents.addEventListener(this);
            addItemListener(m_ChangeBinningAction);
        }
    }


    private void _initBinningComboBox() {
        DefaultComboBoxModel tModel = (DefaultComboBoxModel) getModel();
        // The model holds items 1..maxBinning in order, so the item for binning n sits at index
        // n-1.
        int maxBinning = ICScanner.getSharedInstance().getCamera().getMaxBinningX();
        for (int i = 1; i <= maxBinning; i++) {
            Integer binning = Integer.valueOf(i);
            String binningStr = binning + " X " + binning;
            tModel.addElement(binningStr);
        }
        if (tModel.getSize() > 0) {
            setSelectedIndex(0);
        }
    }

    private void _setBinningComboBoxSelection(String binningStr) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
        // The code records whether the action was attached, because it is not when the box is
        // built with noListeners. The action is re-added only in that case, and the programmatic
        // selection in between fires no action.
        boolean attached = Arrays.asList(getItemListeners()).contains(m_ChangeBinningAction);
        removeItemListener(m_ChangeBinningAction);
        // Set selection
        setSelectedIndex(model.getIndexOf(binningStr));
        if (attached) {
            addItemListener(m_ChangeBinningAction);
        }
    }

}
