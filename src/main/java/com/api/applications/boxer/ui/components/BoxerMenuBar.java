/*
 * Builds the application's menu bar and keeps each item's enabled state in step with the user's
 * role, whether the scanner is busy, the current display mode and the current protocol's access
 * state. The constructor builds the menus first and then subscribes to protocol, lock-state,
 * main-frame request and scanner-status events. The handlers for those events call back into
 * setScannerAvailable, displayModeChanged, the eject-item updater and the recent-protocol list.
 * Most items hand their work to the shared BoxerActions instance or to the main window, or open
 * shared dialogs. The role stored by setRolePermissions is checked again by the later passes that
 * re-enable items, so Analyst limits are reapplied after a scanner or mode change turns items back
 * on. A nested helper keeps the recent-protocol entries in the File menu in step with the list
 * held in preferences.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DownloadUrl;
import com.api.applications.boxer.config.HelpUrl;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.OthProtocolLoadedEvent;
import com.api.applications.boxer.events.OthProtocolLoadedListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.robotics.RoboticsControlDialog;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.ChangeDeviceAction;
import com.api.applications.boxer.ui.actions.EjectAction;
import com.api.applications.boxer.ui.actions.NewProtocolFileAction;
import com.api.applications.boxer.ui.actions.OpenProtocolFileAction;
import com.api.applications.boxer.ui.components.userdefined.EjectButton;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.dialogs.LampInfoDialog;
import com.api.applications.boxer.ui.dialogs.LaserAutoFocusSetupDialog;
import com.api.applications.boxer.ui.dialogs.LaserHomeDialog;
import com.api.applications.boxer.ui.dialogs.LaserHourInfoDialog;
import com.api.applications.boxer.ui.dialogs.LicenseAgreementDisplayDialog;
import com.api.applications.boxer.ui.dialogs.ProcessingQueueInfoDialog;
import com.api.applications.boxer.ui.dialogs.TimeSeriesInfoDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.frames.SelectApertureCalibrationDialog;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.applications.boxer.ui.lookandfeel.IUICheckBoxMenuItem;
import com.api.applications.boxer.ui.lookandfeel.IUIMenu;
import com.api.applications.boxer.ui.lookandfeel.IUIMenuItem;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.lookandfeel.IUITopLevelMenu;
import com.api.applications.boxer.ui.panels.FocusFinderPanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICLoadStatus;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.ui.dialogs.LaserAutofocusHardwareTestDialog;
import com.api.icsconnector.ui.dialogs.ScannerLogUploadDialog;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The application's menu bar.
 */

