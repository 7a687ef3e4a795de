package com.api.applications.boxer.managers;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.ReviewScanChainViewerPanel;
import com.api.framework.util.Debug;

import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Controls the visual layout of the internal frame objects which open in
 * defined DisplayModes.<br>
 * These internal frames include Protocol Editor Wizard, Panel Viewer, Plate
 * Viewer, Wavelength Chooser.<br>
 * Singleton Pattern is used here to create the singleton class. To create as
 * singleton, use <B>getSharedInstance</B> method to get instance of this class.
 * 
 * @see BoxerPreferences
 * 
 */
public class InternalFrameLayoutManager implements ComponentListener
{

    /**
     * Created on the first getSharedInstance call, and never replaced after that.
     */
    private static InternalFrameLayoutManager s_Instance = null;

    private BoxerAppWindow m_MainFrame = null;

    private BoxerPreferences m_BoxerPreferences = null;

    /**
     * Maps a key of the form name_mode to its ComponentWrapperInfo. Only frames whose location has
     * been resolved at least once are entered here.
     */
    private Hashtable m_ComponentWrapperInfoTable = null;

    // Frame references
    private JInternalFrame m_ProtocolEditorWizardInternalFrame = null;
    private JInternalFrame m_PanelViewerInternalFrame = null;
    private JInternalFrame m_PlateViewerInternalFrame = null;
    private ReviewScanChainViewerPanel m_ReviewScanProtocolChainViewerInternalFrame = null;

    // Keys for looking up from the table
    private final String m_ProtocolEditorWizardInternalFrameString = "_ProtocolEditorWizardInternalFrame";
    /**
     * Each key gets "_" and the display mode appended. For example, "_PlateViewerInternalFrame"
     * becomes "_PlateViewerInternalFrame_2" in mode 2.
     */
    private final String m_PanelViewerInternalFrameString = "_PanelViewerInternalFrame";
    private final String m_PlateViewerInternalFrameString = "_PlateViewerInternalFrame";
    private final String m_WavelengthChooserInternalFrameString = "_WavelengthChooserInternalFrame";
    private final String m_MultiChannelImageViewerInternalFrameString = "_MultiChannelImageViewerInternalFrame";
    private final String m_DataReviewInternalFrameString = "_DataReviewInternalFrame";
    private final String m_AnalysisInternalFrameString = "_AnalysisInternalFrame";
    private final String m_ReviewScanProtocolChainViewerFrameString = "_ReviewScanProtocolChainViewerInternalFrame";
    private final String m_DataReviewImageViewerInternalFrameString = "_DataReviewImageViewerInternalFrame";
    private final String m_ServiceConsoleInternalFrameString = "_ServiceConsoleInternalFrame";

    /**
     * Returns the shared instance, creating it on first use.
     * 
     * @param frame
     *            BoxerAppWindow actual reference. This is required to determine
     *            what is the current display mode when we are working with
     *            different interforms for each DisplayMode.
     */
    public static synchronized InternalFrameLayoutManager getSharedInstance(BoxerAppWindow frame)
    {
        // Synchronized so only one instance is ever created. The frame argument is used only on
        // the first call and ignored after that.
        if (s_Instance == null)
        {
            s_Instance = new InternalFrameLayoutManager(frame);
        }
        return s_Instance;
    }

    /**
     * Constructor: private constructor for singleton pattern.
     * 
     * @param frame
     *            BoxerAppWindow actual reference. This is required to determine
     *            what is the current display mode when we are working with
     *            different interforms for each DisplayMode.
     */
    private InternalFrameLayoutManager(BoxerAppWindow frame)
    {
        m_MainFrame = frame;
        m_BoxerPreferences = BoxerPreferences.getSharedInstance();
        m_ComponentWrapperInfoTable = new Hashtable();
    }

