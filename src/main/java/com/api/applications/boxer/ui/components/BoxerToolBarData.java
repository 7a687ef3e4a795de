/*
 * Builds the main window's toolbar controls and keeps their enabled state in step with the
 * scanner. The controls are the protocol file buttons, four display-mode toggles, the Scan,
 * Acquire, Preview, Continuous and Stop buttons, the lamp button, the liquid-handling and
 * environmental-control pop-ups, and the Z-focus controls. initInstance creates the single
 * instance and getInstance returns it. The constructor takes the scanner hardware objects, builds
 * every control, wires the listeners, then registers with EventNotifier. Enable state is
 * recomputed by setScannerBusy, setScannerAvailable and displayModeChanged from the frame's
 * display mode, the role given to setRolePermissions, and whether continuous acquisition is
 * running. The m_NotifyOtherGuy flag lets the Z field show values written by code without the
 * field's listener moving the stage.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CountDownTimerEvent;
import com.api.applications.boxer.events.CountDownTimerListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipRoundedStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipTimingUtil;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.EjectButton;
import com.api.applications.boxer.ui.components.userdefined.LaserAutoFocusButton;
import com.api.applications.boxer.ui.components.userdefined.SoftwareAutoFocusButton;
import com.api.applications.boxer.ui.components.userdefined.SplitToolbarButton;
import com.api.applications.boxer.ui.components.userdefined.ZStepSpinner;
import com.api.applications.boxer.ui.dialogs.AcquisitionSessionDialog;
import com.api.applications.boxer.ui.dialogs.service.ContinuousAcquisitionDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.FullScreenOcularViewWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.lookandfeel.IUIToggleActionButton;
import com.api.applications.boxer.ui.panels.EnvironmentalControlPanel;
import com.api.applications.boxer.ui.panels.LiquidHandlingPanel;
import com.api.applications.boxer.ui.panels.PlateHeatingSelectionPanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLamp;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.ui.panels.CountDownTimer;
import com.api.ui.UIUtility;
import com.api.ui.components.FloatTextFieldControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.NumberFormatter;
import com.api.applications.boxer.IncellConstants;

/**
 * It registers for scanner status in the constructor before the toolbar is built, and for
 * current-protocol, lock-state and main-frame requests after the listeners are wired. The four evt
 * methods at the end of the class are the callbacks for those registrations.
 */