public class BoxerMenuBar extends JMenuBar implements IViewerImagePanelProvider,
                                                                                    MenuListener,
                                                                                    CrtProtocolListener,
                                                                                    OthProtocolLoadedListener,
                                                                                    PclLockStateListener,
                                                                                    OthMainFrameRequestListener,
                                                                                    IcsScannerStatusListener
{
    /**
     * Main window that most menu actions call into; it also supplies the scan manager, the display
     * mode and the access state that the enablement methods read.
     */
    private final BoxerAppWindow     m_MainFrame;
    /**
     * Shared action set for this main window; items that reuse it share the same action objects as
     * other parts of the UI that ask for the same instance.
     */
    private final BoxerActions       m_BoxerActions;
    /**
     * Receives Start Scanning requests, so the menu item and the toolbar button run a protocol
     * through the same entry point.
     */
    private final BoxerToolBarData   m_BoxerToolBarData;

    private String                   m_User                           = null;
    /**
     * Starts as "Default", which matches none of the role branches, so no role-based disabling
     * applies until setRolePermissions runs.
     */
    private String                   m_Role                           = "Default";

    private JMenu                    m_FileMenu                       = null;
    private JMenu                    m_ViewMenu                       = null;
    private JMenu                    m_ModeMenu                       = null;
    private JMenu                    m_ImageMenu                      = null;
    private JMenu                    m_ApplicationMenu                = null;
    private VisualsMenu              m_VisualsMenu                    = null;
    private JMenu                    m_DiagnosticsMenu                = null;
    /**
     * Read once while the Diagnostics menu is built, so the extra items appear only if this is
     * true at that moment; changing it later adds nothing.
     */
    private Boolean                  m_DisplayFullDiagnosticsMenu     = false;
    private JMenu                    m_HelpMenu                       = null;

    private JMenuItem                m_PrintImageMenuItem;
    private JMenuItem                m_SaveAsImageMenuItem;
    private JMenuItem                m_PropertiesImageMenuItem;
    private JMenuItem                m_NewMenuItem                    = null;
    private JMenuItem                m_OpenMenuItem                   = null;
    private JMenuItem                m_SaveMenuItem                   = null;
    private JMenuItem                m_SaveAsMenuItem                 = null;
    private JMenuItem                m_DisplayServiceModeMenuItem     = null;
    private JMenuItem                m_PreferencesMenuItem            = null;
    private JMenuItem                m_ProtocolDesignerMenuItem       = null;
    private JMenuItem                m_AssayDevelopmentMenuItem       = null;
    private JMenuItem                m_PlateManagerMenuItem           = null;
    private JMenuItem                m_AccessProtocolMenuItem         = null;
    /**
     * Created lazily on first use and cleared when the dialog window closes, so the next selection
     * builds a fresh dialog.
     */
    private LaserAutofocusHardwareTestDialog
                                     m_LaserAutofocusTestDialog       = null;
    private JMenuItem                m_ShowProcessingQueueMenuItem    = null;
    private JMenuItem                m_StartAcquisitionMenuItem       = null;
    private JMenu                    m_HardwareMenu                   = null;
    private JMenuItem                m_InstrumentShutdownMenuItem     = null;
    private JMenuItem                m_RoboticsMenuItem               = null;
    private ScannerLogUploadDialog   m_ScannerLogUploadDialog         = null;
    private Process                  m_OnlineHelpProcess;
    private JMenuItem                m_UserDefinedWavelengthManagerMenuItem;
    protected FocusFinderPanel m_FocusFinderDialog;
    private JMenuItem m_EjectMenuItem;
    private JMenuItem m_ReportManagerMenuItem;
    private JMenuItem m_PerformanceManagerMenuItem;
    private JMenuItem m_MergeImageStackTool;
    private AbstractButton m_SaveLafTraceMenuItem;
    private JCheckBoxMenuItem m_DiagSaveLafTraceMenuItem;
    
    /**
     * Owns the numbered recent-protocol entries placed in the File menu between the Preferences
     * and Exit sections.
     */
    private MRUManager m_MRUItems;

    private AbstractButton m_PlateSlideMenuItem;

    private JMenuItem m_TimeSeriesInfoTool;

    public BoxerMenuBar(final BoxerAppWindow appMainFrame, BoxerToolBarData toolBarData)
    {
        // The final fields are assigned before the menus are built, because the build methods read
        // them when wiring listeners.
        m_MainFrame = appMainFrame;
        m_BoxerToolBarData = toolBarData;
        m_BoxerActions = BoxerActions.getSharedInstance(m_MainFrame);

        //Set up the online help interface
        m_OnlineHelpProcess = null;

        // The build methods add the menus in this order, which sets their left-to-right order on
        // the bar.
        _buildMenu();

        // Subscriptions happen after building, so no event handler runs before the menu items it
        // enables or relabels exist.
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addOthProtocolLoadedEventListener(this);
        EventNotifier.addPclLockStateEventListener(this);
        EventNotifier.addOthMainFrameRequestEventListener(this);
        EventNotifier.addIcsScannerStatusEventListener(this);
    }

    private void _buildMenu()
    {
        _buildFileMenu();
        _buildModeMenu();
        _buildApplicationMenu();
        _buildDiagnosticsMenu();
       _buildHelpMenu();
    }
    
    /**
     * JMenuBar's constructor calls updateUI before this class's fields are set, so the field is
     * checked for null; the superclass call then reapplies the look and feel.
     */
    @Override
    public void updateUI()
    {
        if (m_PlateSlideMenuItem != null)
            m_PlateSlideMenuItem.setIcon(IUIResources.filterIcon(BoxerToolData.s_PlateIcon, "IUISwapFilter"));
        super.updateUI();
    }


    private void _buildFileMenu()
    {
        // File menu: protocol New/Open/Save/Save As with Ctrl accelerators, Preferences, the
        // recent-protocol list and Exit.
        m_FileMenu = new IUITopLevelMenu("File");
        m_FileMenu.setMnemonic(KeyEvent.VK_F);

        KeyStroke keystroke = null;

        m_NewMenuItem = new IUIMenuItem("New", BoxerToolData.s_NewIcon);
        keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK);
        m_NewMenuItem.setAccelerator(keystroke);
        m_NewMenuItem.addActionListener(m_BoxerActions.getNewProtocolFileAction());
        m_NewMenuItem.setToolTipText("Start a new, blank acquisition protocol.");
        m_FileMenu.add(m_NewMenuItem);

        m_OpenMenuItem = new IUIMenuItem("Open", BoxerToolData.s_OpenIcon);
        keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK);
        m_OpenMenuItem.setAccelerator(keystroke);
        m_OpenMenuItem.addActionListener(m_BoxerActions.getOpenProtocolFileAction());
        m_OpenMenuItem.setToolTipText("Open an existing acquisition protocol.");
        m_FileMenu.add(m_OpenMenuItem);

        m_FileMenu.addSeparator();

        m_SaveMenuItem = new IUIMenuItem("Save", BoxerToolData.s_SaveIcon);
        keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);
        m_SaveMenuItem.setAccelerator(keystroke);
        m_SaveMenuItem.addActionListener(m_BoxerActions.getSaveProtocolFileAction());
        m_SaveMenuItem.setToolTipText("Save the current acquisition settings to the active protocol.");
        m_FileMenu.add(m_SaveMenuItem);

        m_SaveAsMenuItem = new IUIMenuItem("Save As...");
        m_SaveAsMenuItem.addActionListener(m_BoxerActions.getSaveProtocolFileAsAction());
        m_SaveAsMenuItem.setToolTipText("Save the current acquisition settings to a new protocol.");
        m_FileMenu.add(m_SaveAsMenuItem);

        m_FileMenu.addSeparator();

        m_PreferencesMenuItem = new IUIMenuItem("Preferences...");
        m_PreferencesMenuItem.addActionListener(m_BoxerActions.getOpenPreferenceDialogAction());
        m_FileMenu.add(m_PreferencesMenuItem);

        m_FileMenu.addSeparator();

        // An offset of -2 makes each recent entry go in just above the last two menu components,
        // the separator and Exit added below, which are already present when updateMRUs first
        // runs.
        m_MRUItems = new MRUManager(m_FileMenu, -2);

        m_FileMenu.addSeparator();

        JMenuItem exitMenuItem = new IUIMenuItem("Exit");
        exitMenuItem.addActionListener(m_BoxerActions.getExitApplicationAction());
        m_FileMenu.add(exitMenuItem);

        add(m_FileMenu);
        
        // Filled only after Exit is added, because the insert position is counted back from the
        // end of the menu.
        m_MRUItems.updateMRUs();
    }

    private void _buildModeMenu()
    {
    	m_ModeMenu = new IUITopLevelMenu("Mode");
        m_ModeMenu.setMnemonic(KeyEvent.VK_M);

        KeyStroke keystroke = null;

        m_AssayDevelopmentMenuItem = new IUIMenuItem("Setup");
        m_AssayDevelopmentMenuItem.setToolTipText("Setup an acquisition protocol. Acquire images interactively.");
        // Setup and Scanning both make a new protocol first when none is current, so the mode UI
        // they open has a protocol to show.
        m_AssayDevelopmentMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ProtocolConfig.getCurrentProtocol() == null)
                {
                    m_MainFrame.createNewProtocol();
                }
                m_MainFrame.displayAssayDevelopmentModeUI();
            }
        });
        m_ModeMenu.add(m_AssayDevelopmentMenuItem);

        JMenuItem scanningMenuItem = new IUIMenuItem("Scanning");
        scanningMenuItem.setToolTipText("View the active scan.");
        scanningMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ProtocolConfig.getCurrentProtocol() == null)
                {
                    m_MainFrame.createNewProtocol();
                }
                m_MainFrame.displayAcquisitionModeUI();
            }
        });
        m_ModeMenu.add(scanningMenuItem);

        JMenuItem reviewMenuItem = new IUIMenuItem("Review");
        reviewMenuItem.setToolTipText("View images from a previous scan or from a scan in progress.");
        reviewMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Review and Results still switch modes when no acquired stack exists; the missing
                // stack is only logged.
                if (ImageStackConfig.getAcquiredImageStack() == null)
                    Debug.info("Acquisition/processing stack not available (2a)...");
                m_MainFrame.displayDataReviewModeUI();
            }
        });
        m_ModeMenu.add(reviewMenuItem);

        JMenuItem resultsMenuItem = new IUIMenuItem("Results");
        resultsMenuItem.setToolTipText("View results from a review scan analysis.");
        resultsMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ImageStackConfig.getAcquiredImageStack() == null)
                    Debug.info("Acquisition/processing stack not available (2b)...");
                m_MainFrame.displayAnalysisModeUI();
            }
        });

        m_ModeMenu.add(resultsMenuItem);

        m_ModeMenu.addSeparator();
        // Disabled for the Administrator, Analyst and Developer roles by setRolePermissions.
        m_DisplayServiceModeMenuItem = new IUIMenuItem("Service...");
        m_DisplayServiceModeMenuItem.setToolTipText("Open the service tool. Intended for use by GE.");
        m_DisplayServiceModeMenuItem.addActionListener(m_BoxerActions.getStartServiceAction());
        m_ModeMenu.add(m_DisplayServiceModeMenuItem);

        add(m_ModeMenu);
    }

    private void _buildApplicationMenu()
    {
        m_ApplicationMenu = new IUITopLevelMenu("Application");
        m_ApplicationMenu.setMnemonic(KeyEvent.VK_A);

        KeyStroke keystroke = null;

        m_PlateManagerMenuItem = new IUIMenuItem("Plate/Slide Manager...");
        m_PlateManagerMenuItem.setToolTipText("Create (or modify) plate and slide types.");
        m_PlateManagerMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayDeviceManagerUI();
            }
        });
        m_ApplicationMenu.add(m_PlateManagerMenuItem);
        
        m_ReportManagerMenuItem = new IUIMenuItem("Report Generator...");
        m_ReportManagerMenuItem.setToolTipText("Generate data reports from previous scans, and create new report types.");
        m_ReportManagerMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayReportManager();
            }
        });
        m_ApplicationMenu.add(m_ReportManagerMenuItem);
        
        m_PerformanceManagerMenuItem = new IUIMenuItem("Performance Manager...");
        m_PerformanceManagerMenuItem.setToolTipText("Modify software settings related to acquisition performance.");
        m_PerformanceManagerMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayPerformanceManagerDialog();
            }
        });
        m_ApplicationMenu.add(m_PerformanceManagerMenuItem);

        m_MergeImageStackTool = new IUIMenuItem("Merge Image Stacks...");
        m_MergeImageStackTool.setToolTipText("Merge image stacks (XDCE files) from previous scans. Create a single image stack from multiple image stacks.");
        m_MergeImageStackTool.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayMergeImageStackTool();
            }
        });
        m_ApplicationMenu.add(m_MergeImageStackTool);

        m_UserDefinedWavelengthManagerMenuItem = new IUIMenuItem("User-defined Channel Manager...");
        m_UserDefinedWavelengthManagerMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayUserDefinedWavelengthManagerUI();
            }
        });
        m_ApplicationMenu.add(m_UserDefinedWavelengthManagerMenuItem);

        m_TimeSeriesInfoTool = new IUIMenuItem("Time Series Scan Log...");
        m_TimeSeriesInfoTool.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TimeSeriesInfoDialog.getInstance().setVisible(true);
            }
        });
        m_ApplicationMenu.add(m_TimeSeriesInfoTool);

        
        m_ApplicationMenu.addSeparator();

        m_StartAcquisitionMenuItem = new IUIMenuItem("Start Scanning...");
        m_StartAcquisitionMenuItem.setToolTipText("Start a scan using the current acquisition protocol.");
        // Starts disabled; displayModeChanged, setScannerAvailable and the Analyst rule in
        // setRolePermissions are what turn it on.
        m_StartAcquisitionMenuItem.setEnabled(false);
        m_StartAcquisitionMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_BoxerToolBarData.runProtocolButtonIsPushed();
            }
        });
        m_ApplicationMenu.add(m_StartAcquisitionMenuItem);

        JMenu openImageStackMenu = new IUIMenu("Open Image Stack...");
        m_ApplicationMenu.add(openImageStackMenu);

        JMenuItem currentImageStackMenuItem = new IUIMenuItem("Current Image Stack...");
        currentImageStackMenuItem.setToolTipText("Open the current image stack and switch to review mode (XCDE file).");
        currentImageStackMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When no acquired stack exists, the current image stack stays as it was, and the
                // review views below are still refreshed with it.
                ImageStack imagestack = ImageStackConfig.getAcquiredImageStack();

                if (imagestack != null)
                {               
                    ImageStackConfig.setCurrentImageStack(imagestack);
                }
                else
                {
                    Debug.info("There are currently no image stacks to open.");
                }

                m_MainFrame.displayDataReviewModeUI();
                // The analysis UI and, when one is registered, the data-review renderer's model
                // are both pointed at the same current stack so the two views agree.
                BoxerAppWindow.getAnalysisUI().setCurrentImageStack(
                    ImageStackConfig.getCurrentImageStack());

                // The renderer is looked up by the key "DataReview"; if nothing is registered
                // under that key the model update is skipped.
                DataReviewOverviewRenderer drOverviewRenderer = 
                    (DataReviewOverviewRenderer) ComponentRepository.getSharedInstance().get("DataReview");                
                // set current DR Jacket
                if (drOverviewRenderer != null)
                    drOverviewRenderer.getDataReviewModel().setDRImageStack(ImageStackConfig.getCurrentImageStack());
            }
        });

        openImageStackMenu.add(currentImageStackMenuItem);

        JMenuItem fileImageStackMenuItem = new IUIMenuItem("File...");
        fileImageStackMenuItem.addActionListener(m_BoxerActions.getOpenImageStackFileAction());
        openImageStackMenu.add(fileImageStackMenuItem);

        // Starts disabled; menuSelected re-evaluates it every time the Application menu opens.
        m_AccessProtocolMenuItem = new IUIMenuItem("Access Protocol...");
        m_AccessProtocolMenuItem.setEnabled(false);
        m_AccessProtocolMenuItem.addActionListener(m_BoxerActions.getAccessProtocolAction());
        m_ApplicationMenu.add(m_AccessProtocolMenuItem);

        // The menu listener runs on each opening of the Application menu, so the Access Protocol
        // item reflects the access state at that moment and not at build time.
        m_ApplicationMenu.addMenuListener(this); // Used to verify that the user has access to this menu item.

        m_ApplicationMenu.addSeparator();
        
        // The whole Hardware submenu is disabled by setScannerBusy and enabled again by
        // setScannerAvailable, so none of its items can be used while the scanner is busy.
        m_HardwareMenu = new IUIMenu("Hardware");
        m_ApplicationMenu.add(m_HardwareMenu);

        m_EjectMenuItem = new IUIMenuItem("Eject plate/slide", EjectButton.EJECT_ICON);
        // Sets the initial Load/Eject label from the scanner's door state; later changes arrive
        // through evtIcsScannerStatus.
        _updateEjectMenuItem();
        m_EjectMenuItem.addActionListener(new EjectAction());
        m_HardwareMenu.add(m_EjectMenuItem);
        
        // Which hardware items exist depends on instrument flags read once here, such as Cytell,
        // laser autofocus, confocal and dev mode; later changes to those flags do not rebuild this
        // menu.
        if (!BaseApplication.getInstance().isCytell())
        {
            final JMenuItem cleanLensMenuItem = new IUIMenuItem("Clean objective lens...");
            cleanLensMenuItem.addActionListener(m_BoxerActions.getDisplayCleanLensInternalFrameAction());
            m_HardwareMenu.add(cleanLensMenuItem);
        }
        
        final JMenuItem flatFieldCorrectionMenuItem = new IUIMenuItem("Measure flat-field correction...");
        flatFieldCorrectionMenuItem.addActionListener(m_BoxerActions.getDisplayFlatFieldCorrectionInternalFrameAction());
        m_HardwareMenu.add(flatFieldCorrectionMenuItem);

        final JMenuItem chromaticRegistrationMenuItem = new IUIMenuItem("Measure chromatic correction...");
        chromaticRegistrationMenuItem.addActionListener(m_BoxerActions.getDisplayChromaticRegistrationInternalFrameAction());
        m_HardwareMenu.add(chromaticRegistrationMenuItem);

        if (BaseApplication.getInstance().hasLaserAF())
        {
            final JMenuItem laserAutofocusMenuItem = new IUIMenuItem("Laser autofocus trace...");
            keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK);
            laserAutofocusMenuItem.setAccelerator(keystroke);
            laserAutofocusMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Reuses the dialog while it exists; windowClosed clears the field so a closed
                    // dialog is not shown again.
                    if (m_LaserAutofocusTestDialog == null)
                        m_LaserAutofocusTestDialog = new LaserAutofocusHardwareTestDialog(m_MainFrame,
                            BoxerAppWindow.getSharedInstance().getScanManager(), false);
                    // A new window listener is attached on each selection, including when an
                    // existing dialog is reused.
                    m_LaserAutofocusTestDialog.addWindowListener(new WindowAdapter()
                    {
                        public void windowClosed(WindowEvent e)
                        {
                            m_LaserAutofocusTestDialog = null;
                        }
                    });                    
                    m_LaserAutofocusTestDialog.setVisible(true);
                }
            });
            m_HardwareMenu.add(laserAutofocusMenuItem);
        }

        if (BaseApplication.getInstance().isConfocal())
        {
            final JMenuItem refreshApertureCalibrationMenuItem = new IUIMenuItem(
                "Refresh aperture calibration...");
            refreshApertureCalibrationMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Warn when the scanner name is 'ask'
                    BoxerApplicationConfigInfo moduleConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
                    
                    // With the host name "ask" the procedure still runs after the warning; the
                    // dialog is informational only.
                    if (moduleConfig.getConfiguredScannerHostName().equalsIgnoreCase("ask"))
                    {
                        JOptionPane.showMessageDialog(m_MainFrame, "<HTML>"
                            + "The Refresh Aperture Calibration procedure may not work when the scanner name is 'ask'."
                            + "<BR><BR>To use the calibration procedure, do either of the following:"
                            + "<BR> - reconfigure the workstation and scanner to use a direct network connection."
                            + "<BR> - provide the scanner name in support_tools/scanner_name.txt",
                             "'Ask' scanner name not fully supported", JOptionPane.WARNING_MESSAGE);
                    }

                    // Select/activate the calibration trays
                    new NewProtocolFileAction(m_MainFrame).actionPerformed(null);

                    // Uses the first key the map's iterator returns; the map must hold at least
                    // one entry, or next() throws NoSuchElementException.
                    String plateTypeName = moduleConfig.getApertureCalibrationMapList().keySet().iterator().next();
                                           
                    // If the plate type named by that key is not among the known plates, the
                    // device is left unchanged and the calibration dialog still opens.
                    if (PlateConfig.getPlates().get(plateTypeName) != null)
                    {
                        new ChangeDeviceAction().execute((IDevice)PlateConfig.getPlates().get(plateTypeName));
                        
                    }
                    
                    SelectApertureCalibrationDialog apertureCalDialog = null;
                    apertureCalDialog = SelectApertureCalibrationDialog.getSharedInstance(m_MainFrame);
                    apertureCalDialog.open();
                }
            });
            m_HardwareMenu.add(refreshApertureCalibrationMenuItem);
        }

        if (BaseApplication.isBoxer())
        {
            final JMenuItem illuminatorInfoMenuItem = new IUIMenuItem("Illuminator...");
            illuminatorInfoMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    LampInfoDialog dlg = LampInfoDialog.getSharedInstance(m_MainFrame);
                    dlg.refresh();
                    dlg.setVisible(true);
                }
            });
            m_HardwareMenu.add(illuminatorInfoMenuItem);
        }
        
         
        if (BaseApplication.getInstance().isConfocal())
        {
            final JMenuItem laserHomeMenuItem = new IUIMenuItem("Laser homing...");
            laserHomeMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    LaserHomeDialog dlg = LaserHomeDialog.getSharedInstance(m_MainFrame);
                    dlg.refresh();
                    dlg.setVisible(true);
                }
            });
            m_HardwareMenu.add(laserHomeMenuItem);
        }
        
        // Laser hours needs both a confocal instrument and dev mode; the other confocal items need
        // only the confocal flag.
        if (BaseApplication.getInstance().isConfocal() && BaseApplication.isDevMode())
        {
            final JMenuItem laserHourMenuItem = new IUIMenuItem("Laser hours...");
            laserHourMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    LaserHourInfoDialog dlg = LaserHourInfoDialog.getSharedInstance(m_MainFrame);
                    dlg.refresh();
                    dlg.setVisible(true);
                }
            });
            m_HardwareMenu.add(laserHourMenuItem);
        }
                
        if (BaseApplication.getInstance().hasLaserAF())
        {
            // This checkbox exists only with laser autofocus, while the Diagnostics copy always
            // exists; evtOthMainFrameRequest keeps both selections in step.
            m_SaveLafTraceMenuItem = new IUICheckBoxMenuItem("Save LAF Traces");
            m_SaveLafTraceMenuItem.setToolTipText("Save laser AF traces during scans. Every LAF will generate a CSV file next to the corresponding TIFF image. Enable this item when investigating LAF problems.");        
            m_SaveLafTraceMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The main window setter is called only when the checkbox state differs from
                    // the current mode, so a click that matches the current mode changes nothing.
                    boolean isSelected = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                    if (m_MainFrame.getIsLafTraceDiagnosticsMode() != isSelected)
                        m_MainFrame.setIsLafTraceDiagnosticsMode(isSelected);
                }
            });
            m_HardwareMenu.add(m_SaveLafTraceMenuItem);
        }
        
        // Runs the same capture action as Help > Capture Log Files.
        JMenuItem instrumentConnectDialogMenuItem = new IUIMenuItem("Upload instrument snapshot...");
        instrumentConnectDialogMenuItem.getAccessibleContext().setAccessibleDescription(
            "Capture Log Files to a ZIP File");
        instrumentConnectDialogMenuItem.addActionListener(m_BoxerActions.getCaptureLogFilesAction());
        m_HardwareMenu.add(instrumentConnectDialogMenuItem);        
        
        m_InstrumentShutdownMenuItem = new IUIMenuItem("Shutdown Instrument...", SimpleImageIcon.loadImageIcon("/images/shutdown.png"));
        m_InstrumentShutdownMenuItem.setToolTipText("Shutdown the instrument (and the workstation software)");
        m_InstrumentShutdownMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The default button is options[0], so pressing Enter in the dialog chooses
                // Shutdown.
                Object[] options = { "Shutdown", "Cancel" };
                int result = JOptionPane.showOptionDialog(m_MainFrame,
                    "Do you really want to shutdown the instrument and stop the software?",
                    "Shutdown Instrument", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);

                // Index 0 is "Shutdown" in the options array above. Any other result cancels.
                if (result != 0)
                {
                    return;
                }

                // The host is read before the worker starts, on the event thread, so the
                // background task uses the scanner host known when the user confirmed.
                String host = m_MainFrame.getScanManager().getScannerHostname();

                // Status text and a wait cursor are set here and the cursor is reset in done(),
                // whatever the outcome.
                m_MainFrame.displayStatus("Shutting down the instrument...");
                m_MainFrame.setCurrentCursor(Cursors.WAIT_CURSOR);

                SshParameters parms = new SshParameters(host, "root", "<password>");
                // The connection timeout is 2000 ms; the session timeout set inside the worker is
                // 5000 ms.
                parms.setConnectionTimeout(2000); // 2 seconds
                final Ssh ssh = new Ssh(parms);

                // The SSH work runs on a SwingWorker thread so the event thread stays free while
                // connecting; done() then runs back on the event thread to show the result.
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
                {
                    // Set only by the two catch blocks and read in done() to choose between
                    // exiting and restoring polling.
                    boolean failed = false;
                    protected Void doInBackground() throws Exception
                    {
                        try
                        {
                            Thread.currentThread().setName("ShutdownThread");

                            // Polling of the instrument is stopped before the power-off command is
                            // sent, and is restarted in done() only when the shutdown failed.
                            ScanManager.getSharedInstance().stopICSPollingThread();

                            ssh.setTimeout(5000);
                            ssh.connect();
                            // Sends a poweroff command line, ending in carriage return and line
                            // feed, over the session's output stream and flushes it so it is
                            // written before disconnecting.
                            String cmd = "poweroff\r\n";
                            OutputStream os = ssh.getOutputStream();
                            os.write(cmd.getBytes());
                            os.flush();
                        }
                        catch (SshException e)
                        {
                            m_MainFrame.displayStatus("Instrument shutdown failed", "Communication failure");
                            Debug.warn("Instrument shutdown failed", e);
                            failed = true;
                        }
                        catch (IOException e)
                        {
                            m_MainFrame.displayStatus("Instrument shutdown failed", "Communication failure");
                            Debug.warn("Instrument shutdown failed", e);
                            failed = true;
                        }
                        finally
                        {
                            // Disconnects in both the success and the failure path.
                            ssh.disconnect();
                        }
                        return null;
                    }

                    @Override
                    protected void done()
                    {
                        m_MainFrame.resetCurrentCursor();
                        if (!failed)
                        {
                            JOptionPane.showMessageDialog(BoxerAppWindow.getSharedInstance(),
                                    "Session complete.", "Instrument Disconnected.", JOptionPane.INFORMATION_MESSAGE);
                            // On success the user is told the session is complete and the JVM
                            // exits with status 0, ending the workstation software as well.
                            System.exit(0);
                        }
                        else        //restore polling if the shutdown fails
                        {
                            ScanManager.getSharedInstance().startICSPollingThread();
                        }
                    }
                };
                worker.execute();
            }
        });
        m_HardwareMenu.add(m_InstrumentShutdownMenuItem);

        m_ApplicationMenu.addSeparator();
        m_RoboticsMenuItem = new IUIMenuItem("Robotics / Remote Control...");
        m_RoboticsMenuItem.setToolTipText("Operate the instrument in remote control mode. The controlling device is often a plate loading robot.");
        m_RoboticsMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Main-frame listeners get an RC_UPDATE_UI request before the robotics dialog is
                // shown, so the request is handled before the dialog becomes visible.
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_UPDATE_UI, null, null);
                RoboticsControlDialog.getSharedInstance(m_MainFrame).setVisible(true);
            }
        });
        m_ApplicationMenu.add(m_RoboticsMenuItem);
        
        m_ApplicationMenu.addSeparator();
        m_ShowProcessingQueueMenuItem = new IUIMenuItem("Processing Queue...");
        m_ShowProcessingQueueMenuItem.setToolTipText("View the current processing queue. Monitor the progress of 3D deconvolution jobs.");
        m_ShowProcessingQueueMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The processing queue dialog is a shared instance; it is shown again with
                // whatever state it already holds.
                ProcessingQueueInfoDialog dlg = ProcessingQueueInfoDialog.getSharedInstance(m_MainFrame);
                dlg.setVisible(true);
            }
        });
        m_ApplicationMenu.add(m_ShowProcessingQueueMenuItem);
        
        add(m_ApplicationMenu);        
    }

    private void _buildVisualsMenu()
    {
        m_VisualsMenu = new VisualsMenu(ViewerToolBar.getVisualsString());
        add(m_VisualsMenu);
    }

    private void _buildDiagnosticsMenu()
    {
        // Built on every start but hidden at the end of this method; enableDiagnosticsMenu is what
        // makes it visible.
        m_DiagnosticsMenu = new IUITopLevelMenu("Diagnostics");
        m_DiagnosticsMenu.setMnemonic(KeyEvent.VK_D);

        JMenu developerMenu = new IUIMenu("Developer");

        KeyStroke keystroke = null;
        m_DiagSaveLafTraceMenuItem = new IUICheckBoxMenuItem("Save LAF Traces");
        m_DiagSaveLafTraceMenuItem.setToolTipText("Save laser AF traces during scans. Every LAF will generate a CSV file next to the corresponding TIFF image. Enable this item when investigating LAF problems.");        
        m_DiagSaveLafTraceMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean isSelected = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                if (m_MainFrame.getIsLafTraceDiagnosticsMode() != isSelected)
                    m_MainFrame.setIsLafTraceDiagnosticsMode(isSelected);
            }
        });
        m_DiagnosticsMenu.add(m_DiagSaveLafTraceMenuItem);
        
        final JMenuItem laserAutoFocusMenuItem = new IUIMenuItem("Laser Auto Focus");
        laserAutoFocusMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LaserAutoFocusSetupDialog.getSharedInstance(m_MainFrame).setVisible(true);
            }
        });
        m_DiagnosticsMenu.add(laserAutoFocusMenuItem);        
        
        // The separator, the field image generator and the Developer submenu with its lock/unlock
        // items are all added only when the full-diagnostics flag is true.
        if (m_DisplayFullDiagnosticsMenu)
            m_DiagnosticsMenu.addSeparator();

        if (m_DisplayFullDiagnosticsMenu)
        {
            final JMenuItem fieldViewerTestMenuItem = new IUIMenuItem("Field Image Generator...");
            fieldViewerTestMenuItem.addActionListener(m_BoxerActions.getDiagnosticFieldViewerTestAction());
            m_DiagnosticsMenu.add(fieldViewerTestMenuItem);
        }        

        if (m_DisplayFullDiagnosticsMenu)
        {
            developerMenu.addSeparator();
            m_DiagnosticsMenu.add(developerMenu);

            final JMenuItem lockEditorDocumentMenuItem = new IUIMenuItem("Lock Protocol Editor");
            lockEditorDocumentMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    BoxerAppWindow.getProtocolEditorWizardUI().lockUI();
                }
            });
            developerMenu.add(lockEditorDocumentMenuItem);

            final JMenuItem unlockEditorDocumentMenuItem = new IUIMenuItem("Unlock Protocol Editor");
            unlockEditorDocumentMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    BoxerAppWindow.getProtocolEditorWizardUI().unlockUI();
                }
            });
            developerMenu.add(unlockEditorDocumentMenuItem);
       }
         
        add(m_DiagnosticsMenu);
        
        // Hidden here after being added, so the menu keeps its place on the bar for when
        // enableDiagnosticsMenu shows it.
        m_DiagnosticsMenu.setVisible(false);
    }

    private void _buildHelpMenu()
    {
    	m_HelpMenu = new IUITopLevelMenu("Help");
        m_HelpMenu.setMnemonic(KeyEvent.VK_H);

        String applicationName = BaseApplication.getInstance().getApplicationName();
        KeyStroke keystroke = null;
        
        final ImageIcon helpIcon = SimpleImageIcon.loadImageIcon("/images/help.png");
        // Scales the help icon to 16 pixels wide; a height of -1 tells getScaledInstance to keep
        // the aspect ratio.
        helpIcon.setImage(helpIcon.getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH));

        // Cytell builds get no online help item or its separator; the Downloads item and
        // everything below it are added in every case.
        if (!BaseApplication.getInstance().isCytell())
        {
            JMenuItem helpMenuItem = new IUIMenuItem(applicationName + " Help", helpIcon);
            helpMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Get the browser specified by the user in preferences.
                    PreferenceConfigInfo prefConfig = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
                    // The help URL is looked up by the user's preferred browser name; when there
                    // is no match, the default help URL is launched instead.
                    HelpUrl url = BoxerConfigEngine.getSharedInstance().getAppConfig().getHelpUrl(prefConfig.getUserDefaultBrowserName());
                    
                    if (url == null)
                        url = HelpUrl.getDefaultHelpUrl();
    
                    //Launch the browser
                    url.launchBrowser(m_MainFrame);
                }
            });
            m_HelpMenu.add(helpMenuItem);
            m_HelpMenu.addSeparator();
        }

        JMenuItem downloadsMenuItem = new IUIMenuItem(applicationName + " Downloads...");
        downloadsMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                PreferenceConfigInfo prefConfig = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
                // Same lookup and fallback as the help item, using the download URL list.
                DownloadUrl url = BoxerConfigEngine.getSharedInstance().getAppConfig().getDownloadUrl(prefConfig.getUserDefaultBrowserName());
                
                if (url == null)
                    url = DownloadUrl.getDefaultDownloadUrl();

                //Launch the browser
                url.launchBrowser(m_MainFrame);
            }
        });
        m_HelpMenu.add(downloadsMenuItem);

        JMenuItem licenseAgreementMenuItem = new IUIMenuItem("License Agreement...");
        licenseAgreementMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LicenseAgreementDisplayDialog licenseDlg = LicenseAgreementDisplayDialog.getSharedInstance();
                licenseDlg.setVisible(true);
            }
        });

        m_HelpMenu.add(licenseAgreementMenuItem);

        m_HelpMenu.addSeparator();
        JMenuItem displayLogMenuItem = new IUIMenuItem("Display Log...", KeyEvent.VK_L);
        // Alt+L opens the log; Ctrl+L is used by the laser autofocus trace item when that item
        // exists.
        keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK);
        displayLogMenuItem.setAccelerator(keystroke);

        displayLogMenuItem.getAccessibleContext().setAccessibleDescription("Display Log");
        displayLogMenuItem.addActionListener(m_BoxerActions.getDisplayLogAction());
        m_HelpMenu.add(displayLogMenuItem);

        JMenuItem captureLogFilesMenuItem = new IUIMenuItem("Capture Log Files...");
        captureLogFilesMenuItem.getAccessibleContext().setAccessibleDescription("Capture Log Files to a ZIP File");
        captureLogFilesMenuItem.addActionListener(m_BoxerActions.getCaptureLogFilesAction());
        m_HelpMenu.add(captureLogFilesMenuItem);

        m_HelpMenu.addSeparator();
        JMenuItem versionMenuItem = new IUIMenuItem("About...", KeyEvent.VK_O);
        keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK);
        versionMenuItem.setAccelerator(keystroke);
        versionMenuItem.getAccessibleContext().setAccessibleDescription("About");
        versionMenuItem.addActionListener(m_BoxerActions.getAboutAction());
        m_HelpMenu.add(versionMenuItem);

        add(m_HelpMenu);
    }

    /**
     * Does nothing when called before the Diagnostics menu has been built.
     */
    public void enableDiagnosticsMenu()
    {
        if (m_DiagnosticsMenu != null)
            m_DiagnosticsMenu.setVisible(true);
    }

    /**
     * Only disables items and never re-enables them, so calling it again with a less limited role
     * leaves earlier disabling in place until another state change turns items back on.
     */
    public void setRolePermissions(String user, String role)
    {
        m_User =  user;
        m_Role = role;

        // Administrator, Developer and Service each lose one item; Analyst loses every
        // protocol-editing item plus Service mode and the plate manager.
        if (m_Role.equals("Administrator"))
        {
            m_DisplayServiceModeMenuItem.setEnabled(false);
        }
        else if (m_Role.equals("Analyst"))
        {
            m_NewMenuItem.setEnabled(false);
            m_SaveMenuItem.setEnabled(false);
            m_SaveAsMenuItem.setEnabled(false);
            if (m_ProtocolDesignerMenuItem != null)
                m_ProtocolDesignerMenuItem.setEnabled(false);
            m_DisplayServiceModeMenuItem.setEnabled(false);
            m_PlateManagerMenuItem.setEnabled(false);
            m_AccessProtocolMenuItem.setEnabled(false);
            if (m_VisualsMenu != null)
                m_VisualsMenu.getVisualsSaveAsMenuItem().setEnabled(false);
            if (m_UserDefinedWavelengthManagerMenuItem != null)
                m_UserDefinedWavelengthManagerMenuItem.setEnabled(false);

            // If the user is an Analyst, then enable Start Acquisition when the preview protocol exists.
            boolean analystPermission = ProtocolConfig.findProtocolByName("PREVIEW") != null;
            m_StartAcquisitionMenuItem.setEnabled(analystPermission);
        }
        else if (m_Role.equals("Developer"))
        {
            m_DisplayServiceModeMenuItem.setEnabled(false);
        }
        else if (m_Role.equals("Service"))
        {
            m_AssayDevelopmentMenuItem.setEnabled(false);
        }
    }

    /**
     * Re-enables Start Scanning after a display-mode switch, then reapplies the Analyst rule so an
     * Analyst without a "PREVIEW" protocol cannot start a scan.
     */
    public void displayModeChanged()
    {
        // While robotics remote control is active, the menu state is left as the robotics mode set
        // it.
        if (RoboticsServerSocketManager.isActive())
            return;
        // A scan in progress whose scan type is 3 also leaves the item's state unchanged.
        if (m_MainFrame.getScanManager().isScanInProcess() && m_MainFrame.getScanManager().getScanType() == 3)
            return;
        // Each listed mode turns the item on; any other display mode keeps the previous enabled
        // state.
        if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT)
        {
            m_StartAcquisitionMenuItem.setEnabled(true);
        }
        else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION)
        {
            m_StartAcquisitionMenuItem.setEnabled(true);
        }
        else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW ||
                 m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ANALYSIS)
        {
            m_StartAcquisitionMenuItem.setEnabled(true);
        }
        else if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE)
        {
            m_StartAcquisitionMenuItem.setEnabled(true);
        }
        // The role check runs after the mode branches, so an Analyst's result replaces whatever a
        // mode branch set.
        if (m_Role != null && m_Role.equals("Analyst"))
        {
            // If the user is an Analyst, then enable Start Acquisition whenever the preview protocol exists.
            boolean analystPermission = ProtocolConfig.findProtocolByName("PREVIEW") != null;
            m_StartAcquisitionMenuItem.setEnabled(analystPermission);
        }
    }

    /**
     * Blocks protocol file actions, recent-protocol entries, the Hardware submenu and Start
     * Scanning while the scanner is busy.
     */
    public void setScannerBusy()
    {
        m_StartAcquisitionMenuItem.setEnabled(false);
        m_HardwareMenu.setEnabled(false);
        // The robotics item stays usable only while robotics remote control is active, so remote
        // control can still be reached during a remotely driven scan.
        m_RoboticsMenuItem.setEnabled(RoboticsServerSocketManager.isActive());
        m_NewMenuItem.setEnabled(false);
        m_OpenMenuItem.setEnabled(false);
        m_SaveAsMenuItem.setEnabled(false);
        m_SaveMenuItem.setEnabled(false);
        m_MRUItems.setEnabled(false);
    }

    /**
     * Reverses setScannerBusy, reapplying role limits and the current protocol's access state; it
     * is also called when the current protocol changes or its lock state changes.
     */
    public void setScannerAvailable()
    {
        // While robotics remote control is active, the busy state set earlier stays in place and
        // nothing is re-enabled.
        if (RoboticsServerSocketManager.isActive())
        {
            return ;
        }
        m_StartAcquisitionMenuItem.setEnabled(true);


        // Same Analyst rule as in displayModeChanged: Start Scanning is on only when a "PREVIEW"
        // protocol exists.
        if (m_Role != null && m_Role.equals("Analyst"))
        {
            // If the user is an Analyst, then enable Start Acquisition whenever the preview protocol exists.
            boolean analystPermission = ProtocolConfig.findProtocolByName("PREVIEW") != null;
            m_StartAcquisitionMenuItem.setEnabled(analystPermission);
        }

        m_HardwareMenu.setEnabled(true);
        m_RoboticsMenuItem.setEnabled(true);

        // Analysts never get New, Save As or Save back; Open and the recent entries are allowed
        // for every role.
        if (m_Role.equals("Analyst"))
            m_NewMenuItem.setEnabled(false);
        else
            m_NewMenuItem.setEnabled(true);
        
        m_OpenMenuItem.setEnabled(true);
        m_MRUItems.setEnabled(true);
        
        if (m_Role.equals("Analyst"))
        {
            m_SaveAsMenuItem.setEnabled(false);
        }
        else
        {
            m_SaveAsMenuItem.setEnabled(true);
        }

        // Save depends on the access state and the role, re-evaluated each time the scanner becomes
        // available or the current protocol's lock changes.
        boolean enableProtocolEditing = true;
        // Example: a non-Analyst with a restricted access state gets Save disabled; the same user
        // with unrestricted access gets it enabled.
        if (m_MainFrame.getAccessState().isRestricted())
        {
            enableProtocolEditing = false;
        }

        m_SaveMenuItem.setEnabled(enableProtocolEditing && !m_Role.equals("Analyst"));
    }

    /**
     * Callers pass the state they want, but an Analyst always gets the visuals Save As disabled.
     */
    public void setEnabledStateOfVisualsSave(boolean state)
    {
        if (m_VisualsMenu != null)
        {
            // The role is compared directly here, so m_Role must not be null when this runs with a
            // visuals menu present.
            if (m_Role.equals("Analyst"))
                m_VisualsMenu.getVisualsSaveAsMenuItem().setEnabled(false);
            else
                m_VisualsMenu.getVisualsSaveAsMenuItem().setEnabled(state);
        }
    }

    public void setEnabledStateOfPrintImage(boolean state)
	{
	    // Each of these three setters ignores the call while its menu item is null.
	    if (m_PrintImageMenuItem != null)
		    m_PrintImageMenuItem.setEnabled(state);
	}

	public void setEnabledStateOfPropertiesImage(boolean state)
	{
	    if (m_PropertiesImageMenuItem != null)
		    m_PropertiesImageMenuItem.setEnabled(state);
	}

	public void setEnabledStateOfSaveAsImage(boolean state)
	{
	    if (m_SaveAsImageMenuItem != null)
		    m_SaveAsImageMenuItem.setEnabled(state);
	}

    public void loggedIn()
    {
        
    }

    public void logout()
    {

    }

    // IViewerImagePanelProvider interface
    public ViewerImagePanel getFocusedImagePanel()
    {
        return null;
    }

    public ZoomModel getZoomModel()
    {
        return null;
    }

    public ImageRoiTool getImageRoiTool()
    {
        return null;
    }

    public List<ViewerImagePanel> getAllImagePanels()
    {
        return null;
    }

    /**
     * Called each time a menu listened to by this bar opens; only the Application menu is handled.
     */
    public void menuSelected(MenuEvent e)
    {
        if (e.getSource() == m_ApplicationMenu)
        {
            AccessState accessState = m_MainFrame.getAccessState();

            // Analysts never get Access Protocol; for other roles it is enabled exactly while the
            // access state is restricted, which is when access can be requested.
            if (m_Role.equals("Analyst"))
            {
                m_AccessProtocolMenuItem.setEnabled(false);
            }
            else
            {
                m_AccessProtocolMenuItem.setEnabled(accessState.isRestricted());
            }
        }
    }

    public void menuDeselected(MenuEvent e)
    {
        
    }

    public void menuCanceled(MenuEvent e)
    {
        
    }

    /**
     * Handles only SAVE_LAF_TRACE_REQUEST, whose first value must be a Boolean; both LAF trace
     * checkboxes are set to it so they match each other and the request.
     */
    public void evtOthMainFrameRequest(OthMainFrameRequestEvent event)
    {
        if (event.getId() == OthMainFrameRequestEvent.SAVE_LAF_TRACE_REQUEST)
        {
            if (m_SaveLafTraceMenuItem != null)
                m_SaveLafTraceMenuItem.setSelected((Boolean)event.getValue1());
            // The Diagnostics checkbox is updated without a null check because
            // _buildDiagnosticsMenu always creates it.
            m_DiagSaveLafTraceMenuItem.setSelected((Boolean)event.getValue1());
        }
    }

    @Override
    public void evtOthProtocolLoaded(OthProtocolLoadedEvent event)
    {
        // Protocols with no backing file, such as one just created and not yet saved, are not
        // added to the recent list.
        if (event.getProtocol().getFileP() != null)
        {
            // The absolute path is stored, so the same file opened through different relative
            // paths gives one entry.
            addAndUpdateMRU(event.getProtocol().getFileP().getAbsolutePath());
        }
    }

    @Override
    public void evtCrtProtocol(CrtProtocolEvent event)
    {
        // For an Analyst the mode-based pass runs first and reapplies the "PREVIEW" rule;
        // setScannerAvailable then runs for every role.
        if (m_Role != null && m_Role.equals("Analyst"))
        {
            // If the user is an Analyst, then enable Start Acquisition whenever the preview protocol exists.
            displayModeChanged();
        }
        
        // A protocol change re-evaluates Save and the other protocol items against the new
        // protocol's access state; this returns early while robotics remote control is active.
        setScannerAvailable();
    }
    
    @Override
    public void evtPclLockState(PclLockStateEvent event)
    {
        // Lock changes on protocols other than the current one are ignored, because Save reflects
        // only the current protocol.
        if (event.isFromCurrentProtocol())
            setScannerAvailable();
    }

    @Override
    public void evtIcsScannerStatus(IcsScannerStatusEvent event)
    {
        // Only scanner-status events with ID 15 refresh the eject item; all other scanner-status
        // events are ignored here.
        if (event.getEventID() == 15)
        {
            _updateEjectMenuItem();
        }
    }

    /**
     * Relabels the eject item from the scanner's current load status so one item offers Load or
     * Eject as the door state allows.
     */
    private void _updateEjectMenuItem()
    {
        ICLoadStatus loadStatus = ICScanner.getSharedInstance().getLoadStatus();
        // The door state is derived from the open flag alone: an open door maps to
        // DOOR_OPEN_UNLOCKED and a closed door to DOOR_CLOSED_UNLOCKED.
        BoxerConfigConstants.DoorState doorState = loadStatus.isDoorOpen() ? BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED
            : BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED;

        switch (doorState)
        {
        case DOOR_OPEN_UNLOCKED:
            // With the door open the item offers loading, using the load icon.
            m_EjectMenuItem.setText("Load the plate/slide");            
            m_EjectMenuItem.setIcon(EjectButton.LOAD_ICON);
            break;
        case DOOR_CLOSED_LOCKED:            
        case DOOR_CLOSED_UNLOCKED:
            m_EjectMenuItem.setText("Eject the plate/slide");
            m_EjectMenuItem.setIcon(EjectButton.EJECT_ICON);
            break;
        default:
            break;
        }    
    }

    
    /**
     * Keeps the File menu's numbered recent-protocol items in step with the preference list,
     * rebuilding them on each update and tracking them so they can be removed or enabled as a
     * group.
     */
    private class MRUManager
    {
        private JMenu m_Menu;
        /**
         * Tracks exactly the items this manager inserted, so removal and enabling never touch the
         * fixed File menu items.
         */
        private List<JMenuItem> m_Items = new ArrayList<JMenuItem>();
        /**
         * Negative offset counted back from the menu's end; -2 places entries just above the final
         * separator and Exit.
         */
        private int m_Pos;
        
        public MRUManager(JMenu menu, int pos)
        {
            m_Menu = menu;
            m_Pos = pos;
        }
        
        /**
         * Reads the list from preferences on every call, with the most recently used path last, as
         * kept by addAndUpdateMRU.
         */
        protected List<String> getItems()
        {
            return PreferenceConfigInfo.getSharedInstance().getMostRecentAQPs();
        }
        
        /**
         * Applies to the items that exist now; entries built by a later updateMRUs start enabled.
         */
        public void setEnabled(boolean enable)
        {
            for (JMenuItem b : m_Items)
            {
                b.setEnabled(enable);
            }
        }

        /**
         * Removes the old entries first so repeated updates never leave duplicates, then rebuilds
         * from preferences.
         */
        public void updateMRUs()
        {
            for (JMenuItem item : m_Items)
            {
                m_Menu.remove(item);
            }
            m_Items.clear();

            List<String> mrus = getItems();
            JMenuItem item;
        
            int position;
            int menuCount = 0;
        
            // Use reverse order of menu.
            for (position = mrus.size() - 1; position >= 0; position--)
            {
                String mru = mrus.get(position);
                String mruAct = mru;

                // Labels run from "1:" upward, and each shows only the file name while the tooltip
                // and the open action keep the full path.
                item = new IUIMenuItem(Integer.toString(++menuCount) + ": " + _format(mrus.get(position)));
                item.addActionListener(new OpenProtocolFileAction(m_MainFrame, mruAct));
                item.setToolTipText(mruAct);
                // Since each insert grows the menu by one, the next item goes just below the
                // previous one; with [a, b, c] the menu reads 1: c, 2: b, 3: a.
                m_Menu.insert(item, m_Menu.getItemCount() + m_Pos);
                m_Items.add(item);
            }
        }
        
        /**
         * Returns the last path element, such as "plate1.xaqp" from a full path ending in that
         * name.
         */
        private String _format(String fullPath)
        {
            File file = new File(fullPath);
            
            return file.getName();
        }
    
    }

    /**
     * Moves an opened protocol path to the end of the preference list, adding it if new, keeps at
     * most 10 entries, saves the list back and rebuilds the menu entries.
     */
    public void addAndUpdateMRU(String aqpName)
    {
        List<String> mostRecentAQPs = PreferenceConfigInfo.getSharedInstance().getMostRecentAQPs();
        // A missing list in preferences is treated as empty.
        if (mostRecentAQPs == null)
        {
            mostRecentAQPs = new ArrayList<String>();
        }
        if (!mostRecentAQPs.contains(aqpName))
        {
            mostRecentAQPs.add(aqpName);

            // When a new path makes the list 11 long, the oldest entry at index 0 is dropped,
            // leaving 10.
            if (mostRecentAQPs.size() > 10)
            {
                mostRecentAQPs.remove(0);
            }            
        }
        else
        {
            // The path is appended before its old copy is removed; the old index is lower, so
            // removing it deletes the old copy. Example: [a, b, c] with a reopened becomes [a, b,
            // c, a] and then [b, c, a].
            int index = mostRecentAQPs.indexOf(aqpName);
            mostRecentAQPs.add(aqpName);
            mostRecentAQPs.remove(index);
        }
        
        // The list is written back to preferences before the menu is rebuilt, because updateMRUs
        // reads its entries from preferences.
        PreferenceConfigInfo.getSharedInstance().setMostRecentAQPs(mostRecentAQPs);
        
        m_MRUItems.updateMRUs();
        
    }

}