    /**
     * Get a default location of this component is not being managed by this
     * manager class. Returns a rectangle specifying the new location but the
     * location may not be set on the component. Only a specialized set of
     * internal frames are managed here.
     * 
     * @param internalFrame
     *            the instance for which the location will be set
     * @return the new location of the component/null if not found or a default
     *         location for this component could not be established.
     */
    public Rectangle getDefaultLocation(JComponent internalFrame)
    {
        Rectangle new_bounds = null;
        // Only mode 5 has a default here; every other mode yields null.
        int main_frame_mode = m_MainFrame.getCurrentDisplayMode();
        // Analysis mode
        if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_ANALYSIS)
        {
            if (internalFrame instanceof ReviewScanChainViewerPanel)
            {
                // The Rectangle from getBounds is reshaped in place. Only its new values,
                // 35,35,280,280, are used; the desktop size is not.
                Rectangle desktop_bounds = m_MainFrame.getDesktopPane().getBounds();
                new_bounds = desktop_bounds;
                new_bounds.setBounds(35, 35, 280, 280);
            }
        }
        return new_bounds;
    }

    /**
     * Sets Review Scan Protocol Chain Viewer Internal Frame associated with
     * Analysis Mode.
     * 
     * @param frame
     *            reference for ReviewScanChainViewerPanel
     */
    public void setReviewScanProtocolChainViewerInternalFrame(ReviewScanChainViewerPanel frame)
    {
        // The old frame is detached first so that replaced frames stop sending move and resize
        // callbacks.
        if (m_ReviewScanProtocolChainViewerInternalFrame != null)
        {
            m_ReviewScanProtocolChainViewerInternalFrame.removeComponentListener(this);
        }
        m_ReviewScanProtocolChainViewerInternalFrame = frame;
        // A null frame throws here.
        m_ReviewScanProtocolChainViewerInternalFrame.addComponentListener(this);
    }

    // ************* ComponentListener Overrides *******************************//
    /** Component Listener Interface Method. Unused. */
    @Override
    public void componentHidden(ComponentEvent e)
    {
    }

    /** Component Listener Interface Method. */
    @Override
    public void componentMoved(ComponentEvent e)
    {
        _locationChanged(e);
    }

    /** Component Listener Interface Method. */
    @Override
    public void componentResized(ComponentEvent e)
    {
        _locationChanged(e);
    }

    /** Component Listener Interface Method. Unused. */
    @Override
    public void componentShown(ComponentEvent e)
    {
    }

    /**
     * Returns the location (bounds) of the frame that was last placed and saved
     * in the master table that we maintain. If not, returns null. If this
     * method returns null, you may have to do something else to set the
     * location.
     * 
     * @return the location of the frame - even if you didn't move the frame,
     *         the location may not be null if it was previously set. If this
     *         returns null, then we don't have any information about where
     *         this internal frame was last placed.
     */
    public Rectangle getLocation(JComponent frame)
    {
        Rectangle bounds = null;
        // A null key means the frame is not one of the tracked frames, so null is returned.
        String key = _getKey(frame, m_MainFrame.getCurrentDisplayMode());
        if (key != null) bounds = _getLocation(frame, key);
        return bounds;
    }

    /**
     * Save locations to the preference for the frames listed in the
     * m_ComponentWrapperInfoTable Hashtable.
     */
    public void saveLocationsToPreference()
    {
        // Writes every tracked entry under its own name_mode key. Entries for modes other than the
        // current one are written too.
        Enumeration key_enum = m_ComponentWrapperInfoTable.keys();
        Object wrapper = null;
        ComponentWrapperInfo wrapper_info = null;
        String key = null;
        while (key_enum.hasMoreElements())
        {
            key = (String) key_enum.nextElement();
            wrapper = m_ComponentWrapperInfoTable.get(key);
            if (wrapper != null)
            {
                wrapper_info = (ComponentWrapperInfo) wrapper;
                wrapper_info.saveLocationToPreference();
            }
        }
    }

    /**
     * Writes the default layout of every display mode to the preferences,
     * clears the tracked locations and redisplays the current mode.
     * 
     */
    public void refresh()
    {
        // Assay Development Mode.
        int mode = BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT;
        // ProtocolEditorWizard.
        Rectangle bounds = new Rectangle(10, 400, 780, 630);
        // Each call writes straight to the preferences as "x_y_width_height". For example, this
        // one stores "10_400_780_630" under "_ProtocolEditorWizardInternalFrame_1".
        _saveLocationToPreference(m_ProtocolEditorWizardInternalFrameString, mode, bounds);
        // PanelViewer.
        bounds = new Rectangle(800, 400, 630, 630);
        _saveLocationToPreference(m_PanelViewerInternalFrameString, mode, bounds);
        // Plate Viewer.
        bounds = new Rectangle(20, 14, 625, 380);
        _saveLocationToPreference(m_PlateViewerInternalFrameString, mode, bounds);
        bounds = new Rectangle(800, 8, 480, 390);
        _saveLocationToPreference(m_WavelengthChooserInternalFrameString, mode, bounds);
        // PCL Acquisition Mode.
        mode = BoxerAppWindow.DISPLAY_MODE_ACQUISITION;
        bounds = new Rectangle(660, 50, 660, 800);
        _saveLocationToPreference(m_MultiChannelImageViewerInternalFrameString, mode, bounds);
        bounds = new Rectangle(50, 50, 625, 380);
        _saveLocationToPreference(m_PlateViewerInternalFrameString, mode, bounds);
        bounds = new Rectangle(50, 480, 480, 390);
        _saveLocationToPreference(m_WavelengthChooserInternalFrameString, mode, bounds);
        // Data Review Mode.
        mode = BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW;
        bounds = new Rectangle(763, 50, 660, 800);
        _saveLocationToPreference(m_DataReviewImageViewerInternalFrameString, mode, bounds);
        bounds = new Rectangle(6, 50, 720, 500);
        _saveLocationToPreference(m_DataReviewInternalFrameString, mode, bounds);
        // Analysis Mode.
        mode = BoxerAppWindow.DISPLAY_MODE_ANALYSIS;
        // The analysis frame fills the desktop with a 35-pixel margin on each side. For example, a
        // 1280x1024 desktop gives 35,35,1210,954.
        Rectangle desktop_bounds = m_MainFrame.getDesktopPane().getBounds();
        desktop_bounds.setBounds(35, 35, (int) (desktop_bounds.getWidth() - 70.0), (int) (desktop_bounds.getHeight() - 70.0));
        _saveLocationToPreference(m_AnalysisInternalFrameString, mode, desktop_bounds);
        // Reusing the same Rectangle is fine because the previous call has already turned it into
        // a string.
        desktop_bounds.setBounds(35, 35, 280, 280);
        _saveLocationToPreference(m_ReviewScanProtocolChainViewerFrameString, mode, desktop_bounds);
        // Service Mode.
        mode = BoxerAppWindow.DISPLAY_MODE_SERVICE;
        bounds = new Rectangle(20, 400, 680, 630);
        _saveLocationToPreference(m_ServiceConsoleInternalFrameString, mode, bounds);
        bounds = new Rectangle(760, 400, 630, 630);
        _saveLocationToPreference(m_PanelViewerInternalFrameString, mode, bounds);
        // Plate Viewer.
        bounds = new Rectangle(20, 10, 625, 380);
        _saveLocationToPreference(m_PlateViewerInternalFrameString, mode, bounds);
        bounds = new Rectangle(760, 10, 480, 390);
        _saveLocationToPreference(m_WavelengthChooserInternalFrameString, mode, bounds);
        // Re-intializes the whole thing to be taken care of.
        m_ComponentWrapperInfoTable = new Hashtable();
        // Now re-do according to the current mode.
        int main_frame_mode = m_MainFrame.getCurrentDisplayMode();
        // Only modes 1 to 5 are redisplayed; any other mode leaves the UI as it is.
        if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT)
        {
            m_MainFrame.displayAssayDevelopmentModeUI();
        }
        else if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_ACQUISITION)
        {
            m_MainFrame.displayAcquisitionModeUI();
        }
        else if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW)
        {
            m_MainFrame.displayDataReviewModeUI();
        }
        else if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_ANALYSIS)
        {
            m_MainFrame.displayAnalysisModeUI();
        }
        else if (main_frame_mode == BoxerAppWindow.DISPLAY_MODE_SERVICE)
        {
            m_MainFrame.displayServiceModeUI();
        }
    }

    // ************************* Private Methods **************************//
    /**
     * Save location directly to the preference. Dont involve any internal hash
     * table.
     */
    private void _saveLocationToPreference(String key, int mode, Rectangle value)
    {
        // The mode is appended here, so the caller passes the bare frame name.
        String store_key = key + "_" + mode;
        StringBuffer buffer = new StringBuffer();
        // Now put the location rectangle.
        if (value != null)
        {
            buffer.append(value.x + "_" + value.y + "_" + value.width + "_" + value.height);
            m_BoxerPreferences.setUserPreference(store_key, buffer.toString());
        }
    }

    /**
     * Returns the location for the given component.
     */
    private Rectangle _getLocation(JComponent frame, String key)
    {
        Object wrapper_info = null;
        Rectangle bounds = null;
        // Do we have already the bounds information storeed in this class???
        wrapper_info = m_ComponentWrapperInfoTable.get(key);
        if (wrapper_info != null)
        {
            bounds = ((ComponentWrapperInfo) wrapper_info).getLocation();
        }
        else
        {
            // This might be the first time we are going to get the information
            // of the frame.
            // 1st step is to look at the m_BoxerPreferences for the bounds
            // information.
            // If we get the bounds from the preferences, this is our 1st
            // priority.
            bounds = _getLocationFromReference(key);
            if (bounds == null)
            {
                // We found no information in the preferences about this frame.
                // Then, find the default bounds for this frame.
                bounds = getDefaultLocation(frame);
            }
            // Finally, set a new instance of the ComponentWrapperInfo.
            if (bounds != null)
            {
                wrapper_info = new ComponentWrapperInfo(frame, key);
                ((ComponentWrapperInfo) wrapper_info).setLocation(bounds);
                m_ComponentWrapperInfoTable.put(key, wrapper_info);
            }
        }
        return bounds;
    }

    /**
     * This method looks at the preferences to see previously recorded location
     * for the given key. We find the value first and then convert this to the
     * Rectangle instance.
     */
    private Rectangle _getLocationFromReference(String key)
    {
        Rectangle bounds = null;
        StringTokenizer token = null;
        String value = m_BoxerPreferences.getUserPreference(key);
        // A missing or blank preference counts as no stored location.
        if ((value != null) && (!value.trim().equals("")))
        {
            // Check to see if we can compose the bounds using this value rom
            // the preferences!
            token = new StringTokenizer(value, "_");
            // Exactly four fields are required; any other count gives null without a warning.
            if (token.countTokens() == 4)
            { // 4 elements as expected!
                String x_text = token.nextToken().trim();
                String y_text = token.nextToken().trim();
                String width_text = token.nextToken().trim();
                String height_text = token.nextToken().trim();
                try
                {
                    int x = Integer.parseInt(x_text);
                    int y = Integer.parseInt(y_text);
                    int width = Integer.parseInt(width_text);
                    int height = Integer.parseInt(height_text);
                    // Now set it to the Rectangle instances.
                    bounds = new Rectangle(x, y, width, height);
                }
                catch (Exception e)
                {
                    Debug.warn(this, "Failed to find the location from the preference : " + e);
                }
            }
        }
        return bounds;
    }

    /**
     * This method makes use of the main application frame's current display
     * mode. It will determine the correct keey for the component from a pool of
     * known component from the known display modes.
     */
    private String _getCurrentComponentKey(ComponentEvent evt)
    {
        String key = null;
        // Get the key associated with this frame so that we can identify how
        // the location information is organized.
        JComponent frame = null;
        // The event source must be a JComponent, or this cast throws.
        frame = (JComponent) evt.getSource();
        // Format of the key would be something like this :
        // "_ProtocolEditorWizardInternalFrame_2" in case this frame is used in
        // display mode 2, etc.
        int mode = m_MainFrame.getCurrentDisplayMode();
        key = _getKey(frame, mode);
        return key;
    }

    /**
     * Helper method to process the location data of the Component.
     */
    private void _locationChanged(ComponentEvent evt)
    {
        Rectangle bounds = null;
        Object wrapper_info = null;
        // Get the key associated with this frame so that we can identify how
        // the location information is organized.
        String key = _getCurrentComponentKey(evt);
        if (key != null)
        {
            // We got the right key.
            wrapper_info = m_ComponentWrapperInfoTable.get(key);
            // Components that getLocation never resolved have no entry here, so their moves are
            // ignored.
            if (wrapper_info != null)
            {
                // Set the location in here after getting the current location.
                bounds = ((ComponentWrapperInfo) wrapper_info).getLocation();
                Rectangle temp_bounds = evt.getComponent().getBounds();
                if (bounds != null)
                {
                    // The fields are copied into the existing Rectangle rather than replacing it,
                    // so references already handed out see the new bounds. Nothing reaches the
                    // preferences until saveLocationsToPreference runs.
                    bounds.x = temp_bounds.x;
                    bounds.y = temp_bounds.y;
                    bounds.width = temp_bounds.width;
                    bounds.height = temp_bounds.height;
                }
                else
                {
                    ((ComponentWrapperInfo) wrapper_info).setLocation(temp_bounds);
                }
            }
        }
    }

    /**
     * Check for equality of the source JComponent with the frames maintained
     * by this class.
     * 
     * @param component
     *            JComponent
     * @param mode
     *            int particular to the component.
     * @return String formatted key for the given component.
     */
    private String _getKey(JComponent component, int mode)
    {
        String key = null;
        // Only the four frame fields below are matched. Any other component, or a null component,
        // gives a null key, so it is never tracked.
        if (component != null)
        {
            // If a frame field is still null, equals fails for it and matching falls through to
            // the next field.
            if (component.equals(m_ProtocolEditorWizardInternalFrame))
            {
                key = m_ProtocolEditorWizardInternalFrameString + "_" + mode;
            }
            else if (component.equals(m_PanelViewerInternalFrame))
            {
                key = m_PanelViewerInternalFrameString + "_" + mode;
            }
            else if (component.equals(m_PlateViewerInternalFrame))
            {
                key = m_PlateViewerInternalFrameString + "_" + mode;
            }
            else if (component.equals(m_ReviewScanProtocolChainViewerInternalFrame))
            {
                key = m_ReviewScanProtocolChainViewerFrameString + "_" + mode;
            }
        }
        return key;
    }

    /**
     * Holds the tracked location and preference key of a managed component.
     */
    private class ComponentWrapperInfo
    {
        private JComponent m_SourceFrame = null;
        private String m_Key = null;
        private Rectangle m_Location = null;

        public ComponentWrapperInfo(JComponent frame, String key)
        {
            m_SourceFrame = frame;
            m_Key = key;
        }

        public JComponent getSourceFrame()
        {
            return m_SourceFrame;
        }

        public String getKey()
        {
            return m_Key;
        }

        public Rectangle getLocation()
        {
            return m_Location;
        }

        public void setLocation(Rectangle bounds)
        {
            m_Location = bounds;
        }

        /**
         * Store information into the user preference pool.
         */
        public void saveLocationToPreference()
        {
            StringBuffer buffer = new StringBuffer();
            // Now put the location rectangle.
            if (m_Location != null)
            {
                buffer.append(m_Location.x + "_" + m_Location.y + "_" + m_Location.width + "_" + m_Location.height);
            }
            // With no location this writes an empty string, which _getLocationFromReference treats
            // as no stored value.
            m_BoxerPreferences.setUserPreference(m_Key, buffer.toString());
        }
    }

}