public class BoxerToolBarData implements IcsScannerStatusListener, CrtProtocolListener, PclLockStateListener,
        OthMainFrameRequestListener {

    /**
     * A drop-down button whose click either launches an external program or shows the inherited
     * drop-down menu holding the EnvironmentalControlPanel. Which one happens depends on the
     * configuration, the Alt key and the plate heating license.
     */
    public class EnvironmentControlDropDownButton extends DropDownButton {
        public EnvironmentControlDropDownButton(final ImageIcon icon) {
            super(icon);
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Holding Alt while clicking inverts the configured stand-alone choice, so the
            // expression below is an exclusive or. For example, configured true with Alt held
            // gives false and takes the menu path, while configured false with Alt held gives true
            // and launches the program.
            final boolean oldStandAlone = BaseApplication.getInstance().usesIncellECStandalone();
            final boolean defaultShortcut = (event.getModifiers() & ActionEvent.ALT_MASK) != 0;

            boolean treatAsStandAlone = oldStandAlone && !defaultShortcut || !oldStandAlone && defaultShortcut;
            // A valid plate heating license overrides both the setting and the Alt key, so
            // licensed systems always take the in-window menu path.
            if (ScanManager.getSharedInstance().isPlateHeatingLicenseFileValid()) {
                treatAsStandAlone = false;
            }

            if (treatAsStandAlone) {
                // Any Throwable from reading the config, building the path or starting the process
                // is caught below and reported in a warning dialog instead of leaving the click
                // handler.
                try {
                    final BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
                    final Path exePath = Paths.get(appConfig.getIncellECPath());
                    if (appConfig.isIncellECInstalled()) {
                        // The process starts with its working directory set to the executable's
                        // own folder. The returned process handle is not kept, so nothing here
                        // waits for it or tracks it.
                        final ProcessBuilder builder = new ProcessBuilder(exePath.toString());
                        builder.directory(exePath.getParent().toFile());
                        builder.start();
                    } else {
                        final String message = "Environmental Control is an optional feature.\n\n"
                                + "For information about adding this option to your IN Cell,\n"
                                + "contact your GE Healthcare representative.\n";
                        JOptionPane.showMessageDialog(null, message, "Environmental Control Not Installed",
                                JOptionPane.WARNING_MESSAGE);
                    }
                } catch (final Throwable exc) {
                    final String message = "The Environmental Control software encountered an error during startup:\n\n"
                            + exc.getMessage();
                    JOptionPane.showMessageDialog(null, message, "Environmental Control Problem",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else {
                // This branch is reached either when stand-alone is not wanted or when the license
                // forced it off. Only the second case has a valid license, so an unlicensed,
                // non-stand-alone click ends with this warning instead of the menu.
                if (!ScanManager.getSharedInstance().isPlateHeatingLicenseFileValid()) {
                    final String msg = "A license is needed for the Environmental Control option (type 1).";
                    JOptionPane.showMessageDialog(null, msg, "Environmental Control Not Licensed",
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    // dropDownMenu and dropDownLocation come from DropDownButton. The menu opens
                    // only if it is not already visible, at the location that _buildToolBar sets
                    // to (0, button height).
                    if (dropDownMenu != null) {
                        if (!dropDownMenu.isVisible()) {
                            dropDownMenu.show(this, (int) dropDownLocation.getX(), (int) dropDownLocation.getY());
                        }
                    }
                }
            }
        }
    }

    /**
     * Vertical offset in pixels added to the Scan button's screen y when runProtocolButtonIsPushed
     * places the acquisition session dialog.
     */
    private static final int Y_POSITION_OFFSET = 10;

    // ////////////////////////////////////////////////////
    // Class Variables and Initialized Constants
    // ////////////////////////////////////////////////////
    private static BoxerToolBarData s_ToolBarData = null;

    // ////////////////////////////////////////////////////
    // Instance Variables and Initialized Constants
    // ////////////////////////////////////////////////////
    protected String m_User = null;

    /**
     * Role string that gates many enable rules. "Analyst" is checked in many methods, the other
     * role names only in setRolePermissions. It stays "Default" until setRolePermissions runs, and
     * "Default" matches none of the named roles.
     */
    protected String m_Role = "Default";

    protected final BoxerAppWindow m_MainFrame;

    protected final BoxerActions m_BoxerActions;

    /**
     * Scan manager fetched lazily from BoxerAppWindow by the listeners that need it. It is null
     * until the first such use, so each user checks it first.
     */
    protected ScanManager m_ScanManager;

    /**
     * Scanner singleton from which the constructor takes the slide, camera and lamp.
     */
    protected final ICScanner m_ScannerModel;

    protected final ICSlide m_Slide;

    protected final ICCamera m_Camera;

    /**
     * Lamp model, set only when isBoxer() is true. The lamp button and the lamp-off balloon are
     * created under the same condition, and the acquisition event code checks this field for null
     * before showing the warning.
     */
    protected ICLamp m_ICLamp = null;

    protected AbstractButton m_NewButton;

    protected ActionButton m_OpenButton;

    protected ActionButton m_SaveButton;

    protected AbstractButton m_AssayDevelopmentModeButton;

    protected AbstractButton m_AcquisitionModeButton;

    protected AbstractButton m_DataReviewModeButton;

    protected AbstractButton m_AnalysisModeButton;

    protected ActionButton m_ServiceModeButton;

    protected AbstractButton m_AcquireButton;

    protected AbstractButton m_RunProtocolButton;

    protected AbstractButton m_PreviewScanButton;

    protected AbstractButton m_ContinuousAcquisitionButton;

    protected JButton m_WizardButton;

    protected JButton m_PanelViewButton;

    protected JButton m_MultiImagesViewButton;

    protected AbstractButton m_EnvironmentalControlButton;

    /**
     * Created only when the liquid handling hardware reports itself present; otherwise it stays
     * null, together with m_LiquidHandlingPanel and m_LiquidHandlingPopup.
     */
    protected DropDownButton m_LiquidHandlingButton = null;

    protected AbstractButton m_StopButton;

    /**
     * Created only when isBoxer() is true. Its current icon doubles as the on/off state that its
     * click handler reads.
     */
    protected ActionButton m_LampButton = null;

    /**
     * Balloon attached to the lamp button, shown for three seconds by showLampOffWarning. It is
     * null when the lamp button is not created.
     */
    protected BoxerBalloonTip m_LampOffWarning;

    protected ActionButton m_MicroscopeModeButton;

    protected AbstractButton m_EjectButton;

    protected SplitToolbarButton m_SoftFocusButton;

    protected SplitToolbarButton m_LaserAutoFocusButton = null;

    protected ActionButton m_StepUpButton;

    protected ActionButton m_StepDownButton;

    protected ActionButton m_SaveProtocolButton;

    /**
     * Editable Z position in micrometres. Its action listener moves the stage only while
     * m_NotifyOtherGuy is true, and evtIcsScannerStatus clears that flag when it only writes the
     * camera Z for display.
     */
    protected FloatTextFieldControl m_FocusPositionField;

    /**
     * Two-decimal float formatter; for example, 3.14159 formats as "3.14".
     */
    protected final NumberFormatter m_FocusPositionFormatter;

    /**
     * Guard read by the focus field listener and by _moveZ. It is false from construction until
     * the end of the constructor and while evtIcsScannerStatus writes the Z or lamp state, so the
     * field listener skips those writes.
     */
    protected boolean m_NotifyOtherGuy;

    /**
     * Created on the first Microscope click and reused after that. It is null before then, so
     * every user checks it.
     */
    protected FullScreenOcularViewWindow m_FullScreenOcularViewWindow;

    /**
     * Panel shown inside the environmental control drop-down menu. _buildToolBar always creates
     * it, which is why setScannerBusy and setScannerAvailable call it without a null check.
     */
    protected EnvironmentalControlPanel m_EnvironmentalControlPanel = null;

    protected LiquidHandlingPanel m_LiquidHandlingPanel = null;

    /**
     * Undecorated dialog owned by the main frame that hosts m_LiquidHandlingPanel. It hides when
     * it loses focus or when the main frame is activated.
     */
    protected JDialog m_LiquidHandlingPopup = null;

    protected ZStepSpinner m_ZStepSpinner;

    /**
     * Toggle whose selected state is passed to displayInitialFocusFinder. When continuous
     * acquisition starts, evtOthMainFrameRequest closes it with a programmatic click.
     */
    protected JToggleButton m_FocusFinderButton;

    // ////////////////////////////////////////////////////
    // Class Methods
    // ////////////////////////////////////////////////////
    public static BoxerToolBarData getInstance() {
        assert (s_ToolBarData != null);
        return s_ToolBarData;
    }

    /**
     * Each call builds a completely new toolbar and replaces the stored instance. The new instance
     * registers itself with EventNotifier in its constructor.
     */
    public static void initInstance(final BoxerAppWindow mainFrame) {
        s_ToolBarData = new BoxerToolBarData(mainFrame);
    }

    // ////////////////////////////////////////////////////
    // Constructors & Initializers
    // ////////////////////////////////////////////////////
    private BoxerToolBarData(final BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;

        m_BoxerActions = BoxerActions.getSharedInstance(m_MainFrame);
        m_ScannerModel = ICScanner.getSharedInstance();
        m_Slide = m_ScannerModel.getSlide();
        m_Camera = m_ScannerModel.getCamera();
        // Only isBoxer() systems get a lamp model, and every later lamp access depends on this
        // branch.
        if (BaseApplication.isBoxer()) {
            m_ICLamp = m_ScannerModel.getLamp();
        }
        EventNotifier.addIcsScannerStatusEventListener(this);
        // The pattern "######0.00" always prints at least one integer digit and exactly two
        // decimals. setValueClass makes the formatter parse into float values.
        m_FocusPositionFormatter = new NumberFormatter(new DecimalFormat("######0.00"));
        m_FocusPositionFormatter.setValueClass(Float.TYPE);

        _buildToolBar();

        _addListeners();

        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addPclLockStateEventListener(this);
        EventNotifier.addOthMainFrameRequestEventListener(this);

        // m_NotifyOtherGuy still has its default value of false here, so seeding the field with
        // the camera's Z cannot trigger a stage move through the field's listener.
        this.m_FocusPositionField.setValue((float) m_Camera.getCameraPositionZ_cc());
        this.m_NotifyOtherGuy = true;
    }

    public FullScreenOcularViewWindow getFullScreenOcularViewWindow() {
        return m_FullScreenOcularViewWindow;
    }

    // ////////////////////////////////////////////////////
    // Instance Methods
    // ////////////////////////////////////////////////////
    private void _buildToolBar() {
        m_NewButton = new IUIActionButton(BoxerToolData.s_NewIcon);
        m_NewButton.setToolTipText("Start a new protocol...");

        m_OpenButton = new IUIActionButton(BoxerToolData.s_OpenIcon);
        m_OpenButton.setToolTipText("Open an existing protocol...");

        m_SaveButton = new IUIActionButton(BoxerToolData.s_SaveIcon);
        m_SaveButton.setToolTipText("Save the current protocol...");

        // _makeModeButton builds the four mode toggles, and one ButtonGroup holds them, so
        // selecting one deselects the others. displayModeChanged keeps the selection matching the
        // frame's actual mode.
        m_AssayDevelopmentModeButton = _makeModeButton("Setup", BoxerToolData.s_AssayDevelopmentModeIcon,
                "Setup an acquisition protocol. Acquire images interactively.");
        m_AcquisitionModeButton = _makeModeButton("Scanning", BoxerToolData.s_AcquisitionModeIcon,
                "View the active scan.");
        m_DataReviewModeButton = _makeModeButton("Review", BoxerToolData.s_DataReviewModeIcon,
                "View images from a previous scan or from a scan in progress.");
        m_AnalysisModeButton = _makeModeButton("Results", BoxerToolData.s_AnalysisModeIcon,
                "View results from a review scan analysis.");
        final ButtonGroup modeBtnGroup = new ButtonGroup();
        modeBtnGroup.add(m_AssayDevelopmentModeButton);
        modeBtnGroup.add(m_AcquisitionModeButton);
        modeBtnGroup.add(m_DataReviewModeButton);
        modeBtnGroup.add(m_AnalysisModeButton);

        m_MicroscopeModeButton = new IUIActionButton(BoxerToolData.s_MicroscopeIcon);
        m_MicroscopeModeButton.setToolTipText("Microscope Mode... Full screen imaging...");

        m_ServiceModeButton = new IUIActionButton(BoxerToolData.s_DiagosticModeIcon);
        m_ServiceModeButton.setToolTipText("Service Mode...");

        // The run-type buttons start disabled. displayModeChanged, setScannerAvailable,
        // setRolePermissions or the continuous acquisition handler enable them later, depending on
        // mode, role and scanner state.
        m_RunProtocolButton = _makeRunButton("Scan", BoxerToolData.s_RunProtocolIcon, "Run Protocol...");
        m_RunProtocolButton.setEnabled(false);

        m_AcquireButton = _makeRunButton("Acquire", BoxerToolData.s_RunProtocolIcon, "Acquire a single image...");
        m_AcquireButton.setEnabled(false);

        m_PreviewScanButton = _makeRunButton("Preview", BoxerToolData.s_PreviewScanIcon, "Preview Scan...");
        m_PreviewScanButton.setEnabled(false);

        m_StopButton = _makeRunButton("Stop", BoxerToolData.s_StopIcon, "Stop Scan...");
        m_StopButton.setEnabled(false);

        m_ContinuousAcquisitionButton = _makeRunButton("Continuous", BoxerToolData.s_ContinuousAcquisitionIcon,
                "Start continuous acquisition using the current conditions... Press again to stop.");
        m_ContinuousAcquisitionButton.setEnabled(false);

        // The constructor text is cleared right after the icon is set, so these buttons show only
        // an icon plus a tooltip.
        m_WizardButton = new JButton("Scan Setup");
        m_WizardButton.setIcon(BoxerToolData.s_WizardIcon);
        m_WizardButton.setText(null);
        m_WizardButton.setToolTipText("Scan Setup Wizard...");

        m_PanelViewButton = new JButton("Preview...");
        m_PanelViewButton.setIcon(BoxerToolData.s_PanelViewIcon);
        m_PanelViewButton.setText(null);
        m_PanelViewButton.setToolTipText("Field Preview...");

        m_MultiImagesViewButton = new JButton("Fields View...");
        m_MultiImagesViewButton.setIcon(BoxerToolData.s_MultiImagesViewIcon);
        m_MultiImagesViewButton.setText(null);
        m_MultiImagesViewButton.setToolTipText("Fields View...");

        // The lamp button and its warning balloon exist only on isBoxer() systems, the same
        // condition that sets m_ICLamp.
        if (BaseApplication.isBoxer()) {
            m_LampButton = new IUIActionButton(BoxerToolData.s_LampOnIcon);
            m_LampButton.setToolTipText("Illuminator is on...");

            final BoxerBalloonTipRoundedStyle lampWarning = new BoxerBalloonTipRoundedStyle(10, 10, 3, new Color(254, 255,
                    221), Color.BLACK);
            m_LampOffWarning = new BoxerBalloonTip(m_LampButton, "<html><b>Illuminator Status</b></html>",
                    "The illuminator is off", lampWarning, BoxerBalloonTip.Orientation.BELOW_RIGHT,
                    BoxerBalloonTip.AttachLocation.SOUTH, 10, 15, true);
            m_LampOffWarning.setIcon(SimpleImageIcon.loadImageIcon("/images/lamp.png"));
            m_LampOffWarning.setIconTextGap(10);
        }

        // Shared size for the liquid handling drop-down: 50 pixels wide at the default button
        // height. Size, preferred, minimum and maximum are all set to it so the layout cannot
        // stretch the button.
        final Dimension buttonSize = new Dimension(50, UIUtility.getDefaultButtonHeight());

        if (ICScanner.getSharedInstance().getICLiquidHandling().hasLiquidHandling()) {
            // Create Liquid Handling button
            m_LiquidHandlingButton = new DropDownButton(BoxerToolData.s_WaterDropIcon);
            m_LiquidHandlingButton.setText(null);
            m_LiquidHandlingButton.setMargin(new Insets(0, 6, 0, 6));
            m_LiquidHandlingButton.setSize(buttonSize);
            m_LiquidHandlingButton.setPreferredSize(buttonSize);
            m_LiquidHandlingButton.setMinimumSize(buttonSize);
            m_LiquidHandlingButton.setMaximumSize(buttonSize);
            // The anchor is (0, button height), so the menu appears directly under the button's
            // left edge.
            m_LiquidHandlingButton.setDropDownLocation(new Point(0, Double.valueOf(buttonSize.getHeight()).intValue()));
            m_LiquidHandlingButton.setTriangleSize(5);

            // LiquidHandlingPanel wrapper dialog
            m_LiquidHandlingPopup = new JDialog(m_MainFrame);
            m_LiquidHandlingPopup.setUndecorated(true);

            m_LiquidHandlingPanel = new LiquidHandlingPanel(m_MainFrame);
            m_LiquidHandlingPopup.add(m_LiquidHandlingPanel);
            m_LiquidHandlingPopup.setSize(m_LiquidHandlingPanel.getPreferredSize());
            m_LiquidHandlingPopup.setFocusable(true);
            m_LiquidHandlingPopup.setEnabled(true);

            m_LiquidHandlingButton.setToolTipText("Liquid Handling...");
            m_LiquidHandlingButton.setAlignmentX(0.5F);
            // Add listeners
            m_LiquidHandlingButton.setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    if (m_LiquidHandlingPopup != null && !m_LiquidHandlingPopup.isVisible()) {
                        m_LiquidHandlingPopup.setLocation(m_LiquidHandlingButton.getLocationOnScreen().x,
                                m_LiquidHandlingButton.getLocationOnScreen().y + m_LiquidHandlingButton.getHeight());
                        m_LiquidHandlingPanel.setScannerAvailable();
                        m_LiquidHandlingPopup.setVisible(true);
                    }
                }

            });

            // Manually handle close of the dialog
            m_LiquidHandlingPopup.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(final WindowEvent event) {
                    boolean isBusy = false;
                    final Window[] owned = m_LiquidHandlingPopup.getOwnedWindows();
                    for (int i = 0; i < m_LiquidHandlingPopup.getOwnedWindows().length; i++) {
                        if (owned[i].isVisible()) {
                            isBusy = true;
                        }
                    }
                    if (m_LiquidHandlingPopup.isVisible() && !isBusy) {
                        m_LiquidHandlingPopup.setVisible(false);
                    }
                }

            });

            // Activating the main frame, for example by clicking on it, hides the popup. This
            // listener is added only inside the branch that creates the popup, so the popup is
            // never null here.
            m_MainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(final WindowEvent e) {
                    if (m_LiquidHandlingPopup.isVisible()) {
                        m_LiquidHandlingPopup.setVisible(false);
                    }
                }

            });

        }

        // Environmental Control Tool
        final DropDownButton envCntTool = new EnvironmentControlDropDownButton(BoxerToolData.s_ScannerIcon);
        envCntTool.setText(null);
        envCntTool.setMargin(new Insets(0, 6, 0, 6));
        final Dimension envCntToolSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
        envCntTool.setSize(envCntToolSize);
        envCntTool.setPreferredSize(envCntToolSize);
        envCntTool.setMinimumSize(envCntToolSize);
        envCntTool.setMaximumSize(envCntToolSize);
        envCntTool.setDropDownLocation(new Point(0, Double.valueOf(envCntToolSize.getHeight()).intValue()));
        envCntTool.setTriangleSize(5);

        envCntTool.setToolTipText("Environmental Control...");
        // For the three named application variants, the tooltip also states which controller style
        // is active, based on PlateHeatingSelectionPanel.useOldPlateHeatingControls().
        if (BaseApplication.isBlueFin() || BaseApplication.isMahi() || BaseApplication.isCellDive()) {
            if (PlateHeatingSelectionPanel.useOldPlateHeatingControls()) {
                envCntTool
                        .setToolTipText("<HTML>Environmental Control..."
                                + "<BR><BR>"
                                + "The original style controller is in effect, because the software folder contains a plate heating license.");
            } else {
                envCntTool.setToolTipText("<HTML>Environmental Control..." + "<BR><BR>New style controller with gas mixer.");
            }

        }

        // set the panel into the popup menu
        m_EnvironmentalControlPanel = new EnvironmentalControlPanel(m_MainFrame);
        envCntTool.getMenu().add(m_EnvironmentalControlPanel);
        envCntTool.getMenu().addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                m_EnvironmentalControlPanel.updatePlateHeaterOnTime();
            }
        });

        m_EnvironmentalControlButton = envCntTool;

        m_EjectButton = new EjectButton();

        m_FocusFinderButton = new IUIToggleActionButton(BoxerToolData.s_FocusFinderIcon);
        m_FocusFinderButton.setToolTipText("Open the Focus Finder tool for semi-automated focusing.");

        m_LaserAutoFocusButton = new LaserAutoFocusButton();

        // Add Focus Plane Controls

        m_SoftFocusButton = new SoftwareAutoFocusButton();

        // The focus field is 65 pixels wide at the default button height.
        final Dimension fdim = new Dimension(65, UIUtility.getDefaultButtonHeight());

        m_FocusPositionField = new FloatTextFieldControl(6, -1500f, 5050f, 2525f);
        m_FocusPositionField.setMaximumSize(fdim);
        m_FocusPositionField.setMinimumSize(fdim);
        m_FocusPositionField.setPreferredSize(fdim);
        m_FocusPositionField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
        m_FocusPositionField.setToolTipText("Current Z Position in \u00b5m. Enter a new Z position if desired.");

        // The step buttons change only the focus field's value, by the Z step from
        // NonProtocolModel; their behaviour is set in _addListeners.
        m_StepUpButton = new IUIActionButton(BoxerToolData.s_StepUpIcon);
        m_StepUpButton.setToolTipText("Increase Focus Position by Z-Step Value");
        m_StepDownButton = new IUIActionButton(BoxerToolData.s_StepDownIcon);
        m_StepDownButton.setToolTipText("Decrease Focus Position by Z-Step Value");
        final Font labelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_M1);
        final JLabel zStepLabel = new JLabel("Z Step: ", JLabel.RIGHT);
        zStepLabel.setFont(labelFont);
        zStepLabel.setToolTipText("Set the step size (in um) used by the manual focus adjustment arrows.");
        // The spinner is enabled and disabled with the scanner state. The step listeners read the
        // step value from NonProtocolModel, not from this spinner.
        m_ZStepSpinner = new ZStepSpinner();

        // Enabled or disabled by role and protocol lock in setScannerAvailable and
        // setEnableSaveProtocolButton; its click handler is in _addListeners.
        m_SaveProtocolButton = new IUIActionButton(BoxerToolData.s_SaveProtocolIcon);
        m_SaveProtocolButton
                .setToolTipText("<html>Save the current Z position to the protocol <I>Z<sub>0</sub></I>."
                        + "<br>Also save the SAC collar position, if applicable.</html>");

    }

    /**
     * Returns a BoxerToolBarRunActionButton with the given label and tooltip. The instanceof
     * checks before highlight calls elsewhere depend on run buttons having this type.
     */
    private AbstractButton _makeRunButton(final String text, final ImageIcon icon, final String tip) {
        AbstractButton retValue = null;
        retValue = new BoxerToolBarRunActionButton(text);
        retValue.setToolTipText(tip);
        return retValue;
    }

    /**
     * Returns a BoxerToolBarModeToggleActionButton with the given label and tooltip, used for the
     * four display-mode buttons that _buildToolBar groups.
     */
    private AbstractButton _makeModeButton(final String text, final ImageIcon icon, final String tip) {
        AbstractButton retValue = null;
        retValue = new BoxerToolBarModeToggleActionButton(text);
        retValue.setToolTipText(tip);
        return retValue;
    }

    /**
     * Wires each control created by _buildToolBar to its behaviour and adds one image-acquisition
     * listener. It must run after _buildToolBar because it dereferences the button fields
     * directly.
     */
    private void _addListeners() {
        // The file and service buttons reuse the shared actions from BoxerActions, so their
        // behaviour lives in those actions.
        m_NewButton.addActionListener(m_BoxerActions.getNewProtocolFileAction());
        m_OpenButton.addActionListener(m_BoxerActions.getOpenProtocolFileAction());
        m_SaveButton.addActionListener(m_BoxerActions.getSaveProtocolFileAction());
        m_ServiceModeButton.addActionListener(m_BoxerActions.getStartServiceAction());

        // Each mode toggle ignores events where it ended up unselected. This one creates a new
        // protocol when ProtocolConfig has none, before asking the frame to show the setup view.
        m_AssayDevelopmentModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!m_AssayDevelopmentModeButton.isSelected()) {
                    return;
                }

                if (ProtocolConfig.getCurrentProtocol() == null) {
                    m_MainFrame.createNewProtocol();
                }
                m_MainFrame.displayAssayDevelopmentModeUI();
            }
        });

        m_AcquisitionModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!m_AcquisitionModeButton.isSelected()) {
                    return;
                }

                if (ProtocolConfig.getCurrentProtocol() == null) {
                    m_MainFrame.createNewProtocol();
                }
                m_MainFrame.displayAcquisitionModeUI();
            }
        });

        // Switching to this view goes ahead even when no acquired image stack exists; the missing
        // stack is only logged.
        m_DataReviewModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!m_DataReviewModeButton.isSelected()) {
                    return;
                }

                if (ImageStackConfig.getAcquiredImageStack() == null) {
                    Debug.info("Acquisition/processing stack not available (1a)...");
                }
                m_MainFrame.displayDataReviewModeUI();
            }
        });

        // Same pattern as the previous toggle: a missing stack is only logged, under a distinct
        // tag, and the view still switches.
        m_AnalysisModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!m_AnalysisModeButton.isSelected()) {
                    return;
                }

                if (ImageStackConfig.getAcquiredImageStack() == null) {
                    Debug.info("Acquisition/processing stack not available (1b)...");
                }
                m_MainFrame.displayAnalysisModeUI();
            }
        });

        // These three buttons only open windows held by BoxerAppWindow and keep no state here.
        m_WizardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                BoxerAppWindow.getProtocolEditorWizardUI().open();
            }
        });

        m_PanelViewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                BoxerAppWindow.getProtocolByChannelRenderer().open();
            }
        });

        m_MultiImagesViewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                BoxerAppWindow.getAcquisitionByChannelRenderer().open();
            }
        });

        // Microscope mode is refused with a warning unless the stage is in a scannable area.
        m_MicroscopeModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!ICScanner.getSharedInstance().isStageInScannableArea()) {
                    m_MainFrame
                            .displayWarningMessage("Instrument Not Ready",
                                    "Move the plate/slide to a scannable area before using Microscope mode.");
                    return;
                }

                // The full-screen window is built once and then reused. Role permissions and the
                // password lock are applied only at creation; later lock changes come from
                // setScannerBusy and setScannerAvailable. initializeState(m_Slide) runs on every
                // opening, not just the first.
                if (m_FullScreenOcularViewWindow == null) {
                    m_FullScreenOcularViewWindow = new FullScreenOcularViewWindow(m_MainFrame, true);
                    m_FullScreenOcularViewWindow.getWavelengthChooserPanel().setRolePermissions(m_User, m_Role);
                    if (m_MainFrame.isProtocolProtectedByPassword()
                            && BoxerAppWindow.getProtocolEditorWizardUI().isProtocolEditorLocked()) {
                        m_FullScreenOcularViewWindow.getWavelengthChooserPanel().lockUI();
                    }
                }
                m_FullScreenOcularViewWindow.initializeState(m_Slide);
                m_FullScreenOcularViewWindow.setVisible(true);
            }
        });

        // The lamp button exists only on isBoxer() systems. Its current icon decides the
        // direction: the on icon means this click turns the lamp off, and any other icon means it
        // turns the lamp on. evtIcsScannerStatus event 1 updates the icon; this handler does not.
        if (m_LampButton != null) {
            m_LampButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    if (m_LampButton.getIcon().equals(BoxerToolData.s_LampOnIcon)) {
                        if (m_ScanManager == null) {
                            m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
                        }

                        // Turning off is refused while a scan runs or robotics is active, while
                        // turning on is refused only while a scan runs. Failures in either
                        // direction are logged and passed to the frame's scan manager through
                        // recoverFromException.
                        try {
                            if (m_MainFrame.getScanManager().isScanInProcess()
                                    || RoboticsServerSocketManager.isActive()) {
                                m_MainFrame.displayStatus("System busy", "Cannot turn illuminator off");
                            } else {
                                // isLampOn is checked again before the command, so the lamp is
                                // switched only if its reported state differs from the requested
                                // one.
                                if (m_ScanManager.isLampOn()) {
                                    m_ScanManager.turnOffLamp();
                                }
                            }
                        } catch (final Exception exc) {
                            Debug.warn(this, "Unable to turn off the illuminator: ", exc);
                            m_MainFrame.getScanManager().recoverFromException(exc);
                        }
                    } else {
                        if (m_ScanManager == null) {
                            m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
                        }

                        try {
                            if (m_MainFrame.getScanManager().isScanInProcess()) {
                                m_MainFrame.displayStatus("System busy", "Cannot turn illuminator on");
                            } else {
                                if (!m_ScanManager.isLampOn()) {
                                    m_ScanManager.turnOnLamp();
                                }
                            }
                        } catch (final Exception exc) {
                            Debug.warn(this, "Unable to turn on the illuminator: ", exc);
                            m_MainFrame.getScanManager().recoverFromException(exc);
                        }
                    }
                }
            });
        }

        // The Scan and Acquire clicks delegate to public methods that can also be called directly.
        m_RunProtocolButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                runProtocolButtonIsPushed();
            }
        });

        m_AcquireButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                acquireButtonIsPushed();
            }
        });

        // Starting continuous acquisition switches to the setup view, marks the scanner busy, then
        // broadcasts CONTINUOUS_ACQUISITION_START. The Stop handler ends it by broadcasting
        // CONTINUOUS_ACQUISITION_FINISH.
        m_ContinuousAcquisitionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                m_MainFrame.displayAssayDevelopmentModeUI();
                m_MainFrame.setScannerBusy();
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_START, true, false);
            }

        });

        m_FocusFinderButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                m_MainFrame.displayInitialFocusFinder(m_FocusFinderButton.isSelected());
            }

        });

        // Moves the stage only when m_NotifyOtherGuy is true and the typed value differs from the
        // camera Z by more than 0.001; for example, a camera at 100.0 and a typed 100.0005 only
        // logs. The request is clipped by ICCommands.clipZCoord_cc for the slide and current lens,
        // then moved via _moveZ. Finally the field is overwritten with the camera Z read back.
        m_FocusPositionField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (m_NotifyOtherGuy) {
                    try {
                        final double currentZ = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
                        final double requestedZ = (double) m_FocusPositionField.getValue();
                        if (Math.abs(requestedZ - currentZ) > 0.001) {
                            if (m_ScanManager == null) {
                                m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
                            }
                            final double safeZ = ICCommands.clipZCoord_cc(requestedZ, m_Slide,
                                    m_ScanManager.getCurrentLens());
                            _moveZ(safeZ);
                            final double currentZv2 = ICScanner.getSharedInstance().getCamera()
                                    .getCameraPositionZ_cc();
                            m_FocusPositionField.setValue((float) currentZv2, false);
                        } else {
                            Debug.info(this, String.format("Requested Z & current Z are the same (%f/%f). No action.",
                                    requestedZ, currentZ));
                        }
                    } catch (final Exception ex) {
                        Debug.warn(this, "Unable to set z position: ", ex);
                    }
                }
            }
        });

        // Adds the Z step to the field's current value; for example, 250.00 with a step of 2.5
        // becomes 252.5. Only the field value is written here.
        m_StepUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    final float currentZ = m_FocusPositionField.getValue();
                    final float stepValue = (float) NonProtocolModel.getInstance().getZStep();
                    final float newZ = currentZ + stepValue;
                    m_FocusPositionField.setValue(newZ);
                } catch (final Exception ex) {
                    Debug.warn(this, "Unable to step up z position: ", ex);
                }
            }
        });

        // Mirror of step up: 250.00 with a step of 2.5 becomes 247.5.
        m_StepDownButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    final float currentZ = m_FocusPositionField.getValue();
                    final float stepValue = (float) NonProtocolModel.getInstance().getZStep();
                    final float newZ = currentZ - stepValue;
                    m_FocusPositionField.setValue(newZ);
                } catch (final Exception ex) {
                    Debug.warn(this, "Unable to step down z position: ", ex);
                }
            }
        });

        // Preview first forces the setup view, then continues only if the frame approves the
        // preview setup. The current wavelength's emission and excitation filters and exposure,
        // together with its index in the current protocol, become the preview channel handed to
        // PlateViewerManager.
        m_PreviewScanButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {

                BoxerAppWindow.getSharedInstance().displayAssayDevelopmentModeUI();
                if (m_MainFrame.isPreviewScanSetupOK()) {
                    final Wavelength wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
                    // Selected channel:

                    final int index = ProtocolConfig.getCurrentProtocol().getWavelengthIndex(wavelength);

                    final ChannelSetupInfo info = new ChannelSetupInfo(wavelength.getEmFilterName(),
                            wavelength.getExFilterName(), wavelength.getExposure_sec());
                    info.setIndex(index);
                    PlateViewerManager.getSharedInstance().setPreviewChannel(info);

                    // PreviewScan ...
                    if (m_ScanManager == null) {
                        m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
                    }
                    // Scan mode 0 and the in-process flag are set before the preview thread
                    // starts, so isScanInProcess checks made while it runs report a busy scanner.
                    m_ScanManager.setScanMode(0);
                    m_ScanManager.setScanInProcess(true);
                    m_ScanManager.psPreviewScanInThread();
                }
            }
        });

        // Stop has two paths. In continuous acquisition mode it frees the scanner and broadcasts
        // CONTINUOUS_ACQUISITION_FINISH without touching the scan lock. Otherwise it works while
        // holding ConcurrencyManager.s_ScanPauseLock.
        m_StopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (ContinuousAcquisitionDialog.isContinuousAcquisitionMode()) {
                    m_MainFrame.setScannerAvailable();
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_FINISH, true, false);
                } else {
                    if (m_ScanManager == null) {
                        m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
                    }
                    Debug.debug("Acquiring scan pause lock");
                    // lock() blocks until the lock is free. Every branch below calls unlock()
                    // exactly once, so any new branch must release it too.
                    ConcurrencyManager.s_ScanPauseLock.lock();

                    if (m_MainFrame.getScanManager().isScanInProcess()) {
                        Debug.info("Pause lock acquired: scan in progress");
                        // A scan with mode 4 or type 3 asks the user to confirm first; any other
                        // running scan is cancelled at once.
                        if ((m_ScanManager.getScanMode() == 4)
                                || (m_ScanManager.getScanType() == 3)) {
                            final int choice = JOptionPane.showConfirmDialog(m_MainFrame, "Do you want to stop the run?",
                                    "Stop Run?", JOptionPane.YES_NO_OPTION);
                            if (choice == JOptionPane.YES_OPTION) {
                                // An enabled burst-mode time schedule gets an extra status
                                // message, because, as the message says, it is cancelled as soon
                                // as possible rather than at once.
                                if (ProtocolConfig.getCurrentProtocol().getPlateMap().getTimeSchedule() != null
                                        && ProtocolConfig.getCurrentProtocol().getPlateMap().getTimeSchedule()
                                                .isEnabled()
                                        && ProtocolConfig.getCurrentProtocol().getPlateMap().getTimeSchedule()
                                                .isBurstMode()) {
                                    EventNotifier
                                            .notifyOthMainFrameRequestListeners(
                                                    OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                                                    "Burst Mode Cancel in progress",
                                                    "Burst Mode Scan will be canceled as soon as possible. Please wait.");
                                }

                                // The analysis stop is requested before cancelScan, and the lock
                                // is released before switching back to the setup view.
                                ReviewScanManager.getInstance().setAnalysisStopRequested(true);

                                m_ScanManager.cancelScan();

                                ConcurrencyManager.s_ScanPauseLock.unlock();

                                m_MainFrame.displayAssayDevelopmentModeUI();

                            } else {
                                ConcurrencyManager.s_ScanPauseLock.unlock();
                            }
                        } else {
                            Debug.info("Scan is not a plate scan");
                            m_ScanManager.cancelScan();
                            ConcurrencyManager.s_ScanPauseLock.unlock();
                        }
                    } else {
                        Debug.info("Scan not in progress");
                        ConcurrencyManager.s_ScanPauseLock.unlock();
                    }
                }
            }
        });

        // Copies the live camera Z into the protocol's software autofocus initial focus; nothing
        // happens when there is no current protocol.
        m_SaveProtocolButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final double currentZ = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
                final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                if (protocol != null) {
                    // expected to be not null
                    protocol.getSoftwareAutofocus().setInitFocus_cc(currentZ);
                }
            }
        });

        ScanManager.getSharedInstance();

        // Each acquisition event is re-posted to the Swing event thread with invokeLater before
        // any button is touched. The event travels as the RunnableWithArgs argument.
        EventNotifier.addImgAcquisitionEventListener(new ImgAcquisitionListener() {
            @Override
            public void evtImgAcqusition(final ImgAcquisitionEvent event) {
                SwingUtilities.invokeLater(new RunnableWithArgs(event) {
                    @Override
                    public void run() {
                        final int evtID = ((ImgAcquisitionEvent) getArgs()[0]).getEventID();

                        // Plate scan start disables microscope mode, shows the lamp-off balloon
                        // when a lamp exists and is off, and highlights the Scan button. Failed,
                        // finished or cancelled scans remove the highlight and re-enable
                        // microscope mode.
                        if (evtID == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED) {
                            m_MicroscopeModeButton.setEnabled(false);
                            if (m_ICLamp != null && !m_ICLamp.isLampOn()) {
                                showLampOffWarning();
                            }
                            if (m_RunProtocolButton instanceof BoxerToolBarRunActionButton) {
                                ((BoxerToolBarRunActionButton) m_RunProtocolButton).highlight(true);
                            }

                        } else if (evtID == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED
                                || evtID == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED
                                || evtID == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED) {
                            m_MicroscopeModeButton.setEnabled(true);
                            if (m_RunProtocolButton instanceof BoxerToolBarRunActionButton) {
                                ((BoxerToolBarRunActionButton) m_RunProtocolButton).highlight(false);
                            }

                        } else if (evtID == ImgAcquisitionEvent.EID_SNAP_SHOT_STARTED) {
                            // A snapshot warns about the lamp only when the current excitation
                            // filter is not named "Brightfield".
                            if (m_ICLamp != null
                                    && !ICScanner.getSharedInstance().getCurrentExcitationFilter().getFilterName()
                                            .equals("Brightfield") && !m_ICLamp.isLampOn()) {
                                showLampOffWarning();
                            }

                        } else if (evtID == ImgAcquisitionEvent.EID_PREVIEW_SCAN_STARTED) {
                            if (m_PreviewScanButton instanceof BoxerToolBarRunActionButton) {
                                ((BoxerToolBarRunActionButton) m_PreviewScanButton).highlight(true);
                            }

                        } else if (evtID == ImgAcquisitionEvent.EID_PREVIEW_SCAN_FINISHED
                                || evtID == ImgAcquisitionEvent.EID_PREVIEW_SCAN_CANCELLED
                                || evtID == ImgAcquisitionEvent.EID_PREVIEW_SCAN_FAILED) {
                            if (m_PreviewScanButton instanceof BoxerToolBarRunActionButton) {
                                ((BoxerToolBarRunActionButton) m_PreviewScanButton).highlight(false);
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Handles three scanner status IDs: 0 refreshes the Z field from the camera, 1 syncs the lamp
     * button's icon and tooltip with the lamp, and 2 shows a warm-up countdown. Null events and
     * other IDs do nothing.
     */
    @Override
    public void evtIcsScannerStatus(final IcsScannerStatusEvent event) {
        if (event != null) {
            if (event.getEventID() == 0) {
                // The flag is cleared around the write, so the focus field listener treats it as
                // display only and does not move the stage.
                m_NotifyOtherGuy = false;
                final double currZ = m_Camera.getCameraPositionZ_cc();
                m_FocusPositionField.setValue((float) currZ);
                m_NotifyOtherGuy = true;
            } else if (event.getEventID() == 1) {
                m_NotifyOtherGuy = false;
                // The icon set here is the state that the lamp button's click handler later reads
                // to choose on or off.
                if (m_ICLamp.isLampOn()) {
                    m_LampButton.setIcon(BoxerToolData.s_LampOnIcon);
                    m_LampButton.setToolTipText("Illuminator is on");
                } else {
                    m_LampButton.setIcon(BoxerToolData.s_LampOffIcon);
                    m_LampButton.setToolTipText("Illuminator is off");
                }
                m_NotifyOtherGuy = true;
            } else if (event.getEventID() == 2) {
                // A countdown appears only when the lamp reports a positive wait; zero or a
                // negative value shows nothing.
                final int secondsUntilReady = m_ICLamp.getSecondsUntilReady();
                if (secondsUntilReady > 0) {
                    final JDialog popUp = new JDialog(m_MainFrame, "Illuminator warm up");
                    popUp.setResizable(false);
                    popUp.setAlwaysOnTop(true);

                    final CountDownTimer lampReadyTimer = new CountDownTimer();
                    lampReadyTimer.setDescription("The illuminator will be ready in: ");
                    popUp.setLayout(new BorderLayout(20, 20));
                    popUp.add(lampReadyTimer, BorderLayout.CENTER);
                    popUp.pack();
                    // The popup takes its packed size plus 50 pixels each way and sits below and
                    // left of the lamp button. For example, packed 200 by 80 gives 250 by 130, and
                    // a button at (400, 30) places the popup at (400 - 83, 30 + 130) = (317, 160).
                    final Dimension panelSize = popUp.getPreferredSize();
                    panelSize.height += 50;
                    panelSize.width += 50;
                    popUp.setSize(panelSize);
                    final Point buttonPoint = m_LampButton.getLocationOnScreen();
                    popUp.setLocation(((int) buttonPoint.getX() - (int) panelSize.getWidth() / 3),
                            ((int) buttonPoint.getY() + (int) panelSize.getHeight()));
                    // The timer is set and started before the popup is shown. Its tick reopens the
                    // popup if it was hidden while time remains, and its finish event disposes the
                    // popup.
                    lampReadyTimer.setTime(secondsUntilReady);
                    lampReadyTimer.startTimer();
                    popUp.setVisible(true);
                    lampReadyTimer.addCountDownTimerListener(new CountDownTimerListener() {
                        @Override
                        public void countDownTimerFinished(final CountDownTimerEvent event) {
                            popUp.dispose();
                        }

                        @Override
                        public void countDownTimerTick(final CountDownTimerEvent event) {
                            if (lampReadyTimer.isRunning()) {
                                if (!popUp.isVisible()) {
                                    popUp.setVisible(true);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the user and role and only ever disables buttons; nothing here re-enables them, and
     * an unrecognised role changes no button. For Analyst, Scan is enabled only when a protocol
     * named "PREVIEW" exists and continuous acquisition is off.
     */
    public void setRolePermissions(final String user, final String role) {
        m_User = user;
        m_Role = role;
        if (role.equals("Administrator")) {
            m_ServiceModeButton.setEnabled(false);
        } else if (role.equals("Analyst")) {
            m_NewButton.setEnabled(false);
            m_SaveButton.setEnabled(false);
            m_ServiceModeButton.setEnabled(false);
            m_PreviewScanButton.setEnabled(false);
            m_SaveProtocolButton.setEnabled(false);
            final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
            m_RunProtocolButton.setEnabled(previewFound && !ContinuousAcquisitionDialog.isContinuousAcquisitionMode());
        } else if (role.equals("Developer")) {
            m_ServiceModeButton.setEnabled(false);
        } else if (role.equals("Service")) {
            m_AssayDevelopmentModeButton.setEnabled(false);
        }
    }

    /**
     * First brings the mode toggles in line with the frame's mode. setSelected on a Swing toggle
     * raises no action event, so the mode listeners do not fire again. Service mode has no toggle
     * and falls into the default case.
     */
    public void displayModeChanged() {
        switch (m_MainFrame.getCurrentDisplayMode()) {
        case BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT:
            if (!m_AssayDevelopmentModeButton.isSelected()) {
                m_AssayDevelopmentModeButton.setSelected(true);
            }
            break;

        case BoxerAppWindow.DISPLAY_MODE_ACQUISITION:
            if (!m_AcquisitionModeButton.isSelected()) {
                m_AcquisitionModeButton.setSelected(true);
            }
            break;

        case BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW:
            if (!m_DataReviewModeButton.isSelected()) {
                m_DataReviewModeButton.setSelected(true);
            }
            break;

        case BoxerAppWindow.DISPLAY_MODE_ANALYSIS:
            if (!m_AnalysisModeButton.isSelected()) {
                m_AnalysisModeButton.setSelected(true);
            }
            break;

        default:
            // Ignore
        }

        // Button enablement is left alone while robotics is active or while a scan of type 2 or 3
        // is running, so those runs keep their current toolbar state.
        if (RoboticsServerSocketManager.isActive()) {
            return; // no changes
        }

        if (m_MainFrame.getScanManager().isScanInProcess()) {
            final int scanType = m_MainFrame.getScanManager().getScanType();
            if (scanType == 3 || scanType == 2) {
                return; // no changes, scan in progress
            }
        }

        // Every mode enables Acquire, Scan and Continuous unless continuous acquisition is
        // running. Focus Finder and the two autofocus buttons are on only in setup and service
        // modes. For Analyst, Preview stays off and Scan depends on a "PREVIEW" protocol existing.
        final boolean continuousAcq = ContinuousAcquisitionDialog.isContinuousAcquisitionMode();
        // Set enabled & disabled set for run buttons(main TB
        // buttons)...
        if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(!continuousAcq);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

            // Main TB Focus buttons
            m_LaserAutoFocusButton.setEnabled(true);
            m_SoftFocusButton.setEnabled(true);

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(false);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

            // Main TB Focus buttons
            m_LaserAutoFocusButton.setEnabled(false);
            m_SoftFocusButton.setEnabled(false);

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW
                || m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ANALYSIS) {
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_AcquireButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(false);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

            // Main TB Focus buttons
            m_LaserAutoFocusButton.setEnabled(false);
            m_SoftFocusButton.setEnabled(false);

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(!continuousAcq);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

            // Main TB Focus buttons
            m_LaserAutoFocusButton.setEnabled(true);
            m_SoftFocusButton.setEnabled(true);

        }
    }

    /**
     * Disables every control that could start or change an acquisition and makes the focus field
     * read-only. It also puts the environmental, liquid handling and full-screen panels into their
     * busy state.
     */
    public void setScannerBusy() {
        m_NewButton.setEnabled(false);
        m_OpenButton.setEnabled(false);
        m_SaveButton.setEnabled(false);
        m_AcquireButton.setEnabled(false);
        m_RunProtocolButton.setEnabled(false);
        m_ContinuousAcquisitionButton.setEnabled(false);
        m_FocusFinderButton.setEnabled(false);
        m_PreviewScanButton.setEnabled(false);
        m_WizardButton.setEnabled(false);
        // Stop stays usable during a scan unless robotics is active.
        m_StopButton.setEnabled(!RoboticsServerSocketManager.isActive());
        m_MicroscopeModeButton.setEnabled(false);
        m_EjectButton.setEnabled(false); // Eject Tray button

        // Disable focus buttons... Soft/Hard
        m_SoftFocusButton.setEnabled(false);
        m_LaserAutoFocusButton.setEnabled(false);

        // Disable the focus field and buttons...
        m_StepUpButton.setEnabled(false);
        m_StepDownButton.setEnabled(false);
        m_SaveProtocolButton.setEnabled(false);
        m_FocusPositionField.setEditable(false);
        m_ZStepSpinner.setEnabled(false);

        m_SoftFocusButton.setEnabled(false);
        m_LaserAutoFocusButton.setEnabled(false);

        m_EnvironmentalControlPanel.changeGUIForScanStart();

        // Liquid Handling panel GUI update
        if (m_LiquidHandlingPanel != null) {
            m_LiquidHandlingPanel.setScannerBusy();
        }

        // Full Screen View GUI updates
        if (m_FullScreenOcularViewWindow != null) {
            m_FullScreenOcularViewWindow.getWavelengthChooserPanel().lockUI();
        }

    }

    /**
     * Reverses setScannerBusy, but returns without any change while robotics is active. The
     * run-type buttons follow the same mode, role and continuous-acquisition rules as in
     * displayModeChanged, while the autofocus buttons are turned on below whatever the mode.
     */
    public void setScannerAvailable() {
        if (RoboticsServerSocketManager.isActive()) {
            return; // no changes
        }

        final boolean continuousAcq = ContinuousAcquisitionDialog.isContinuousAcquisitionMode();

        if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(!continuousAcq);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(false);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW
                || m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ANALYSIS) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(false);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }

        } else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE) {
            m_AcquireButton.setEnabled(!continuousAcq);
            m_RunProtocolButton.setEnabled(!continuousAcq);
            m_ContinuousAcquisitionButton.setEnabled(!continuousAcq);
            m_FocusFinderButton.setEnabled(!continuousAcq);
            if (m_Role.equals("Analyst")) {
                m_PreviewScanButton.setEnabled(false);
                final boolean previewFound = ProtocolConfig.findProtocolByName("PREVIEW") != null;
                m_RunProtocolButton.setEnabled(previewFound && !continuousAcq);
            } else {
                m_PreviewScanButton.setEnabled(!continuousAcq);
            }
        }

        // New is off for Analyst, and Save is off when the frame's access state is restricted.
        // Stop stays enabled only during continuous acquisition, which the stop handler can end.
        if (m_Role.equals("Analyst")) {
            m_NewButton.setEnabled(false);
        } else {
            m_NewButton.setEnabled(true);
        }
        m_OpenButton.setEnabled(true);

        final boolean restricted = m_MainFrame.getAccessState().isRestricted();
        m_SaveButton.setEnabled(!restricted);

        m_WizardButton.setEnabled(true);
        m_StopButton.setEnabled(continuousAcq);
        m_MicroscopeModeButton.setEnabled(true);
        m_EjectButton.setEnabled(true); // Eject Tray button

        // Focus field
        m_SoftFocusButton.setEnabled(true);
        m_LaserAutoFocusButton.setEnabled(true);
        m_StepUpButton.setEnabled(true);
        m_StepDownButton.setEnabled(true);
        // Saving Z to the protocol and editing wavelengths in the full-screen window are blocked
        // in three cases: for Analyst, for a protocol locked by an administrator, and for a
        // password-protected protocol whose editor is locked. Otherwise both are allowed.
        if (m_Role.equals("Analyst") || m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) {
            m_SaveProtocolButton.setEnabled(false);
            if (m_FullScreenOcularViewWindow != null) {
                m_FullScreenOcularViewWindow.getWavelengthChooserPanel().lockUI();
            }
        } else if (m_MainFrame.isProtocolProtectedByPassword()
                && BoxerAppWindow.getProtocolEditorWizardUI().isProtocolEditorLocked()) {
            m_SaveProtocolButton.setEnabled(false);
            if (m_FullScreenOcularViewWindow != null) {
                m_FullScreenOcularViewWindow.getWavelengthChooserPanel().lockUI();
            }
        } else {
            m_SaveProtocolButton.setEnabled(true);
            if (m_FullScreenOcularViewWindow != null) {
                m_FullScreenOcularViewWindow.getWavelengthChooserPanel().unlockUI();
            }
        }

        m_FocusPositionField.setEditable(true);
        m_ZStepSpinner.setEnabled(true);

        m_SoftFocusButton.setEnabled(true);
        m_LaserAutoFocusButton.setEnabled(true);

        // The environmental and liquid handling panels get their scan-ended state; the liquid
        // handling panel exists only with liquid handling hardware.
        m_EnvironmentalControlPanel.changeGUIForScanEndOrFailed();

        // Liquid Handling panel GUI update
        if (m_LiquidHandlingPanel != null) {
            m_LiquidHandlingPanel.setScannerAvailable();
        }
    }

    /**
     * Returns false when three things hold: the current protocol's device is a Plate, the
     * objective's working distance is under half the plate bottom height, and the scan setup
     * contains wells near the edge. For example, a working distance of 170 um and a bottom height
     * of 400 um gives 170 < 200, so edge wells fail.
     */
    private boolean _checkWorkingDistance(final boolean verbose) {
        boolean ret = true;

        // Only Plate devices are checked; no current protocol or any other device returns true.
        final AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
        final IDevice dev = currentProtocol != null ? currentProtocol.getDevice() : null;
        // Check for objective/plate compatibility...
        if (dev instanceof Plate) {
            // MUST update scan setup info before checking for
            // border wells...
            BoxerAppWindow.getSharedInstance().getScanManager().updateScanSetupInfo();
            if ((ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um() < (dev.getBottomHeight_um() / 2.0))
                    && BoxerAppWindow.getSharedInstance().getScanManager().getScanSetupInfo()
                            .containsWellsNearTheEdge()) {
                ret = false;
            }

            // The user is prompted only when the check failed and verbose is true; choosing OK
            // overrides the failure and returns true.
            if (!ret && verbose) {
                if (verbose) {
                    final String msg = String
                            .format("<HTML>"
                                    + "The working-distance (%.0f um) of the objective lens is shorter than the bottom height (%.0f um) of the plate."
                                    + "<BR><BR>It may be necessary to disable scanning of the border wells. Alternatively, use an objective lens with a longer working-distance."
                                    + "<BR><BR>Continue with the scan?", ScanManager.getSharedInstance()
                                    .getCurrentLens().getWorkingDistance_um(), dev.getBottomHeight_um());
                    Debug.warn(msg);

                    final int choice = JOptionPane.showConfirmDialog(null, msg,
                            "Working-distance Smaller than Bottom Height", JOptionPane.OK_CANCEL_OPTION);
                    // Only OK continues. Cancel and closing the dialog, which returns
                    // CLOSED_OPTION, both stop the run.
                    if (choice != JOptionPane.OK_OPTION) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                } else {
                    Debug.warn(String
                            .format("The working-distance (%.0f um) of the objective lens is shorter than the bottom height (%.0f um) of the plate. Continuing...",
                                    ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um(),
                                    dev.getBottomHeight_um()));
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Switches to the setup view if needed, then snapshots the channel at the current wavelength's
     * index through SnapshotChannelAction. No scanner state is checked in this method.
     */
    public void acquireButtonIsPushed() {

        if (BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT) {
            BoxerAppWindow.getSharedInstance().displayAssayDevelopmentModeUI();
        }

        final Wavelength currWavelength = NonProtocolModel.getInstance().getCurrentWavelength();

        final int index = currWavelength.getIndex();
        SnapshotChannelAction.exec(index);
    }

    /**
     * Runs a chain of gates, and any failed gate returns before the scan is flagged in process or
     * the session dialog appears. The lamp flag is set first and is true only on isBoxer()
     * systems.
     */
    public void runProtocolButtonIsPushed() {

        if (BaseApplication.isBoxer()) {
            m_MainFrame.getScanManager().setShouldProcessPlateScanWithLampOn(true);
        } else {
            m_MainFrame.getScanManager().setShouldProcessPlateScanWithLampOn(false);
        }

        // When the frame's access state reports access and the current protocol has a change code,
        // the run is refused with an explanation.
        if (m_MainFrame.getAccessState().isAccessed() && ProtocolConfig.getCurrentProtocol().hasChangeCode()) {
            JOptionPane.showMessageDialog(m_MainFrame,
                    "You have modified a locked or passworded protocol.\n"
                            + "Save or discard these changes before running a scan.",
                    "Can't run a modified, protected protocol", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (!_checkWorkingDistance(true)) {
            return;
        }

        // If a protocol named "PREVIEW" exists, it is reset before the run. The frame's Analyst
        // role skips the confirmation because || short-circuits; other roles can cancel the run by
        // answering No.
        final AcquisitionProtocol previewProt = ProtocolConfig.findProtocolByName("PREVIEW");
        if (previewProt != null) {
            final String line1 = "The protocol %s will be reloaded.\n"
                    + "Any changes made in Preview mode will be discarded. Continue?";
            if (m_MainFrame.getRole().equals("Analyst")
                    || JOptionPane.showConfirmDialog(m_MainFrame,
                            String.format(line1, previewProt.getNameP()), "Run Protocol", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                final String line2 = "Loaded protocol %s.";
                BoxerAppWindow.getSharedInstance().displayStatus("Preview Mode",
                        String.format(line2, previewProt.getNameP()));
                BoxerAppWindow.getSharedInstance().resetPreviewProtocol();

            } else {
                return;
            }
        }

        final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null) {
            // For roles other than Analyst, the excluded fields and the wizard's GUI values are
            // pushed into the protocol first, so the change-code check below sees the latest
            // edits.
            if (!m_Role.equals("Analyst")) {
                final BoxerActions actions = BoxerActions.getSharedInstance(m_MainFrame);
                actions.getSaveProtocolFileAction().applyExcludedFieldsToProtocol(protocol);
                BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
            }

            // Analyst cannot run a protocol that has a change code. Other roles must pass
            // validateProtocol, where non-zero means failure, and then save. With unsaved changes
            // they get a prompted save, where Error shows the report and any other non-OK response
            // just returns; otherwise the protocol is saved silently.
            if (protocol.hasChangeCode()) {
                if (m_Role.equals("Analyst")) {
                    final String msg = "<HTML>" + "The current protocol cannot be run." + "<UL>"
                            + "<LI>Errors have been detected in the protocol."
                            + " <LI>The protocol must be modified to be runnable."
                            + "<LI>You have Analyst permission and are not allowed to modify the protocol."
                            + "<LI>Contact a user with Developer or Administator permission to correct the protocol.";
                    m_MainFrame.displayErrorMessage("Cannot Run Protocol", msg);
                    return;
                } else {
                    if (BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction()
                            .validateProtocol(protocol, SaveProtocolFileAction.Reason.RUN_PROTOCOL) != 0) {
                        m_MainFrame.displayErrorMessage(
                                "Cannot start acquisition",
                                BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().getReport()
                                        .toString());
                        return;
                    }

                    if (protocol.hasUnsavedChanges()) {
                        Debug.info(this, "Save protocol - request a file name");
                        final SaveProtocolFileAction.Response resp = BoxerActions.getSharedInstance(m_MainFrame)
                                .getSaveProtocolFileAction().saveProtocolToFile1(protocol, false, false);
                        if (resp != SaveProtocolFileAction.Response.OK) {
                            if (resp == SaveProtocolFileAction.Response.Error) {
                                m_MainFrame.displayErrorMessage(
                                        "Unable to save protocol",
                                        BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction()
                                                .getReport().toString());
                            }
                            return;
                        }
                    } else {
                        Debug.info(this, "Save protocol without prompting");
                        if (!BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction()
                                .saveWithoutPrompt(protocol)) {
                            m_MainFrame.displayErrorMessage(
                                    "Unable to save protocol",
                                    BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().getReport()
                                            .toString());
                            return;
                        }
                    }
                }
            }

            // display acquisition setup dialog
            final Point runProtocolButtonLocation = m_RunProtocolButton.getLocationOnScreen();

            if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ACQUISITION) {
                m_MainFrame.displayAcquisitionModeUI();
            }

            final AcquisitionSessionDialog acqSess = AcquisitionSessionDialog.getSharedInstance(m_MainFrame);

            // The protocol's isUseReviewScanProtocol setting is passed to the shared session
            // dialog before it is shown.
            final boolean reviewScanProt = protocol.getReviewScanProtocol().isUseReviewScanProtocol();
            acqSess.setReviewScanProtocol(reviewScanProt);

            if (runProtocolButtonLocation != null) {
                acqSess.setLocation(runProtocolButtonLocation.x - acqSess.getWidth(),
                        runProtocolButtonLocation.y + Y_POSITION_OFFSET);
            }
            // The scan is flagged in process before the session dialog becomes visible.
            m_MainFrame.getScanManager().setScanInProcess(true);
            acqSess.setVisible(true);

        } else {
            m_MainFrame.displayErrorMessage("Cannot Run Acquisition", "The acquisition protocol is not defined.");
        }
    }

    /**
     * Moves the focus to the given Z coordinate and takes a snapshot with the current filters and exposure.
     * 
     * @param zCoord_cc
     *            -- the target Z coordinate
     */
    private void _moveZ(final double zCoord_cc) {
        // The stage-position warning is shown only while m_NotifyOtherGuy is true. A current
        // protocol is required, since its camera ROI and binning are read without a null check.
        // These are combined with the scanner's current filters and exposure, and the autofocus
        // panel's Z info is refreshed only when moveToZTakeSnapshot returns true.
        if (!ICScanner.getSharedInstance().isStageInScannableArea()) {
            if (m_NotifyOtherGuy) {
                m_MainFrame.displayWarningMessage("Instrument Not Ready",
                        "Move the plate/slide to a scannable area before adjusting the Z position.");
            }
            return;
        }
        final CameraRoiSettings camROI = ProtocolConfig.getCurrentProtocol().getCamera().getRoiValue();
        final int binningValue = ProtocolConfig.getCurrentProtocol().getCamera().getBinningValue();

        final ICScanner scanner = ICScanner.getSharedInstance();
        final ChannelSetupInfo channel = new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(),
                scanner.getCurrentExcitationFilter().getFilterName(), scanner.getCamera().getExposure_sec());

        // Move to Z and take a snapshot
        final boolean snapshotOK = ICSController.getSharedInstance().moveToZTakeSnapshot(zCoord_cc, m_Slide, channel,
                camROI, binningValue);
        if (snapshotOK) {
            BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel().refreshFirstChannelZPositionInfo();
        }
    }

    /**
     * Shows the lamp-off balloon for 3000 ms. Callers check m_ICLamp first, which is set under the
     * same isBoxer() condition that creates the balloon.
     */
    public void showLampOffWarning() {
        BoxerBalloonTipTimingUtil.showTimedBalloon(m_LampOffWarning, 3000, false);
    }

    public boolean isSaveProtocolButtonEnabled() {
        return this.m_SaveProtocolButton.isEnabled();
    }

    /**
     * Analyst always gets a disabled button whatever sts says; other roles take sts as given.
     */
    public void setEnableSaveProtocolButton(final boolean sts) {
        if (m_Role.equals("Analyst")) {
            m_SaveProtocolButton.setEnabled(false);
        } else {
            m_SaveProtocolButton.setEnabled(sts);
        }
    }

    /**
     * Reacts only to CONTINUOUS_ACQUISITION_IN_PROGRESS, whose first value is a Boolean telling
     * whether acquisition started. Start disables Preview, Continuous, Acquire and Scan and
     * enables Stop; finish reverses this and removes the Continuous highlight.
     */
    @Override
    public void evtOthMainFrameRequest(final OthMainFrameRequestEvent event) {
        if (event.getId() == OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS) {
            final boolean requestStarted = (Boolean) event.getValue0();

            m_PreviewScanButton.setEnabled(!requestStarted);
            m_ContinuousAcquisitionButton.setEnabled(!requestStarted);
            m_AcquireButton.setEnabled(!requestStarted);
            m_RunProtocolButton.setEnabled(!requestStarted);
            m_StopButton.setEnabled(requestStarted);
            // An open Focus Finder is closed with doClick so that its listener runs. This must
            // happen before the button is disabled, because a disabled Swing button ignores
            // doClick.
            if (m_FocusFinderButton.isSelected() && requestStarted) {
                m_FocusFinderButton.doClick();
            }
            m_FocusFinderButton.setEnabled(!requestStarted);

            if (m_ContinuousAcquisitionButton instanceof BoxerToolBarRunActionButton) {
                ((BoxerToolBarRunActionButton) m_ContinuousAcquisitionButton).highlight(requestStarted);
            }
        }
    }

    /**
     * Any current-protocol event re-applies the scanner-available state. Analyst users also rerun
     * displayModeChanged first, since their Scan button depends on whether a "PREVIEW" protocol
     * exists.
     */
    @Override
    public void evtCrtProtocol(final CrtProtocolEvent event) {
        if (m_Role != null && m_Role.equals("Analyst")) {
            this.displayModeChanged();
        }
        this.setScannerAvailable();
    }

    @Override
    public void evtPclLockState(final PclLockStateEvent event) {
        // Only lock changes on the current protocol matter, because setScannerAvailable sets the
        // Save-Z button and wavelength lock from that protocol's state.
        if (event.isFromCurrentProtocol()) {
            setScannerAvailable();
        }
    }
}
