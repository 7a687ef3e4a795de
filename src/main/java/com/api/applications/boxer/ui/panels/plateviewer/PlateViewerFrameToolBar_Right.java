/*
 * Builds the right-hand plate viewer toolbar: a plate directional control, Z position and Z step
 * spinners with their labels, and a button that copies the camera's current Z into the current
 * protocol's software autofocus initial focus. The constructor builds the components and then
 * registers with EventNotifier for lock state, current protocol, UI mode and objective lens
 * events. setScannerBusy and setScannerAvailable switch the controls off and on and keep
 * m_ScannerBusy current. _setLockState sets the save button from that flag and the main frame's
 * access state. The role from setRolePermissions is stored so setScannerAvailable can apply it
 * again later.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthUIModeEvent;
import com.api.applications.boxer.events.OthUIModeListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.PlateDirectionalControl;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.applications.boxer.ui.components.userdefined.ZSpinner;
import com.api.applications.boxer.ui.components.userdefined.ZStepSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import com.api.applications.boxer.IncellConstants;

/**
 * Right side toolbar within Plate Viewer Frame
 *
 */
class PlateViewerFrameToolBar_Right extends JToolBar implements CrtProtocolListener, PclLockStateListener,
        OthUIModeListener, PclObjectiveLensListener {

    /**
     * Loaded once in the constructor and handed to the save button when the toolbar is built.
     */
    private final ImageIcon m_SaveProtocolIcon; // Button icon
    private PlatesAndSlidesComboBox m_PlatesAndSlides = null;

    private ActionButton m_SaveProtocolButton;
    private ZSpinner m_ZSpinner;
    private ZStepSpinner m_ZStepSpinner;
    private JLabel m_ZLabel;
    private JLabel m_ZStepLabel;
    private PlateDirectionalControl m_PlateDirectionalControl;

    /**
     * Holds "Default" until setRolePermissions runs. It is compared by exact string match, so any
     * unlisted role takes the non-Analyst path in setScannerAvailable.
     */
    private String m_Role = "Default";

    /**
     * Set by setScannerBusy and cleared by setScannerAvailable. _setLockState reads it, so lock or
     * protocol events that arrive during a scan leave the save button disabled.
     */
    private boolean m_ScannerBusy = false;

    /**
     * Supplies the access state and the current protocol type that decide whether the save button
     * is enabled.
     */
    private BoxerAppWindow m_MainFrame;

    public PlateViewerFrameToolBar_Right(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame; 

        // Load button icon
        m_SaveProtocolIcon = SimpleImageIcon.loadImageIcon("/images/save_to_protocol20.png");

        // Components are built before the listener registrations below, because _setLockState and
        // evtOthUiMode use the components without null checks.
        _buildToolBar();
        
        // Once registered, events may call the evt* handlers at any time.
        EventNotifier.addPclLockStateEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addOthUIModeEventListener(this);
        EventNotifier.addPclObjectiveLensEventListener(this);
    }

    private void _buildToolBar() {
        // Build the toolbar.
        this.setFloatable(false);
        this.setRollover(true);
        this.setBorder(GuiUtil.emptyBorder);

        // Directional control
        this.add(m_PlateDirectionalControl = new PlateDirectionalControl());

        // Fixed 15 px gap between the directional control and the Z label.
        this.add(Box.createHorizontalStrut(15));

        // Z Position
        m_ZLabel = new JLabel("Z:");
        m_ZLabel.setToolTipText("Current Z position in um");
        this.add(m_ZLabel);
        this.add(m_ZSpinner = new ZSpinner());

        this.add(Box.createHorizontalStrut(5));

        // Z Adjust Step
        m_ZStepLabel = new JLabel("Z Step:");
        // The tooltip describes the reset that evtPclObjectiveLens performs when the objective
        // lens changes.
        String helpString = "The distance to move in um when the Z position is adjusted. Resets to the depth-of-field whenever the objective lens is changed.";
        m_ZStepLabel.setToolTipText(helpString);
        this.add(m_ZStepLabel);
        this.add(m_ZStepSpinner = new ZStepSpinner());

        // Adjust spacings
        this.setMargin(new Insets(0, 2, 4, 2));
        // Each spinner is 2 px shorter than its default preferred height, for example 24 becomes
        // 22. The reduced Dimension is written back with setPreferredSize.
        Dimension newDim = m_ZSpinner.getPreferredSize();
        newDim.height -= 2;
        m_ZSpinner.setPreferredSize(newDim);
        newDim = m_ZStepSpinner.getPreferredSize();
        newDim.height -= 2;
        m_ZStepSpinner.setPreferredSize(newDim);

        this.add(Box.createHorizontalStrut(2));
        // Save Z0 button
        m_SaveProtocolButton = new IUIActionButton(m_SaveProtocolIcon);
        m_SaveProtocolButton.setToolTipText("<HTML>Save the current Z position to the protocol <I>Z<sub>0</sub></I>.</HTML>");
        m_SaveProtocolButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the Z position from the shared scanner's camera at the moment of the
                // click.
                ICScanner scanner = ICScanner.getSharedInstance();
                double cameraPositionZ_cc = scanner.getCamera().getCameraPositionZ_cc();
                AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                // If no protocol is current, the click changes nothing.
                if (protocol != null) {
                    protocol.getSoftwareAutofocus().setInitFocus_cc(cameraPositionZ_cc);
                }
            }
        });
        this.add(m_SaveProtocolButton);

        // Trailing spacer after the save button.
        this.addSpacer(50);
    }

    /**
     * Methods assigning Role Based Permissions.
     *
     * @param sessionIdentifer
     * @param userRole
     */
    public void setRolePermissions(String sessionIdentifer, String userRole) {
        m_Role = userRole;
        // Administrator changes nothing. Analyst disables the plate combo and the save button.
        // Developer, Service and any other role leave the controls as they are. Nothing is
        // re-enabled here.
        if (!m_Role.equals("Administrator")) {
            // switch on user role
            if (m_Role.equals("Analyst")) {
                if (m_PlatesAndSlides != null) {
                    m_PlatesAndSlides.setEnabled(false);
                }
                if (m_SaveProtocolButton != null) {
                    m_SaveProtocolButton.setEnabled(false);
                }
            } else if (m_Role.equals("Developer") || m_Role.equals("Service")) {
                // no-op
            }
        }
    }
    
    public void updatePlateComboBox() {
        if (m_PlatesAndSlides != null) {
            m_PlatesAndSlides.updatePlateComboBox();
        } 
    }

    /**
     * Disables every control, locks the directional control, and then sets the busy flag that
     * _setLockState checks.
     */
    public void setScannerBusy() {
        if (m_PlatesAndSlides != null) {
            m_PlatesAndSlides.setEnabled(false);
        }
        if (m_SaveProtocolButton != null) {
            m_SaveProtocolButton.setEnabled(false);
        }
        if (m_ZStepSpinner != null) {
            m_ZStepSpinner.setEnabled(false);
        }
        if (m_ZSpinner != null) {
            m_ZSpinner.setEnabled(false);
        }
        if (m_ZLabel != null) {
            m_ZLabel.setEnabled(false);
        }
        if (m_ZStepLabel != null) {
            m_ZStepLabel.setEnabled(false);
        }
        if (m_PlateDirectionalControl != null) {
            m_PlateDirectionalControl.lockUI();
        }
        m_ScannerBusy = true;
    }

    public void setScannerAvailable() {
        // The flag is cleared first so that the _setLockState call at the end sees the scanner as
        // free.
        m_ScannerBusy = false;
        // While robotics is active, the method returns here and the controls stay as
        // setScannerBusy left them, even though the flag now reads available.
        if (RoboticsServerSocketManager.isActive()) {
            return;
        }
        // Precedence is Analyst role first, then a protocol locked by an administrator. Only when
        // neither applies are the combo and the save button enabled.
        if (m_Role.equals("Analyst")) {
            if (m_PlatesAndSlides != null) {
                m_PlatesAndSlides.setEnabled(false);
            }
            if (m_SaveProtocolButton != null) {
                m_SaveProtocolButton.setEnabled(false);
            }            
        } else if ( m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) {
            if (m_PlatesAndSlides != null) {
                    m_PlatesAndSlides.setEnabled(false);
                }
                if (m_SaveProtocolButton != null) {
                    m_SaveProtocolButton.setEnabled(false);
                }            
        } else {
            if (m_PlatesAndSlides != null) {
                m_PlatesAndSlides.setEnabled(true);
            }
            if (m_SaveProtocolButton != null) {
                m_SaveProtocolButton.setEnabled(true);
            }            
        }
        // The Z controls, the labels and the directional control are re-enabled whatever the role
        // or protocol type.
        if (m_ZStepSpinner != null) {
            m_ZStepSpinner.setEnabled(true);
        }
        if (m_ZSpinner != null) {
            m_ZSpinner.setEnabled(true);
        }
        if (m_ZLabel != null) {
            m_ZLabel.setEnabled(true);
        }
        if (m_ZStepLabel != null) {
            m_ZStepLabel.setEnabled(true);
        }
        if (m_PlateDirectionalControl != null) {
            m_PlateDirectionalControl.unlockUI();
        }
        
        // Sets the save button from the access state and the busy flag, replacing the enabled
        // value chosen above.
        _setLockState();
    }

    @Override
    public void setVisible(boolean visible) {
        if (m_PlatesAndSlides != null) {
            m_PlatesAndSlides.setVisible(visible);
        }
        if (m_SaveProtocolButton != null) {
            m_SaveProtocolButton.setVisible(visible);
        }
        if (m_ZStepSpinner != null) {
            m_ZStepSpinner.setVisible(visible);
        }
        if (m_ZSpinner != null) {
            m_ZSpinner.setVisible(visible);
        }
        if (m_ZLabel != null) {
            m_ZLabel.setVisible(visible);
        }
        if (m_ZStepLabel != null) {
            m_ZStepLabel.setVisible(visible);
        }
        if (m_PlateDirectionalControl != null) {
            m_PlateDirectionalControl.setVisible(visible);
        }
    }

    /**
     * Add spacing between widgets using a blank label.
     *
     * @param xSizePixels
     */
    public void addSpacer(int xSizePixels) {
        // The width of the spacer comes from its blank text.
        JLabel spacer = new JLabel("              ");
        Dimension toolsDim = new Dimension(xSizePixels, UIUtility.getDefaultWidgetHeight());
        this.add(spacer);
    }

    /**
     * When a new objective lens gets selected not only set the ZStepSpinner maximum but
     * also "reset" the ZStepSpinner depending on the objectives depth-of-field.
     */
    @Override
    public void evtPclObjectiveLens(PclObjectiveLensEvent evtObj) {

        // Returns early if the step spinner has not been built yet.
        if (m_ZStepSpinner == null) {
            return;
        }
        ICLen objectiveLens = evtObj.getObjectiveLensInfo().getICLen();
        // An event without a lens object leaves the spinner as it is.
        if (objectiveLens != null) {
            // The step maximum is half the working distance, for example 2000 um gives 1000 um.
            double maxZStepSize = objectiveLens.getWorkingDistance_um() / 2.0;
            m_ZStepSpinner.setMaximum(maxZStepSize);

            // Depth-of-field rounded down to a multiple of 0.5 um
            double truncDOF = (int) (2.0 * objectiveLens.getDepthOfField_um(0, 0));
            truncDOF *= 0.50;
            m_ZStepSpinner.setValue(truncDOF);

        }
    }

    @Override
    public void evtCrtProtocol(CrtProtocolEvent evtObj) {
        // A change of current protocol can change the access state, so the save button is
        // re-evaluated.
        _setLockState();
    }

    @Override
    public void evtPclLockState(PclLockStateEvent evtObj) {
        // Lock changes on protocols other than the current one do not affect this toolbar.
        if (!evtObj.isFromCurrentProtocol()) {
            return;
        }

        _setLockState();
    }

    @Override
    public void evtOthUiMode(OthUIModeEvent evtObj) {
        // Point-list setup disables the Z controls, the directional control and the save button.
        // Any other mode enables all of them without checking m_ScannerBusy or the access state.
        boolean enabled = true;
        if (evtObj.getUIMode() == UIMode.POINTLIST_SETUP_ON) {
            enabled = false;
        }
        m_ZSpinner.setEnabled(enabled);
        m_ZStepSpinner.setEnabled(enabled);
        m_ZLabel.setEnabled(enabled);
        m_ZStepLabel.setEnabled(enabled);
        m_PlateDirectionalControl.setEnabled(enabled);
        m_SaveProtocolButton.setEnabled(enabled);
    }

    /**
     * Called from setScannerAvailable and from the protocol and lock-state handlers, so it needs
     * m_SaveProtocolButton to exist.
     */
    private void _setLockState() {

        // The save button is enabled only when the access state is unrestricted and the scanner
        // is not busy.
        AccessState currentAccessState = m_MainFrame.getAccessState();
        m_SaveProtocolButton.setEnabled(currentAccessState.isUnrestricted() && !m_ScannerBusy);
    }

}
