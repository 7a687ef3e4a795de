package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.FineTuneableDevice;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

//----------------------------------------------------------------------------------------------------
/**
*  The GUI panel that contains all of the fine tuning controls.
*
*  FineTuningPanel.java
*
*/
class FineTuningPanel extends JPanel implements ActionListener {
//----------------------------------------------------------------------------------------------------
// Constants
    private static final long serialVersionUID = 1L;
    final String      SKEW_STRING      = "Skew";
    final String      ROTATE_STRING    = "Rotate";
    final String      TRANSLATE_STRING = "Translate";
    final String      RESET_STRING     = "Reset";
    /**
     * This extension is shared by the file filter and by _appendExtension. It is compared in lower
     * case, so it must stay lower case.
     */
    final String      XFTG             = ".xftg";
//----------------------------------------------------------------------------------------------------
// Attributes
    private final BoxerAppWindow       m_MainFrame; // Main Boxer Frame
    private final IPlateViewerUI       m_Parent;
    private final DropDownButton       m_MenuButton;
    private Vector            m_CurrentWellInfoList = null;
    private boolean           m_NotifyOtherGuy      = false;
    private ICCamera          m_Camera              = null;
    private WellInfo          m_CurrentUsedWell     = null; // to keep track of current selected well
    private BoxerNumberSpinner     m_rotateStepSize      = null;
    private BoxerNumberSpinner     m_translateStepSize   = null;
    private BoxerNumberSpinner     m_skewStepSize        = null;
    private JFileChooser      m_saveAsChooser;
    private JFileChooser      m_loadChooser;
    private JTabbedPane       m_tabbedPane;
    private boolean           m_HasChanged          = false;      // Indicates that fine tuning steps have been taken
//----------------------------------------------------------------------------------------------------
/**
 *  Create the fine tuning panel as a JTabbedPane with four tabs: Translation, Rotation, Skewing,
 *  and Options. The first three provide controls for making adjustments to the well grid and the fourth
 *  has options like load, save ond reset.
 *  @param  mainFrame  The main BoxerAppWindow
 *  @param  parent  The panel that holds the plate viewers.
 *  @param  menuBtn The menu button that controls whether the control frame is visible or not.
 */
    public FineTuningPanel(BoxerAppWindow mainFrame, IPlateViewerUI parent, DropDownButton menuBtn) {
        m_MainFrame  = mainFrame;
        m_Parent    = parent;
        m_MenuButton = menuBtn;
        // The camera is fetched once. Its current position is what "Use Current Position" aligns
        // to, and its panel size sets both the step size and the large-move threshold.
        m_Camera     = ICScanner.getSharedInstance().getCamera();

        setBorder (GuiUtil.etchedBorder);
        setLayout (new BorderLayout ());

        JPanel col1 = new JPanel ();
        col1.setLayout (new BorderLayout (8, 5));
        col1.setBorder (new EmptyBorder (0, 0, 0, 5));

    // Create a tabbed pane
        m_tabbedPane = new JTabbedPane ();
        m_tabbedPane.setTabPlacement (JTabbedPane.LEFT);
        col1.add (m_tabbedPane, BorderLayout.CENTER);

    // Create individual subpanels
    // Translation Tab
        TranslationPanel translatePanel = new TranslationPanel (this);
        // The tabs follow the corner order used in the commands: upper left (step 1), upper right
        // (step 2), lower left (step 3).
        m_tabbedPane.addTab ("Upper Left", SimpleImageIcon.loadImageIcon ("/images/Step1_20.png"), translatePanel);

    // Rotation Tab
        RotationPanel rotatePanel = new RotationPanel (this);
        m_tabbedPane.addTab ("Upper Right", SimpleImageIcon.loadImageIcon ("/images/Step2_20.png"), rotatePanel);

    // Skew Tab
        SkewPanel skewPanel = new SkewPanel (this);
        m_tabbedPane.addTab ("Lower Left", SimpleImageIcon.loadImageIcon ("/images/Step3_20.png"), skewPanel);

    // Options Tab
        OptionsPanel optionsPanel = new OptionsPanel (this);
        m_tabbedPane.addTab ("Options", optionsPanel);
        add (col1, BorderLayout.CENTER);
        m_NotifyOtherGuy = true;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  The event handling method for the controls in the FineTuningPanel.
 *  @param  evt The action event.
 */
    public void actionPerformed (ActionEvent evt) {
        Point2D.Double  panelUpperLeft  = null;
        Point2D.Double  panelUpperRight = null;
        Point2D.Double  panelLowerLeft  = null;
        Point2D.Double  delta           = null;
        String    sCmd                  = evt.getActionCommand ();
        PlateTypeConfigInfo plateInfo     = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
     // Handle "Use" button events
        if (sCmd.startsWith ("Use")){
            // "Use" commands carry the corner index as the single character after "Use": 0 is the
            // upper left, 1 the upper right and 2 the lower left. Only that one character is read,
            // so indices above 9 cannot be encoded.
            int iconNumber = new Integer (sCmd.substring (3,4)).intValue();
            panelUpperLeft  = new Point2D.Double ();
            panelUpperRight = new Point2D.Double ();
            panelLowerLeft  = new Point2D.Double ();

            if (!_getCornerPositions (panelUpperLeft, panelUpperRight, panelLowerLeft)) {
                return;
            }

            Point2D.Double newULpt = new Point2D.Double ();
            Point2D.Double newURpt = new Point2D.Double ();
            Point2D.Double newLLpt = new Point2D.Double ();
            Point2D.Double desiredPosition = null;
            switch (iconNumber){
                case 0:
                    // The delta is how far the corner must move to land on the current camera
                    // position. For example, a camera at (5000,3000) and a corner at (4800,3100)
                    // give (200,-100).
                    desiredPosition = new Point2D.Double (m_Camera.getCameraPositionX_cc(), m_Camera.getCameraPositionY_cc());

                    delta = new Point2D.Double ((desiredPosition.x - panelUpperLeft.x),
                                (desiredPosition.y - panelUpperLeft.y));
                    if (!_verifyDelta (delta, "Upper Left")){
                        return;
                    }
                    _doTranslate (delta, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
                    break;
                case 1:
                    desiredPosition = new Point2D.Double (m_Camera.getCameraPositionX_cc(), m_Camera.getCameraPositionY_cc());

                    delta = new Point2D.Double ((desiredPosition.x - panelUpperRight.x),
                                (desiredPosition.y - panelUpperRight.y));
                    if (!_verifyDelta (delta, "Upper Right")){
                        return;
                    }
                 // Make sure there are two columns. If only one column then there is no upper right
                    if (plateInfo.getColumns() == 1){
                        m_MainFrame.displayStatus ("No upper right corner to move.");
                        return;
                    }
                    _doRotate (delta, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
                    break;
                case 2:
                    desiredPosition = new Point2D.Double (m_Camera.getCameraPositionX_cc(), m_Camera.getCameraPositionY_cc());

                    delta = new Point2D.Double ((desiredPosition.x - panelLowerLeft.x),
                                (desiredPosition.y - panelLowerLeft.y));
                    if (!_verifyDelta (delta, "Lower Left")){
                        return;
                    }
                 // Make sure there are two rows. If only one row then there is no lower left
                    if (plateInfo.getRows() == 1){
                        m_MainFrame.displayStatus ("No lower left corner to move.");
                        return;
                    }
                    _doSkew (delta, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
                    break;
            }
            // The transform must be applied to the well list before the protocol is updated.
            // _updateUnderlyingProtocol reads the corner positions back from the well list, so
            // reversing the order would store the pre-adjustment corners.
            _applyTransform (panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
            // The flag must be set before _updateUnderlyingProtocol, which does nothing while it
            // is false.
            m_HasChanged = true;
            _updateUnderlyingProtocol ();
            return;
        } else if( sCmd.startsWith("Zoom") ) {
            // "Zoom" commands carry the index into the _getCorners array in the character after
            // "Zoom", using the same 0/1/2 corner order as "Use".
            int iconNumber = new Integer (sCmd.substring (4,5)).intValue();

            WellInfo[] wellCorners = _getCorners();
            m_Parent.getPlateViewerPanel().zoomToWell( wellCorners[iconNumber] );
        } else if (sCmd == "LoadFineTuning") {
            int returnVal = _getLoadChooser().showOpenDialog(this);
            if( returnVal == JFileChooser.APPROVE_OPTION ) {
                if (!_readXftg(_getLoadChooser().getSelectedFile())){	
                	Debug.warn(this, "The Fine Tuning Parameters could not be read. The file may be corrupted.");
                }
            }
        } else if (sCmd == "SaveFineTuning") {
            int returnVal = _getSaveAsChooser ().showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // The selected name gets ".xftg" appended unless the chooser filter already
                // accepts it, so the existence check and the overwrite prompt see the final name.
                File chFile = _appendExtension(_getSaveAsChooser().getSelectedFile(), _getSaveAsChooser());
                // The default is OK so that a file that does not exist yet is written without a
                // prompt. Only an existing file triggers the overwrite question.
                int writeFile = JOptionPane.OK_OPTION;
                if (chFile != null) {
                    if (chFile.exists()) {
                        writeFile = JOptionPane.showConfirmDialog(m_MainFrame,
                                    "Overwrite existing file?",
                                    "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                    }
                    if (writeFile == JOptionPane.OK_OPTION) {
                        _writeXftg(chFile);
                    }
                } else {
                    Debug.warn(this, "Failed to open file.");
                }
            }
        } else {

            panelUpperLeft  = new Point2D.Double ();
            panelUpperRight = new Point2D.Double ();
            panelLowerLeft  = new Point2D.Double ();

            if (!_getCornerPositions (panelUpperLeft, panelUpperRight, panelLowerLeft)) {
                return;
            }


            // Targets start at (0,0) and are filled in by the chosen _do method. If that method
            // returns early, they stay at (0,0).
            Point2D.Double newULpt = new Point2D.Double (0,0);
            Point2D.Double newURpt = new Point2D.Double (0,0);
            Point2D.Double newLLpt = new Point2D.Double (0,0);
         // Double check, if in a one column layout and the user clicks the right arrows on top
         // or if in a one row layout, and the user clicks the down arrow
            if ((plateInfo.getRows() == 1) && (sCmd.startsWith (SKEW_STRING))){
                // These checks come before the change flag is set, so a rejected click on a
                // single-row or single-column plate leaves the protocol untouched.
                m_MainFrame.displayStatus ("No lower left corner to move.");
                return;
            }
            if ((plateInfo.getColumns() == 1) && (sCmd.startsWith (ROTATE_STRING))){
                m_MainFrame.displayStatus ("No upper right corner to move.");
                return;
            }
        // Either it is a reset, or we are going to make a change
            m_HasChanged = true;
        // Handle arrow button events
            if (sCmd.startsWith (TRANSLATE_STRING)){
                _doTranslate (sCmd, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
            } else if (sCmd.startsWith (ROTATE_STRING)){
                _doRotate (sCmd, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
            } else if (sCmd.startsWith (SKEW_STRING)){
                _doSkew (sCmd, panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
            } else if (sCmd.startsWith (RESET_STRING)){
            	// Reset clears the flag again before _doReset. This keeps
            	// _updateUnderlyingProtocol from marking the device as fine tuned right after
            	// _doReset turned that state off.
            	m_HasChanged = false;
                _doReset (newULpt, newURpt, newLLpt);
            }  else {
            	// Returning here skips _applyTransform, but the change flag has already been set
            	// above.
            	Debug.warn(this, "Received an unknown command (" + sCmd + "). No action taken.");
            	return;
            }
            // The same ordering applies as in the "Use" branch: first move the wells, then record
            // the resulting corners in the protocol.
            _applyTransform (panelUpperLeft, panelUpperRight, panelLowerLeft, newULpt, newURpt, newLLpt);
            _updateUnderlyingProtocol ();
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Checks the results of a fine tuning adjustment make sure that the requested adjustment represents a
 *  reasonable change in the well grid. A question dialog is displayed if the delta is large.
 *  @param  delta   A |_java.awt.geom.Point2D.Double_| that represents the change to one of the well corners.
 *  @param  corner  The name of the corner we're trying to adjust.
 */
    private boolean _verifyDelta (Point2D.Double delta, String corner) {
     // Make sure this is a "reasonable" request
     // If delta in X or Y is more than the panel size ...
        if( (Math.abs(delta.x) > m_Camera.getPanelHeight_um())
        ||  (Math.abs(delta.y) > m_Camera.getPanelHeight_um()) ) {
     // ... tell user trying to do a large move on corner X
            m_MenuButton.getMenu().setVisible (false);

            // The drop-down menu is hidden while the modal dialog is shown and restored
            // afterwards. Only an explicit No cancels the move, so closing the dialog lets the
            // move proceed.
            int n = JOptionPane.showConfirmDialog(
                        m_MainFrame,
                        "You are requesting a large move in the " + corner + " corner of the well grid."
                        + "\nAre you sure you are adjusting the correct corner?",
                        "Large Move Request Detected",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

            m_MenuButton.getMenu().setVisible (true);

            if( n != JOptionPane.YES_OPTION ) {
                return false;
            }
        }
        return true;
    }
//----------------------------------------------------------------------------------------------------
/**
 * Translates the well grid by making adjustments to the x and y positions of the three corner wells.
 * @param command String containing the adjustment direction (up, down, left or right).
 * @param panelUpperLeft    The x and y positions (in um) of the upper left well (pre-transform).
 * @param panelUpperRight   The x and y positions (in um) of the upper right well (pre-transform).
 * @param panelLowerLeft    The x and y positions (in um) of the lower left well (pre-transform).
 * @param newUpperLeft      The new target x and y positions (in um) for the upper left well (post-transform).
 * @param newUpperRight     The new target x and y positions (in um) for the upper right well (post-transform).
 * @param newLowerLeft      The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doTranslate (String command, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight, Point2D.Double panelLowerLeft,
                            Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
         Number step = (Number)m_translateStepSize.getValue();
         Point2D.Double  PxPy  = _getPxPy (command, step.doubleValue());
         _doTranslate (PxPy, panelUpperLeft, panelUpperRight, panelLowerLeft, newUpperLeft, newUpperRight, newLowerLeft);
    }
//----------------------------------------------------------------------------------------------------
    /**
     * Translates the well grid by making adjustments to the x and y positions of the three corner wells.
     * 
     * @param PxPy              Point describing the adjustment in x and y (in um).
     * @param panelUpperLeft    The x and y positions (in um) of the upper left well (pre-transform).
     * @param panelUpperRight   The x and y positions (in um) of the upper right well (pre-transform).
     * @param panelLowerLeft    The x and y positions (in um) of the lower left well (pre-transform).
     * @param newUpperLeft      The new target x and y positions (in um) for the upper left well (post-transform).
     * @param newUpperRight     The new target x and y positions (in um) for the upper right well (post-transform).
     * @param newLowerLeft      The new target x and y positions (in um) for the lower left well (post-transform).
     */
    private void _doTranslate (Point2D.Double PxPy, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight, Point2D.Double panelLowerLeft,
    		Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        newUpperLeft.x  = panelUpperLeft.x  + PxPy.x;
        newUpperLeft.y  = panelUpperLeft.y  + PxPy.y;
        newUpperRight.x = panelUpperRight.x + PxPy.x;
        newUpperRight.y = panelUpperRight.y + PxPy.y;
        newLowerLeft.x  = panelLowerLeft.x  + PxPy.x;
        newLowerLeft.y  = panelLowerLeft.y  + PxPy.y;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Rotates the well grid by making adjustments to the x and y positions of the upper right and lower
 *  left wells.
 *
 *  @param  command String containing the adjustment direction (up, down, left or right).
 *  @param  panelUpperLeft  The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  panelUpperRight The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  panelLowerLeft  The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft    The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight   The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft    The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doRotate (String command, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight,
                            Point2D.Double panelLowerLeft, Point2D.Double newUpperLeft, Point2D.Double newUpperRight,
                            Point2D.Double newLowerLeft) {
        Number step = (Number)m_rotateStepSize.getValue();
        Point2D.Double  PxPy  = _getPxPy (command, step.doubleValue());
        _doRotate (PxPy, panelUpperLeft, panelUpperRight, panelLowerLeft, newUpperLeft, newUpperRight, newLowerLeft);
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Rotates the well grid by making adjustments to the x and y positions of the upper right and lower
 *  left wells.
 *
 *  @param  PxPy    The offset (in um) to move the upper right corner by.
 *  @param  panelUpperLeft  The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  panelUpperRight The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  panelLowerLeft  The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft    The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight   The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft    The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doRotate (Point2D.Double PxPy, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight,
    		Point2D.Double panelLowerLeft, Point2D.Double newUpperLeft, Point2D.Double newUpperRight,
    		Point2D.Double newLowerLeft) {

        // Example: UL (0,0), UR (1000,0), LL (0,-800) and an upper-right move of (0,100). The
        // original length is 1000 at angle 0, and the new length is about 1004.99 at about 0.0997
        // rad. The scale is about 1.005, and the lower-left vector (0,-800) becomes about
        // (79.6,-796.0), so the lower left follows the rotation.
        double  originalULtoURDeltaX = panelUpperRight.x - panelUpperLeft.x;
        double  originalULtoURDeltaY = panelUpperRight.y - panelUpperLeft.y;

     // As long as there were two distinct corner points in step 1
     // then the original distance between the upper left and upper right corners are never 0.
     // If it is 0 we already know the user has done something terribly wrong. Ignore the transform.
        double distUL_to_UR_o = Math.sqrt((originalULtoURDeltaX * originalULtoURDeltaX) + (originalULtoURDeltaY * originalULtoURDeltaY));
        // A zero length would make the scale ratio divide by zero and leave atan2 with no
        // direction. The new points are returned untouched in that case.
        if( distUL_to_UR_o <= 0 ) {
            Debug.warn(this, "Upper left and upper right corners are the same point."
                       + " No transform applied.");
            return;
        }

     // Do the figures on the angle of rotation
        double  theta_o = Math.atan2 (originalULtoURDeltaY, originalULtoURDeltaX);

     // The new lengths and offsets based on how much this corner will be moved.
        double  newULtoURDeltaX = originalULtoURDeltaX + PxPy.x;
        double  newULtoURDeltaY = originalULtoURDeltaY + PxPy.y;

     // Again, use the error trap in case the user did something stupid 
        double  distUL_to_UR_n = Math.sqrt((newULtoURDeltaX * newULtoURDeltaX) + (newULtoURDeltaY * newULtoURDeltaY));
        // A zero new length would collapse the grid onto one point, so the new points are set to
        // the old corners and the grid stays where it is.
        if((distUL_to_UR_n <= 0) ) {
            newUpperLeft.setLocation (panelUpperLeft);
            newUpperRight.setLocation (panelUpperRight);
            newLowerLeft.setLocation (panelLowerLeft);
            Debug.warn(this, "Upper left and upper right corners are moving to the same point."
                       + " No transform applied.");
            return;
        }
     // Since we will transform these positions using a transform matrix we must make some calculations. Since the change
     // could effect the scale of the old upper left-upper right line and the scale of the upper left-lower left line
     // we have to consider both.

     // Do the figure on the new angle of rotation
        double  theta_n = Math.atan2 (newULtoURDeltaY, newULtoURDeltaX);

     // How does the new length compare to the old?
        double  scaleChange = (distUL_to_UR_n / distUL_to_UR_o);

     // What angle difference do we need to account for?
        double  deltaTheta  = (theta_n - theta_o);

     // Create a transform for the changes we need. We won't use it directly, we will use another
     // as the full transform
        AffineTransform myTr = new AffineTransform ();
        // Rotate followed by scale means that a point is first scaled along x and then rotated.
        // The x-only scale therefore stretches the part of the lower-left vector that lies along
        // the original upper-left to upper-right direction.
        myTr.rotate (deltaTheta);
        myTr.scale (scaleChange, 1);

     // Move the upper right corner here
        newUpperRight.x = panelUpperRight.x + PxPy.x;
        newUpperRight.y = panelUpperRight.y + PxPy.y;
     // For now, set the upper left as is. This should be correct, but the transform
     // will redo the calculation.
        newUpperLeft.x = panelUpperLeft.x;
        newUpperLeft.y = panelUpperLeft.y;

     // Point representing the vector from upper left to lower left
        Point2D.Double  ULtoLL = new Point2D.Double((panelLowerLeft.x- panelUpperLeft.x), (panelLowerLeft.y- panelUpperLeft.y));

        // The cast holds because transform() with a null destination allocates a point of the same
        // class as the Point2D.Double source. The transform has no translation part, so it is
        // applied to the difference vector and the result is then added back to the upper left.
        Point2D.Double   transformedULtoLL  = (Point2D.Double)myTr.transform (ULtoLL, null);

        newLowerLeft.x = newUpperLeft.x + transformedULtoLL.x;
        newLowerLeft.y = newUpperLeft.y + transformedULtoLL.y;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Skews the well grid by making adjustments to the x and y position of the lower left well.
 *  @param  command String containing the adjustment direction (up, down, left or right).
 *  @param  panelUpperLeft  The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  panelUpperRight The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  panelLowerLeft  The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft    The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight   The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft    The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doSkew (String command, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight, Point2D.Double panelLowerLeft,
                            Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        Number step = (Number)m_skewStepSize.getValue();
        Point2D.Double  PxPy  = _getPxPy (command, step.doubleValue());
        _doSkew (PxPy, panelUpperLeft, panelUpperRight, panelLowerLeft, newUpperLeft, newUpperRight, newLowerLeft);
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Skews the well grid by making adjustments to the x and y position of the lower left well.
 *  @param  PxPy    The offset (in um) to move the lower left corner by.
 *  @param  panelUpperLeft  The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  panelUpperRight The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  panelLowerLeft  The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft  The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft  The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doSkew (Point2D.Double PxPy, Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight, Point2D.Double panelLowerLeft,
                        Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        newUpperLeft.x  = panelUpperLeft.x;
        newUpperLeft.y  = panelUpperLeft.y;
        newUpperRight.x = panelUpperRight.x;
        newUpperRight.y = panelUpperRight.y;
        newLowerLeft.x  = panelLowerLeft.x  + PxPy.x;
        newLowerLeft.y  = panelLowerLeft.y  + PxPy.y;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Returns the well grid to it's original parameters.
 *  @param  newUpperLeft  The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft  The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _doReset (Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        PlateTypeConfigInfo plateInfo = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();

     // Create the default well grid
        newUpperLeft.x  = plateInfo.getWellOriginX_um();
        newUpperLeft.y  = plateInfo.getWellOriginY_um();
        // The reset grid is rebuilt from the plate configuration. For example, 12 columns at 9000
        // um spacing put the upper right 99000 um to the right of the well origin.
        newUpperRight.x = newUpperLeft.x + ((plateInfo.getColumns () - 1) * plateInfo.getWellSpacingX_um());
        newUpperRight.y = newUpperLeft.y;
        // The lower left shares the origin x. Its y is (rows - 1) times the spacing, added with an
        // inverted Y axis and subtracted otherwise. For example, 8 rows at 9000 um give ±63000 um.
        newLowerLeft.x  = newUpperLeft.x;

     // Check the axis
        if (m_MainFrame.isYAxisInverted ()) {
         // Y axis is inverted
            newLowerLeft.y = newUpperLeft.y + ((plateInfo.getRows() - 1) * plateInfo.getWellSpacingY_um());
        } else {
         // Y axis is not inverted
            newLowerLeft.y = newUpperLeft.y - ((plateInfo.getRows() - 1) * plateInfo.getWellSpacingY_um());
        }
     // Undo the fine tuning changes
        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol ();
        if( currentProtocol != null ) {
            IDevice device = currentProtocol.getDevice();
            if( device instanceof FineTuneableDevice ) {
                FineTuneableDevice fTune = (FineTuneableDevice) device;
                // Clearing the fine-tuned state means that reloading the protocol no longer
                // reapplies stored corners. Together with the cleared change flag, a reset is not
                // recorded as a new adjustment.
                fTune.setFineTunedState( false );
            }
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Returns the offset represented by the command.
 *  @param command The string describing a directional adjustment like "TranslateUp".
 *  @param step A percentage of the field of view representing the size of the move.
 *  @return A |_java.awt.geom.Point2D.Double_| containing the adjustment delta in um.
 */
    Point2D.Double _getPxPy (String command, double step){
        // The step is a percentage of the field of view. For example, a step of 5 with a 1000 um
        // panel height gives a "Up" offset of +50 um in y, and with a 1300 um panel width a "Left"
        // offset of -65 um in x.
        double          dStep = step * 0.01;
    // Create a Point that contains delta x and delta y in um
        Point2D.Double  PxPy  = new Point2D.Double (0,0);
     // Check for inverted Y axis and if we need to move up or down, adjust the direction of the step
        if( (command.contains("Up") || command.contains("Down")) && m_MainFrame.isYAxisInverted()) {
            // With an inverted Y axis, up and down swap sign, so "Up" always moves the grid up on
            // screen. Left and right are never flipped.
            dStep = dStep * -1;
        }
        // Directions are found with contains(), so the command prefixes (Translate, Rotate, Skew)
        // must not themselves contain Up, Down, Left or Right. An unknown direction yields (0,0).
        if (command.contains ("Up")) {
            PxPy.y = dStep * m_Camera.getPanelHeight_um();
        } else if (command.contains ("Down")) {
            PxPy.y =  -1 * dStep * m_Camera.getPanelHeight_um();
        } else if (command.contains ("Left")) {
            PxPy.x = -1 * dStep * m_Camera.getPanelWidth_um();
        } else if (command.contains ("Right")) {
            PxPy.x = dStep * m_Camera.getPanelWidth_um();
        }
        return PxPy;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Applies the transform that corrects the well info list into the current WellInfoModel.
 *  @param  panelUpperLeft  The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  panelUpperRight The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  panelLowerLeft  The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft  The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft  The new target x and y positions (in um) for the lower left well (post-transform).
 */
    private void _applyTransform (Point2D.Double panelUpperLeft, Point2D.Double panelUpperRight, Point2D.Double panelLowerLeft,
                                Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        // The transform is solved only from the three corner pairs. Every well in the current list
        // is then moved by it, so the corners do not need to be the only wells present.
        Vector wellInfoList = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
    // Get the six parameter transform that will fix all of the points.
        AffineTransform myAT = _getAffine (panelUpperLeft, panelUpperRight, panelLowerLeft,
        		newUpperLeft, newUpperRight, newLowerLeft);
        if (myAT == null) {
            return;
        }
     // Apply the new transform to the well grid
        m_CurrentWellInfoList = wellInfoList;
        if (m_CurrentWellInfoList != null) {
            Iterator it = m_CurrentWellInfoList.iterator();
            while (it.hasNext()) {
                WellInfo currWellInfo = (WellInfo) it.next();
            // Calculate how far the well has moved (delta X and delta Y) during the transform
                double nominalX = currWellInfo.getNominalCenterPositionX_um();
                double nominalY = currWellInfo.getNominalCenterPositionY_um();
                Point2D.Double nominalPt = new Point2D.Double (nominalX, nominalY);
                // The offset is computed from the nominal center. The same offset is then added to
                // the nominal center, the measured center and every CCD panel, so their positions
                // relative to each other are kept.
                Point2D.Double transPt = (Point2D.Double)myAT.transform (nominalPt, null);
                Point2D.Double deltaPt = new Point2D.Double((transPt.x - nominalPt.x),
                                             (transPt.y - nominalPt.y));

             // Shift the nominal and actual well centers by the delta
                double oldX = currWellInfo.getCenterPositionX_um();
                double oldY = currWellInfo.getCenterPositionY_um();
                currWellInfo.setNominalCenterPositionX_um (nominalX + deltaPt.x);
                currWellInfo.setNominalCenterPositionY_um (nominalY + deltaPt.y);
                currWellInfo.setCenterPositionX_um (oldX + deltaPt.x);
                currWellInfo.setCenterPositionY_um (oldY + deltaPt.y);
             // Apply transform to panels in well
                Iterator itPanels = currWellInfo.getCCDPanelVector ().iterator ();
                while (itPanels.hasNext ()){
                    CCDPanelInfo panel = (CCDPanelInfo) itPanels.next ();
                    // Panel centers are shifted by the well's offset, not transformed themselves,
                    // so panels within a well keep their layout and are not rotated or scaled.
                    panel.setPanelCenterPositionX (panel.getPanelCenterPositionX () + deltaPt.getX ());
                    panel.setPanelCenterPositionY (panel.getPanelCenterPositionY () + deltaPt.getY ());
                }
            }
         // Redraw grid image
            m_Parent.getPlateViewerPanel().redrawImage ();
            m_Parent.getCurrentWellPanel().setCurrentWellInfo (m_CurrentUsedWell);
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Update the current acquisition protocol (if any) with the parameters that will allow this adjustment to be repeated anytime
 *  the protocol is loaded. Only FineTuneableDevices are affected. Does nothing unless fine tuning steps have been taken.
 */
    private void  _updateUnderlyingProtocol (){
        if (!m_HasChanged) {
            return;
        }
        // This is the guarded form used after interactive steps. It skips the protocol update
        // until something has actually been adjusted.
        updateUnderlyingProtocol();
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Update the current acquisition protocol (if any) with the parameters that will allow this adjustment to be repeated anytime
 *  the protocol is loaded. Only FineTuneableDevices are affected.
 */
    public void  updateUnderlyingProtocol() {
        // This stores the current corner nominal centers as the device's fine-tuned corners.
        // updateFineTuning later uses them as the targets, so reloading the protocol reproduces
        // the adjustment. Devices that are not FineTuneableDevice are left alone.
        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol ();
        if( currentProtocol != null ) {
            IDevice device = currentProtocol.getDevice();
            if( device instanceof FineTuneableDevice ) {
                Point2D.Double panelUpperLeft  = new Point2D.Double (0, 0);
                Point2D.Double panelUpperRight = new Point2D.Double (0, 0);
                Point2D.Double panelLowerLeft  = new Point2D.Double (0, 0);
                // If any corner well is missing, nothing is written and the device's fine-tuned
                // state is left as it was.
                if (!_getCornerPositions (panelUpperLeft, panelUpperRight, panelLowerLeft)) {
                    return;
                }
                FineTuneableDevice fTune = (FineTuneableDevice) device;
                fTune.setFineTunedState( true );
                fTune.setFineTunedUpperLeftX(panelUpperLeft.x);
                fTune.setFineTunedUpperLeftY(panelUpperLeft.y);
                fTune.setFineTunedUpperRightX(panelUpperRight.x);
                fTune.setFineTunedUpperRightY(panelUpperRight.y);
                fTune.setFineTunedLowerLeftX(panelLowerLeft.x);
                fTune.setFineTunedLowerLeftY(panelLowerLeft.y);
            }
        }            
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Takes a FineTuningParameters device and converts the parameters into a transform to apply.
 *
 *  @param protocol The protocol descriptor for an acquisition.
 */
    public void updateFineTuning(AcquisitionProtocol protocol) {    	
    	// The stored corners are the targets. The corner wells of the freshly loaded grid are the
    	// sources, so the stored adjustment is reapplied relative to the current layout.
    	if (protocol == null) return;
    	
    	// check to see if the protocol uses a fine-tunable device, and fix up if it does
        IDevice device = protocol.getDevice();
        if( device instanceof FineTuneableDevice ) {
        	
        	// retrieve the stored coordinates for the device
            FineTuneableDevice fTune = (FineTuneableDevice) device;
            double oldX = fTune.getFineTunedLowerLeftX();
            double oldY = fTune.getFineTunedLowerLeftY();
            Point2D.Double newLowerLeft  = new Point2D.Double(oldX, oldY);
            
            oldX = fTune.getFineTunedUpperLeftX();
            oldY = fTune.getFineTunedUpperLeftY();
            Point2D.Double newUpperLeft  = new Point2D.Double(oldX, oldY);

            oldX = fTune.getFineTunedUpperRightX();
            oldY = fTune.getFineTunedUpperRightY();
            Point2D.Double newUpperRight  = new Point2D.Double(oldX, oldY);
            
            // determine the old coordinates
            Point2D.Double panelUpperLeft  = new Point2D.Double();
            Point2D.Double panelUpperRight = new Point2D.Double();
            Point2D.Double panelLowerLeft  = new Point2D.Double();
            // If a corner well cannot be found, no transform is applied.
            if (!_getCornerPositions (panelUpperLeft, panelUpperRight, panelLowerLeft)) {
                return;
            }
            
            // migrate the wells to the new positions
            _applyTransform(panelUpperLeft, panelUpperRight, panelLowerLeft, newUpperLeft, newUpperRight, newLowerLeft);
            // This only writes back to the protocol if this panel has already recorded a change.
            // Otherwise the device values stay as loaded.
            _updateUnderlyingProtocol ();
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Returns an array containing the three well sets that contain the points that determine the
 *  position and orientation of the grid.
 *  @return A three element WellInfo array. Will contain nulls if the values aren't known yet.
 */
    private WellInfo[] _getCorners (){
        WellInfo[] retVal          = new WellInfo[3];
        PlateTypeConfigInfo plateInfo = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
     // Find the reference wells in the well list
        int wellUpperLeftRow  = 0;
        int wellUpperLeftCol  = 0;
        int wellUpperRightRow = 0;
        // For a plate with R rows and C columns, the corners are (0,0), (0,C-1) and (R-1,0). An
        // empty or null well list leaves all three entries null.
        int wellUpperRightCol = plateInfo.getColumns() - 1;
        int wellLowerLeftRow  = plateInfo.getRows() - 1;
        int wellLowerLeftCol  = 0;

        WellInfo wellInfoUpperLeft  = null;
        WellInfo wellInfoUpperRight = null;
        WellInfo wellInfoLowerLeft  = null;
        Vector wellInfoList = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
        if( wellInfoList == null ) {
            return retVal;
        }
        for( Iterator it = wellInfoList.iterator(); (it.hasNext()); ) {
            WellInfo wellInfo = (WellInfo) it.next();
            int row = wellInfo.getWellRow();
            int col = wellInfo.getWellCol();
         // Check well to determine where it is on the plate
            if( (row == wellUpperLeftRow) && (col == wellUpperLeftCol) ) {
                wellInfoUpperLeft = wellInfo;
            } else if( (row == wellUpperRightRow) && (col == wellUpperRightCol) ) {
                wellInfoUpperRight = wellInfo;
            } else if( (row == wellLowerLeftRow) && (col == wellLowerLeftCol) ) {
                wellInfoLowerLeft = wellInfo;
            }
         // A single row or column plate shares the upper left well as its other corner
            if (wellLowerLeftRow == 0) {
                wellInfoLowerLeft = wellInfoUpperLeft;
            }
            if (wellUpperRightCol == 0) {
                wellInfoUpperRight = wellInfoUpperLeft;
            }
            // The scan stops once all three corners are known. A corner well absent from the list
            // stays null, and callers must check for that.
            if( (wellInfoUpperLeft != null) && (wellInfoUpperRight != null) && (wellInfoLowerLeft != null) ) {
                break;
            }
        }
        retVal[0] = wellInfoUpperLeft;
        retVal[1] = wellInfoUpperRight;
        retVal[2] = wellInfoLowerLeft;
        return retVal;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Finds the current upper left, upper right and lower left well corners. This determines the geometry
 *  of the well grid where the fine tuning adjustments are made.
 *
 *  @param upperLeft    Returns the x and y positions (in um) of the upper left well (pre-transform).
 *  @param upperRight   Returns the x and y positions (in um) of the upper right well (pre-transform).
 *  @param lowerLeft    Returns the x and y positions (in um) of the lower left well (pre-transform).
 */
    private boolean _getCornerPositions (Point2D.Double upperLeft, Point2D.Double upperRight, Point2D.Double lowerLeft) {
        WellInfo[] wellCorners = _getCorners();
        WellInfo wellInfoUpperLeft  = wellCorners[0];
        WellInfo wellInfoUpperRight = wellCorners[1];
        WellInfo wellInfoLowerLeft  = wellCorners[2];
    // Make calculations if we are able. If a corner well is missing, return false
        if( (wellInfoUpperLeft != null) && (wellInfoUpperRight != null) && (wellInfoLowerLeft != null) ) {
            // Corners are taken from the nominal centers, not from the measured centers. All fine
            // tuning transforms are solved in nominal coordinates.
            upperLeft.x  = wellInfoUpperLeft.getNominalCenterPositionX_um();
            upperLeft.y  = wellInfoUpperLeft.getNominalCenterPositionY_um();
            upperRight.x = wellInfoUpperRight.getNominalCenterPositionX_um();
            upperRight.y = wellInfoUpperRight.getNominalCenterPositionY_um();
            lowerLeft.x  = wellInfoLowerLeft.getNominalCenterPositionX_um();
            lowerLeft.y  = wellInfoLowerLeft.getNominalCenterPositionY_um();
         // There is a chance that the upper left corner is the same point as the lower left or upper right.
         // If it is on a glass slide with one well, then the deltas from what they should be will stay at zero, so
         // we need to move one off for this to be a valid transformation grid.
            if ((upperLeft.equals(lowerLeft)) || (upperLeft.equals(upperRight))) {
             // Find the distance the diagonal of a well and add this to the original point(s)
                PlateTypeConfigInfo plateInfo = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
                // Single-row, single-column or single-well layouts make two corners coincide,
                // which would give _getAffine a zero determinant. Offsetting by one well diagonal
                // restores three distinct, non-collinear points. For example, a 500 x 500 um well
                // gives a diagonal of about 707.1 um.
                double wellWidth = plateInfo.getWellSizeX_um();
                double wellHeight = plateInfo.getWellSizeY_um();
                double diagonal = Math.sqrt (wellWidth * wellWidth + wellHeight * wellHeight);
                if (upperLeft.equals(lowerLeft)) {
                    // The offset is always +y for the lower left and +x for the upper right,
                    // whatever the Y axis orientation. The offset only has to make the points
                    // distinct, not match the plate direction.
                    lowerLeft.y += diagonal;
                }
                if (upperLeft.equals(upperRight)) {
                    upperRight.x += diagonal;
                }
            }
        } else {
            return false;
        }
        return true;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Generates the six-parameter affine transformation that maps the old corner coordinates to the new ones.
 *  
 *  @param  upperLeft    The x and y positions (in um) of the upper left well (pre-transform).
 *  @param  upperRight   The x and y positions (in um) of the upper right well (pre-transform).
 *  @param  lowerLeft    The x and y positions (in um) of the lower left well (pre-transform).
 *  @param  newUpperLeft  The new target x and y positions (in um) for the upper left well (post-transform).
 *  @param  newUpperRight The new target x and y positions (in um) for the upper right well (post-transform).
 *  @param  newLowerLeft  The new target x and y positions (in um) for the lower left well (post-transform).
 *  @return The |_java.awt.geom.AffineTransform_| that maps the old corner coordinates to the new ones.
 */
    private AffineTransform _getAffine (Point2D.Double upperLeft, Point2D.Double upperRight, Point2D.Double lowerLeft,
                                    Point2D.Double newUpperLeft, Point2D.Double newUpperRight, Point2D.Double newLowerLeft) {
        double Xo1 = newUpperLeft.x;      // Xo1
        double Yo1 = newUpperLeft.y;      // Yo1
        double Xo2 = newUpperRight.x;     // Xo2
        double Yo2 = newUpperRight.y;     // Yo2
        double Xo3 = newLowerLeft.x;      // Xo3
        double Yo3 = newLowerLeft.y;      // Yo3

        double Xi1 = upperLeft.x;  // Xi1
        double Yi1 = upperLeft.y;  // Yi1
        double Xi2 = upperRight.x; // Xi2
        double Yi2 = upperRight.y; // Yi2
        double Xi3 = lowerLeft.x;  // Xi3
        double Yi3 = lowerLeft.y;  // Yi3

        // The target corners are solved for with the inverse of the 3x3 matrix whose rows are (Xi,
        // Yi, 1) for the three source corners. The inverse is applied once to the target X values
        // and once to the target Y values, which yields the six coefficients of a transform that
        // sends each old corner exactly onto its new corner.
        double[] transform = new double[6];
     // Find the determinant of the source matrix
        double determinate = ((Xi1 * Yi2) + (Yi1 * Xi3) + (Xi2 * Yi3)
                               - (Xi1 * Yi3) - (Yi1 * Xi2) - (Yi2 * Xi3));
        // The determinant is zero exactly when the three source corners lie on one line, and then
        // no affine transform can be solved for. For example, UL (0,0), UR (1000,0), LL (0,-800)
        // gives -800000, while UL (0,0), UR (1000,0), LL (2000,0) gives 0. Callers treat the null
        // return as "leave the grid unchanged".
        if (determinate == 0){
            Debug.warn(this, "Can not calculate transformation."
                       + " No transform applied.");
            return null;
        }
     // And it's reciprocal
        double K = 1.0 / determinate;

     // Create the inverted matrix and multiply by the three sets of target points. The answer
     // will give us the six coefficients needed to make a valid transform for this fixup.
        double A = (Yi2 - Yi3);   // A
        double B = -1 * (Xi2 - Xi3);  // B
        double C = ((Xi2 * Yi3) - (Xi3 * Yi2));  // C
        double D = -1 * (Yi1 - Yi3);  // D
        double E = (Xi1 - Xi3);   // E
        double F = -1 * ((Xi1 * Yi3) - (Xi3 * Yi1));  // F
        double G = (Yi1 - Yi2); // G
        double H = -1 * (Xi1 - Xi2);  // H
        double I = ((Xi1 * Yi2) - (Xi2 * Yi1));  // I
     // The X row of the transform: scale/rotation for X, shear for X, X translation

        transform[0] = K * ((A * Xo1) + (D * Xo2) + (G * Xo3));
        transform[2] = K * ((B * Xo1) + (E * Xo2) + (H * Xo3));
        transform[4] = K * ((C * Xo1) + (F * Xo2) + (I * Xo3));
     // The same operaion, but this time Y is solved for
        transform[1] = K * ((A * Yo1) + (D * Yo2) + (G * Yo3));
        transform[3] = K * ((B * Yo1) + (E * Yo2) + (H * Yo3));
        transform[5] = K * ((C * Yo1) + (F * Yo2) + (I * Yo3));
        // The six-element constructor includes the translation terms. The four-element form would
        // silently drop them.
        AffineTransform myAT = new AffineTransform (transform);

        return myAT;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Applies the parameters from a file that have been previously written.
 *  @param  file    The file to read.
 */
    private boolean _readXftg (File file) {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Refuse DOCTYPE declarations so external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(file);
            XPath xpath = XPathFactory.newInstance().newXPath();

            Node root = (Node)xpath.evaluate("//FineTuningParameters", doc, XPathConstants.NODE);

            // Expressions starting with "//" search the whole document, so the root context node
            // does not restrict them. A file with several Plate or corner elements yields the
            // first match in document order.
            String plateName = (String) xpath.evaluate("//Plate/@name", root, XPathConstants.STRING);
             // Before going on, make sure this is a file created for the current plate type
            PlateTypeConfigInfo plateInfo = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
            // A plate name mismatch only asks the user. Answering Yes applies the corners from the
            // other plate type anyway.
            if (!(plateName.equals (plateInfo.getPlateName()))) {
             // Aye, captain. This is a different plate type. You have been warned.
                int n = JOptionPane.showConfirmDialog(
                    m_MainFrame,
                    "The Fine Tuning Parameters you selected were created for a different"
                    + "\nplate type than is currently being used.\n\n"
            + "Current Plate Type: '"+plateInfo.getPlateName()+"'.\n"
            + "Saved Plate Type: '"+plateName+"'.\n\n"
                    + "Are you sure you want to use these Fine Tuning Parameters for this plate type?",
                    "Plate Type Mismatch",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                if( n != JOptionPane.YES_OPTION ) {
                    return true;
                }
            }

            // A missing or non-numeric attribute evaluates to NaN. Any one of the six values being
            // NaN rejects the whole file before any well is moved.
            double value = ((Number) xpath.evaluate("//UpperLeft/@x", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Xi1 = value;
            
            value = ((Number) xpath.evaluate("//UpperLeft/@y", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Yi1 = value;
            Point2D.Double nPt1 = new Point2D.Double(Xi1, Yi1);
            
            value = ((Number) xpath.evaluate("//UpperRight/@x", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Xi2 = value;
            
            value = ((Number) xpath.evaluate("//UpperRight/@y", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Yi2 = value;
            Point2D.Double nPt2 = new Point2D.Double(Xi2, Yi2);
            
            value = ((Number) xpath.evaluate("//LowerLeft/@x", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Xi3 = value;
            
            value = ((Number) xpath.evaluate("//LowerLeft/@y", root, XPathConstants.NUMBER)).doubleValue();
            if (Double.isNaN (value)) {
                return false;
            }
            double Yi3 = value;
            Point2D.Double nPt3 = new Point2D.Double(Xi3, Yi3);

            Point2D.Double panelULpt = new Point2D.Double ();
            Point2D.Double panelURpt = new Point2D.Double ();
            Point2D.Double panelLLpt = new Point2D.Double ();

            // The file holds target corners only. The sources are the current corner wells, so
            // loading the same file twice has no further effect once the grid already matches.
            if (_getCornerPositions (panelULpt, panelURpt, panelLLpt)) {
                _applyTransform (panelULpt, panelURpt, panelLLpt, nPt1, nPt2, nPt3);
                m_HasChanged = true;
                _updateUnderlyingProtocol ();
             } else {
                return false;
             }
        } catch (Exception e) {
            // Any parse, I/O or cast failure is reported to the caller as false, with no partial
            // changes, because wells are moved only after all six values have been read.
            return false;
        }
        return true;
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Writes the corner descriptors into the fine tuning file.
 *  @param  file    The file to write.
 */
    private void _writeXftg (File file) {

        // The saved values are the raw nominal centers of the corner wells, without the
        // well-diagonal offset that _getCornerPositions adds for coincident corners.
        WellInfo[] wellCorners = _getCorners();
        WellInfo wellInfoUpperLeft  = wellCorners[0];
        WellInfo wellInfoUpperRight = wellCorners[1];
        WellInfo wellInfoLowerLeft  = wellCorners[2];
    // Only write when all three corner wells are known
        if( (wellInfoUpperLeft != null) && (wellInfoUpperRight != null) && (wellInfoLowerLeft != null) ) {
         // Get the geometry of the current plate
            PlateTypeConfigInfo plateInfo = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
            
            XmlWriter root = new XmlWriter();
            root.element("FineTuningParameters").attribute("version", "1.0")
                .element("Plate").attribute("name", plateInfo.getPlateName()).end()
                .element("UpperLeft").attribute("x", Double.toString (wellInfoUpperLeft.getNominalCenterPositionX_um()))
                                    .attribute("y", Double.toString (wellInfoUpperLeft.getNominalCenterPositionY_um())).end()
                .element("UpperRight").attribute("x", Double.toString (wellInfoUpperRight.getNominalCenterPositionX_um()))
                                     .attribute("y", Double.toString (wellInfoUpperRight.getNominalCenterPositionY_um())).end()
                .element("LowerLeft").attribute("x", Double.toString (wellInfoLowerLeft.getNominalCenterPositionX_um()))
                                    .attribute("y", Double.toString (wellInfoLowerLeft.getNominalCenterPositionY_um())).end()
                .end();

            root.write(file);
			// A zero length is also reported when the file was never created. Other write failures
			// are not detected here.
			if (file.length() == 0)	{
				Debug.warn( this, "Failed to write fine tuning parameters file.");
			}
        } else {
        	Debug.warn( this, "Failed to find corner wells.");
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Appends the fine tuning file extension to the file name if the chooser's filter does not accept it.
 *  @param  file    The file selected in the chooser.
 *  @param  fileChooser The chooser the file was selected in.
 */
    private File _appendExtension(File file, JFileChooser fileChooser) {
        String nameText;
        // A null result makes the caller warn and skip writing.
        if ((file == null) || (fileChooser == null)) {
            return null;
        }
        nameText = file.getPath();

        FileFilter xftgFilter = fileChooser.getFileFilter();

        // The filter accepts directories and any name ending in ".xftg" in any letter case. So
        // "plate.XFTG" is kept as it is, while "plate" becomes "plate.xftg".
        if( !xftgFilter.accept(file) ) {
            nameText = nameText + XFTG;
        }
        return new File(nameText);
    }
//----------------------------------------------------------------------------------------------------
/**
 *  Returns the chooser used to select a file to save the fine tuning parameters to.
 *  @return The |_javax.swing.JFileChooser_| that allows the selection of a save file name.
 */
    private JFileChooser _getSaveAsChooser() {
        // The chooser is created once and reused, so it remembers the last directory between
        // saves. It starts in the application acquisition protocol directory.
        if (m_saveAsChooser == null) {
          // If there is a saved protocol directory setting, use it
            String rootDir = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
            FileFilter xftgFileFilter = new FineTuningFileChooserFilter();
            m_saveAsChooser = new BugFixFileChooser();
        // Set the saved directory as the default directory for the file chooser.
            m_saveAsChooser.setCurrentDirectory(new File (rootDir));
            m_saveAsChooser.setFileFilter(xftgFileFilter);
        }
        return m_saveAsChooser;
    }
//----------------------------------------------------------------------------------------------------
/**
 * @return Get a FileChooser for loading fine tuning files. The default Directory is set the same as
 *    the application protocol directory. The default file filter is to ".xftg" files.
 */
    private JFileChooser _getLoadChooser() {
        // This is created lazily and kept separate from the save chooser, so each one remembers
        // its own last directory.
        if( m_loadChooser == null ) {
      // If there is a saved protocol directory setting, use it
            String rootDir = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
            FileFilter xftgFileFilter = new FineTuningFileChooserFilter();
            m_loadChooser = new BugFixFileChooser();
            m_loadChooser.setCurrentDirectory(new File (rootDir));
            m_loadChooser.setFileFilter(xftgFileFilter);
        }
        return m_loadChooser;
    }
//----------------------------------------------------------------------------------------------------
/** 
 * FineTuningFileChooserFilter restricts the save/load JFileChooser to *.xftg files.
 */
    private class FineTuningFileChooserFilter extends FileFilter {
        /** Accept *.xftg files and directories.*/
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            // The name is lower-cased first so that the extension match ignores letter case.
            String extension  = f.getName().toLowerCase();
            if (extension.endsWith(XFTG)) {
                    return true;
            }
            return false;
        }
        /** Returns the description of the files this filter accepts. */
        public String getDescription() {
            return "Fine Tuning Parameters (*.xftg)";
        }
    }
//----------------------------------------------------------------------------------------------------
/** 
 *  The panel with the Save, Load and Reset buttons on the left, and explanatory text on the right.
 */
    private class OptionsPanel extends JPanel {

        // Constants
        private static final long serialVersionUID = 1L;

        public OptionsPanel (ActionListener listener){
            JTextPane              infoPane      = null;
            JButton                loadButton    = null;
            JButton                saveButton    = null;
            JButton                resetButton   = null;
            setLayout (new GridBagLayout());
            GridBagConstraints constr = new GridBagConstraints ();
            constr.insets = new Insets (8, 5, 8, 5);
            infoPane = new JTextPane ();
            infoPane.setEditable (false);
            infoPane.setContentType ("text/html");
            infoPane.setPreferredSize (new Dimension (200, 100));
            infoPane.setText ("<I>Save</I> saves the current Fine Tuning parameters to a file."
                         + "<BR><BR><I>Load</I> applies a previously saved file of Fine Tuning Parameters to the current plate."
                         + "You can only load parameters if they were saved for the same plate type."
                             + "<BR><BR><I>Reset</I> will return the well grid to its default layout.");
            constr.gridx = 1;
            constr.gridy = 0;
            // The text pane spans the five rows used by the buttons and fillers in column 0.
            constr.gridheight = 5;
            constr.weighty = 0.2;
            constr.fill = GridBagConstraints.BOTH;
            add (infoPane, constr);
            constr.gridx = 0;
            constr.gridy = 0;
            constr.gridheight = 1;
            constr.fill = GridBagConstraints.NONE;
            saveButton = new JButton ("Save");
            saveButton.setActionCommand ("SaveFineTuning");
            saveButton.addActionListener (listener);
            add (saveButton, constr);
            constr.gridx = 0;
            constr.gridy = 1;
            loadButton= new JButton ("Load");
            loadButton.setActionCommand ("LoadFineTuning");
            loadButton.addActionListener (listener);
            add (loadButton, constr);
            constr.gridx = 0;
            constr.gridy = 2;
            add (new Box.Filler (new Dimension (50, 10), new Dimension (50, 10),
                                 new Dimension (200, 200)), constr);
            constr.gridx = 0;
            constr.gridy = 3;
            resetButton = new JButton ("Reset");
            resetButton.setActionCommand ("ResetFineTuning");
            resetButton.addActionListener (listener);
            add (resetButton, constr);
            constr.gridx = 0;
            constr.gridy = 4;
            // The lower filler takes most of the extra vertical space, which keeps the buttons
            // grouped at the top.
            constr.weighty = 0.8;
            add (new Box.Filler (new Dimension (100, 10), new Dimension (100, 10),
                                 new Dimension (200, 200)), constr);
        }
    }
//----------------------------------------------------------------------------------------------------
/** 
 *  The panel with the SkewPanels driver on the left, and explanatory text on the right.
 */
    private class SkewPanel extends JPanel {

        // Constants
        private static final long serialVersionUID = 1L;

        public SkewPanel (ActionListener listener){
            JTextPane              infoPane     = null;
            JLabel                 label        = null;
            JButton                useButton     = null;
            JButton                zoomButton = null;
            setLayout (new GridBagLayout());
            GridBagConstraints constr = new GridBagConstraints ();
            constr.insets = new Insets (8, 5, 8, 5);
            infoPane = new JTextPane ();
            infoPane.setEditable (false);
            infoPane.setContentType ("text/html");
            infoPane.setPreferredSize (new Dimension (200, 100));
            infoPane.setText ("<H3>Step 3: Lower Left Corner</H3>Select a step size and use the arrow"
                         + " buttons to align the <I>lower left corner</I> of the grid of wells with imaged features,"
                         +  " or Use Current Position to align the well center with the center of the current image."
                         + " The center of the upper left well set in Step 1 and the center of the upper"
                         + " right well selected in Step 2 will remain fixed.");
            constr.gridx = 3;
            constr.gridy = 0;
            constr.gridheight = 5;
            constr.fill = GridBagConstraints.BOTH;
            add (infoPane, constr);
            constr.gridx = 0;
            constr.gridy = 0;
            constr.gridheight = 1;
            constr.fill = GridBagConstraints.NONE;
            label = new JLabel ("Step Size:");
            add (label, constr);
            // The spinner value is read as a percentage of the camera field of view. _getPxPy
            // multiplies it by 0.01 and by the panel width or height.
            BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel (5.0, 0.01, 100.0, 1.0);
            // This field is assigned here, while the enclosing constructor is still running.
            // _doSkew depends on this panel having been built before any arrow command arrives.
            m_skewStepSize = new BoxerNumberSpinner (model);
            constr.gridx = 1;
            constr.gridy = 0;
            add (m_skewStepSize, constr);
            constr.gridx = 2;
            constr.gridy = 0;
            label = new JLabel ("% fov");
            add (label);
            constr.gridx = 0;
            constr.gridy = 1;
            constr.gridwidth = 3;
            // The prefix given here becomes the start of every arrow command, for example
            // "SkewUp". actionPerformed dispatches on it, so it must match SKEW_STRING exactly.
            DriverPanel driver = new DriverPanel (listener, SKEW_STRING);
            add (driver, constr);
            zoomButton = new JButton ("Zoom to Lower Left");
            // The digit after "Zoom" and "Use" selects the lower-left corner (index 2). This must
            // agree with the order of the array returned by _getCorners.
            zoomButton.setActionCommand ("Zoom2");
            zoomButton.addActionListener (listener);
            constr.gridwidth = 3;
            constr.gridx = 0;
            constr.gridy = 2;
            add (zoomButton, constr);
            useButton = new JButton ("Use Current Position");
            useButton.setActionCommand ("Use2");
            useButton.addActionListener (listener);
            constr.gridx = 0;
            constr.gridy = 3;
            add (useButton, constr);
            constr.gridx = 0;
            constr.gridy = 4;
            constr.gridwidth = 3;
          // Filler that takes up the remaining vertical space
            constr.weighty=1.0;
            add (new Box.Filler (new Dimension (100, 10), new Dimension (100, 40),
                                 new Dimension (500, 500)), constr);
        }
    }
//----------------------------------------------------------------------------------------------------
/** 
 *  The panel with the TranslationPanel's driver on the left, and explanatory text on the right.
 */
    private class TranslationPanel extends JPanel {

        // Constants
        private static final long serialVersionUID = 1L;

        public TranslationPanel (ActionListener listener){
            JTextPane              infoPane     = null;
            JLabel                 label        = null;
            JButton                useButton     = null;
            JButton                zoomButton = null;
            setLayout (new GridBagLayout());
            GridBagConstraints constr = new GridBagConstraints ();
            constr.insets = new Insets (8, 5, 8, 5);
            infoPane = new JTextPane ();
            infoPane.setContentType ("text/html");
            infoPane.setPreferredSize (new Dimension (200, 100));
            infoPane.setText ("<H3>Step 1: Upper Left Corner</H3>Select a step size and use the arrow"
                         + " buttons to align the <I>upper left corner</I> of the grid of wells with imaged features,"
                         +  " or Use Current Position to align the well center with the center of the current image. ");
            constr.gridx = 3;
            constr.gridy = 0;
            constr.gridheight = 5;
            constr.fill = GridBagConstraints.BOTH;
            add (infoPane, constr);
            constr.gridx = 0;
            constr.gridy = 0;
            constr.gridheight = 1;
            constr.fill = GridBagConstraints.NONE;
            label = new JLabel ("Step Size:");
            add (label, constr);
            BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel (5.0, 0.01, 100.0,   1.0);
            // This step size is assigned while the enclosing constructor runs, and _doTranslate
            // reads it for every translate arrow click.
            m_translateStepSize = new BoxerNumberSpinner (model);
            constr.gridx = 1;
            constr.gridy = 0;
            add (m_translateStepSize, constr);
            constr.gridx = 2;
            constr.gridy = 0;
            label = new JLabel ("% fov");
            add (label);
            DriverPanel driver = new DriverPanel (listener, TRANSLATE_STRING);
            constr.gridx = 0;
            constr.gridy = 1;
            constr.gridwidth = 3;
            add (driver, constr);
            zoomButton = new JButton ("Zoom to Upper Left");
            // Index 0 selects the upper-left corner for both zoom and "Use Current Position".
            zoomButton.setActionCommand ("Zoom0");
            zoomButton.addActionListener (listener);
            constr.gridx = 0;
            constr.gridy = 2;
            add (zoomButton, constr);
            useButton = new JButton ("Use Current Position");
            useButton.setActionCommand ("Use0");
            useButton.addActionListener (listener);
            constr.gridx = 0;
            constr.gridy = 3;
            add (useButton, constr);
            constr.gridx = 0;
            constr.gridy = 4;
            constr.weighty=1.0;
            add (new Box.Filler (new Dimension (100, 10), new Dimension (100, 40),
                                 new Dimension (500, 500)), constr);
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  The panel with the RotationPanel's driver on the left, and explanatory text on the right.
 */
    private class RotationPanel extends JPanel {

        // Constants
        private static final long serialVersionUID = 1L;

        public RotationPanel (ActionListener listener){
            JTextPane              infoPane     = null;
            JLabel                 label        = null;
            JButton                useButton     = null;
            JButton                zoomButton = null;
            setLayout (new GridBagLayout());
            GridBagConstraints constr = new GridBagConstraints ();
            constr.insets = new Insets (8, 5, 8, 5);
            infoPane = new JTextPane ();
            infoPane.setEditable (false);
            infoPane.setContentType ("text/html");
            infoPane.setPreferredSize (new Dimension (200, 100));
            infoPane.setText ("<H3>Step 2: Upper Right Corner</H3>Select a step size and use the arrow"
                         + " buttons to align the <I>upper right corner</I> of the grid of wells with imaged features,"
                         +  " or Use Current Position to align the well center with the center of the current image."
                         + " The center of the upper left well set in Step 1 will remain fixed.");
            constr.fill = GridBagConstraints.BOTH;
            constr.gridx = 3;
            constr.gridy = 0;
            constr.gridheight = 5;
            add (infoPane, constr);
            constr.fill = GridBagConstraints.NONE;
            constr.gridx = 0;
            constr.gridy = 0;
            constr.gridheight = 1;
            label = new JLabel ("Step Size:");
            add (label, constr);
            BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel (5.0, 0.01, 100.0, 1.0);
            // This step size is assigned while the enclosing constructor runs, and _doRotate reads
            // it for every rotate arrow click.
            m_rotateStepSize = new BoxerNumberSpinner (model);
            constr.gridx = 1;
            constr.gridy = 0;
            add (m_rotateStepSize, constr);
            constr.gridx = 2;
            constr.gridy = 0;
            label = new JLabel ("% fov");
            add (label);
            DriverPanel driver = new DriverPanel (listener, ROTATE_STRING);
            constr.gridwidth = 3;
            constr.gridx = 0;
            constr.gridy = 1;
            add (driver, constr);
            zoomButton = new JButton ("Zoom To Upper Right");
            // Index 1 selects the upper-right corner. actionPerformed rejects moves on it when the
            // plate has one column.
            zoomButton.setActionCommand ("Zoom1");
            zoomButton.addActionListener (listener);
            constr.gridx = 0;
            constr.gridy = 2;
            add (zoomButton, constr);
            useButton = new JButton ("Use Current Position");
            useButton.setActionCommand ("Use1");
            useButton.addActionListener (listener);
            constr.gridx = 0;
            constr.gridy = 3;
            add (useButton, constr);
            constr.gridx = 0;
            constr.gridy = 4;
            constr.weighty=1.0;
            add (new Box.Filler (new Dimension (100, 10), new Dimension (100, 40),
                                 new Dimension (500, 500)), constr);
        }
    }
//----------------------------------------------------------------------------------------------------
/**
 *  The panel with arrow buttons that issue directional adjustment commands.
 */
    private class DriverPanel extends JPanel {

        // Constants
        private static final long serialVersionUID = 1L;

        // Attributes
        private JButton            m_upButton    = null;
        private JButton            m_downButton  = null;
        private JButton            m_leftButton  = null;
        private JButton            m_rightButton = null;
    //----------------------------------------------------------------------------------------------------
    /**
     *  This panel contains four buttons accompanied by arrow icons. They are labled up, down, left and
     *  right. The commands issued by the buttons are identified by the passed in string.
     *  @param listener The listener that receives the buttons' action events.
     *  @param command An identifying prefix for the events issued by the buttons.
     */
        public DriverPanel (ActionListener listener, String command) {
            // Panels built through this constructor always get all four arrows.
            this (listener, command, false);
        }
    //----------------------------------------------------------------------------------------------------
        public DriverPanel (ActionListener listener, String command, boolean oneDirection) {
            ImageIcon upArrow = null;
            ImageIcon downArrow = null;
            ImageIcon leftArrow = null;
            ImageIcon rightArrow = null;
            setLayout (new GridBagLayout());
         // Load up the arrows
            upArrow    = SimpleImageIcon.loadImageIcon ("/images/play_up.png");
            downArrow  = SimpleImageIcon.loadImageIcon ("/images/play_down.png");
            leftArrow  = SimpleImageIcon.loadImageIcon ("/images/play_left.png");
            rightArrow = SimpleImageIcon.loadImageIcon ("/images/play_right.png");
        // Create a button to hold each arrow
            m_upButton    = new JButton (upArrow);
            m_downButton  = new JButton (downArrow);
            m_leftButton  = new JButton (leftArrow);
            m_rightButton = new JButton (rightArrow);
            // Each command is the prefix followed by the direction word. _getPxPy finds the
            // direction with contains(), and actionPerformed finds the prefix with startsWith().
            m_upButton.setActionCommand (command + "Up");
            m_downButton.setActionCommand (command + "Down");
            m_leftButton.setActionCommand (command + "Left");
            m_rightButton.setActionCommand (command + "Right");
            m_upButton.addActionListener (listener);
            m_downButton.addActionListener (listener);
            m_leftButton.addActionListener (listener);
            m_rightButton.addActionListener (listener);
            GridBagConstraints constr = new GridBagConstraints ();
            // The default layout places the four buttons in a cross. With oneDirection, only up
            // and down are added, and left and right are created and wired but never shown.
            if (!oneDirection) {
             // Up Button
                constr.gridheight = 2;
                constr.gridx = 2;
                constr.gridy = 0;
                constr.gridwidth=2;
                add (m_upButton, constr);
             // Left Button
                constr.gridx = 0;
                constr.gridy = 2;
                constr.gridwidth=3;
                add (m_leftButton, constr);
             // Right Button
                constr.gridx = 3;
                constr.gridy = 2;
                constr.gridwidth=3;
                add (m_rightButton, constr);
             // Down Button
                constr.gridx = 2;
                constr.gridy = 4;
                constr.gridwidth=2;
                add (m_downButton, constr);
            } else {
             // Up Button
                constr.gridx = 0;
                constr.gridy = 0;
                add (m_upButton, constr);
             // Down Button
                constr.gridx = 0;
                constr.gridy = 1;
                add (m_downButton, constr);
            }
        }
    }
}
