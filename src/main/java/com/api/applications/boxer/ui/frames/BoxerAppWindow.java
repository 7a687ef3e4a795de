/*
 * Main application window: it builds the toolbar, the menu bar, a status bar with a device icon
 * tray, and a card pane that switches among the assay development, acquisition, data review and
 * analysis views. It registers itself with EventNotifier for scanner fault and status events,
 * image acquisition events, protocol events and main-frame request events, and turns them into
 * status text, progress-bar updates, wait cursors and UI lock or unlock calls. There is one
 * instance, made by createSharedInstance. The private constructor runs _init, which builds the
 * components, then the status bar, then the panels, then adds listeners, and ends with a fresh
 * protocol. The current protocol kept in ProtocolConfig and the ScanManager singleton are the
 * state that most methods share. Closing runs through _closeApplication, which checks for running
 * scans, background jobs and unsaved changes before it disconnects and calls System.exit.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.IncellConstants;
import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.Device;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolChange;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Times;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerFaultEvent;
import com.api.applications.boxer.events.IcsScannerFaultListener;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.LclDeviceManagerEvent;
import com.api.applications.boxer.events.LclDeviceManagerListener;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.events.PclDeviceEvent;
import com.api.applications.boxer.events.PclDeviceListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.events.PclNameEvent;
import com.api.applications.boxer.events.PclNameListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.ImageExplorerPoolManager;
import com.api.applications.boxer.managers.InternalFrameLayoutManager;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.managers.SavingToNetworkDriveManager;
import com.api.applications.boxer.robotics.RoboticsControlDialog;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.CaptureLogFilesAction;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.components.BoxerMenuBar;
import com.api.applications.boxer.ui.components.BoxerToolBar;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipRoundedStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipTimingUtil;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.components.userdefined.SaveConfirmWithDetailsDialog;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.AcquisitionByChannelRenderer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.MiniScanCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.datareview.renderers.RendererFactory;
import com.api.applications.boxer.ui.dialogs.AcquisitionSessionDialog;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.ChromaticRegistrationWizardDialog;
import com.api.applications.boxer.ui.dialogs.LaserAutoFocusPowerSetupDialog;
import com.api.applications.boxer.ui.dialogs.LaserAutoFocusSetupDialog;
import com.api.applications.boxer.ui.dialogs.MergeImageStacksDialog;
import com.api.applications.boxer.ui.dialogs.PerformanceManagerDialog;
import com.api.applications.boxer.ui.dialogs.ProcessingQueueInfoDialog;
import com.api.applications.boxer.ui.dialogs.ProtocolFileChooser;
import com.api.applications.boxer.ui.dialogs.TimeSeriesInfoDialog;
import com.api.applications.boxer.ui.dialogs.WaitingDialog;
import com.api.applications.boxer.ui.dialogs.service.ContinuousAcquisitionDialog;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceCache;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceManagerDialog;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.ui.frames.devicemanager.IUserDefinedWavelengthManagerUI;
import com.api.applications.boxer.ui.frames.devicemanager.UserDefinedWavelengthManagerDialog;
import com.api.applications.boxer.ui.frames.panels.AnalysisInternalFramePanel;
import com.api.applications.boxer.ui.frames.panels.Dashboard;
import com.api.applications.boxer.ui.frames.panels.IAnalysisUI;
import com.api.applications.boxer.ui.frames.panels.IChromaticRegistrationWizardUI;
import com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.applications.boxer.ui.frames.panels.ProtocolEditorWizardInternalFramePanel;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.applications.boxer.ui.panels.FocusFinderPanel;
import com.api.applications.boxer.ui.panels.ReportManager;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerPublic;
import com.api.applications.boxer.ui.panels.plateviewer.PlateViewerFramePanel;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.PlateSlideSelectionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.ui.test.IncellTestDialog;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.FlatFieldCalibrationManager;
import com.api.applications.boxer.utils.LaserAutoFocusDiagnosticsUtil;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.applications.boxer.utils.ProtocolFileChooserFilter;
import com.api.applications.boxer.utils.VisualFileChooserFilter;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICScannerToolInterface;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.DeconvolutionManager;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.Cursors;
import com.api.iwl.util.GuiUtil;
import com.api.iwl.util.PerfUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.NumberFormatter;

import org.python.util.PythonInterpreter;

/**
 * MainFrame contains the main menu bar and the primary task
 * panels. Also used to display the various informational
 * dialogs that have user interactions and look and feels.
 */
 
public class BoxerAppWindow extends JFrame 
												   implements IcsScannerFaultListener, ICScannerToolInterface, 
												   ImgAcquisitionListener, CrtProtocolListener, PclLockStateListener,
												   PclNameListener, PclDeviceListener, PclObjectiveLensListener,
												   OthMainFrameRequestListener,	IcsScannerStatusListener {

	/**
	 * Reasons that isSnapShotSetupOK appends to the caller's StringBuilder. Callers get only the
	 * first failing reason, because that method returns on the first failed check.
	 */
	public static final String SETUP_FAILURE_REASON_NO_OBJECTIVE = "Select an objective lens before using this feature.";
	public static final String SETUP_FAILURE_REASON_NO_POLYCHROIC = "Select a polychroic mirror before using this feature.";
	public static final String SETUP_FAILURE_REASON_NO_BINNING =	"Select the camera binning level before using this feature.";
	public static final String SETUP_FAILURE_REASON_INVALID_CHANNEL =	"Select the illumination and emission settings before using this feature.";
	public static final String SETUP_FAILURE_REASON_SCAN_IS_IN_PROGRESS =	"A scan is in progress";
	public static final String SETUP_FAILURE_REASON_ROBOTICS_IS_ENABLED =	"Robotics is enabled";
	public static final String SETUP_FAILURE_REASON_OUT_OF_AREA =	"The plate is not within the scannable area.";

	/**
	 * Tooltip texts for the status-bar icon tray. updateDoorIcon, updateHeaterIcon and
	 * updateCo2Icon pick from these so that the tooltip always matches the image they set.
	 */
	private static final String SCANNER_DOOR_IS_OPEN = "Scanner door is open";
	private static final String SCANNER_DOOR_IS_CLOSED = "Scanner door is closed";
	private static final String PLATE_HEATER_ON = "Plate heater(s) are On";
	private static final String PLATE_HEATER_OFF = "Plate heaters are Off";
	private static final String CO2_ON = "CO2 is On";
	private static final String CO2_OFF = "CO2 is Off";
	
	/**
	 * Display mode ids. String.valueOf of each id is also the card name under which _buildPanels
	 * adds a panel to m_SDIPane, so changing a value changes the card key as well.
	 * DISPLAY_MODE_SERVICE has no card: displayServiceModeUI opens the service console instead of
	 * switching cards.
	 */
	public static final int DISPLAY_MODE_NONE = 0;
	public static final int DISPLAY_MODE_ASSAY_DEVELOPMENT = 1;
	public static final int DISPLAY_MODE_ACQUISITION = 2;
	public static final int DISPLAY_MODE_DATA_REVIEW = 3;
	public static final int DISPLAY_MODE_SERVICE = 4;
	public static final int DISPLAY_MODE_ANALYSIS = 5;

	/**
	 * TAG_IMAGE_EXPLORER_VIEWER, TAG_PANEL_VIEWER and TAG_MULTI_CHANNEL_VIEWER are the card names
	 * shown in m_SDIPreviewPanelViewerHolder. The two tab indexes are public constants that this
	 * class does not read.
	 */
	public static final String TAG_IMAGE_EXPLORER_VIEWER = "ImageExplorerViewer";
	public static final String TAG_PANEL_VIEWER = "PanelViewer";
	public static final String TAG_MULTI_CHANNEL_VIEWER = "MultiChannelViewer";
	public static final int VIEW_PER_CHANNEL_TAB_INDEX = 0;
	public static final int VIEW_AS_COLOR_TAB_INDEX = 1;
	
	/**
	 * Default frame size. It is used when no size is stored in BoxerPreferences and by
	 * refreshWindowBounds.
	 */
	private static final int PREFERRED_WIDTH = 1560;
	private static final int PREFERRED_HEIGHT = 1160;
	
	private BaseApplication m_App = null;
	private String m_User = null;
	private String m_Role = "Default";
	/**
	 * Counts wait-cursor requests that are still open. setCurrentCursor increments it and
	 * resetCurrentCursor decrements it. The default cursor comes back only when the count reaches
	 * zero, so nested busy sections do not clear each other's cursor. F10 forces the count to 1
	 * and resets, which clears a stuck cursor.
	 */
	private static int s_CursorSentinel = 0;
	private boolean m_IsOriginalProtocolLockedByAdmin = false;
	private BoxerApplicationConfigInfo m_AppInfo = null;
	/**
	 * Set by updateUI from a fingerprint comparison: 1 means the locked fingerprint matched, 2 the
	 * unlocked one, 3 the unprotected one, and 0 none of them.
	 */
	private int m_CurrentProtocolType = 0;
	private ICScanner m_Scanner = null;
	private IProtocolEditorWizardUI m_PreviewProtocolEditorWizardUI  = null;
	private ProtocolByChannelRenderer m_ProtocolByChannelImageViewerUI = null;
	private IPlateViewerPublic m_PreviewPlateViewerUI = null;
	private AcquisitionByChannelRenderer m_AcquisitionByChannellImageViewerUI;
	private DataReviewOverviewRenderer m_DataReviewOverviewUI = null;
	private IAnalysisUI m_AnalysisUI = null;
	private IFlatFieldCorrectionUI m_FlatFieldCorrectionInternalFrame = null;
	private IChromaticRegistrationWizardUI m_ChromaticRegistrationInternalFrame = null;
	private IServiceConsoleUI m_ServiceConsoleUI = null;
	private IDeviceManagerUI m_DeviceManagerUI = null;
	private IUserDefinedWavelengthManagerUI m_UserDefinedWavelengthManagerUI = null;
	private ReportManager m_ReportManager = null;
	private AcquisitionSessionDialog m_AcquisitionSessionDialog;
	private ProcessingQueueInfoDialog m_ProcessingQueueInfoDialog ;
	private ImageIcon m_FrameIcon = null;
	private BoxerMenuBar m_BoxerMenuBar;
	private JDesktopPane m_JDesktopPane;
	private JLabel m_Status = null;
	/**
	 * Prefixes each entry in the tooltip history with a time stamp. It is only used inside the
	 * runnable in _updateStatusToolTip, which runs on the event dispatch thread, so this one
	 * formatter is not shared across threads.
	 */
	private SimpleDateFormat m_StatusDateStampFormatter = new SimpleDateFormat("HH:mm:ss: ");
	/**
	 * Tooltip history of status messages, oldest first and capped at 10 entries by
	 * _updateStatusToolTip.
	 */
	private ArrayList<String> m_StatusMessages = new ArrayList<String>();
	private String m_ErrorMessage = null;
	private BoxerBalloonTip m_StatusTip;
	private BoxerBalloonTipStyle m_StatusTipStyle;
	/**
	 * The last busy cursor requested. setCurrentCursor writes it before queuing the runnable that
	 * applies it to the glass pane.
	 */
	private Cursor m_CurrentCursor = new Cursor (Cursor.DEFAULT_CURSOR);
	private JFileChooser m_OpenProtocolFileChooser;
	private JFileChooser m_SaveProtocolFileChooser;
	private JFileChooser m_ReviewScanProtocolFileChooser;
	private JFileChooser m_ImageFileChooser;
	private JFileChooser m_VisualFileChooser;
	/**
	 * Modifier and letter key states, updated by the global AWT listener from _addKeyListener. The
	 * pressed combinations of these flags trigger the hidden shortcuts.
	 */
	private boolean m_CtrlKeyIsOn = false;
	private boolean m_ShiftKeyIsOn = false;
	private boolean m_DKeyIsOn = false;
	private boolean m_TKeyIsOn = false;
	private boolean m_AltKeyIsOn = false;
	/**
	 * Set when the user confirms shutdown during a running scan. The finished, cancelled and
	 * preview handlers in evtImgAcqusition check it and then disconnect and exit, which completes
	 * the shutdown that _closeApplication could not finish at once.
	 */
	private boolean m_ShouldCancelScanAndShutDownClient = false;
	private static BoxerAppWindow s_Instance = null;
	private ScanManager m_ScanManager = null;
	private ImageExplorerPoolManager m_ImageExplorerPoolManager = null;
	private FlatFieldCalibrationManager m_FlatFieldCalibrationManager = null;
	private ChromaticRegistrationManager m_ChromaticRegistrationManager = null;
	private InternalFrameLayoutManager m_InternalFrameLayoutManager = null;
	private int m_CurrentDisplayMode = DISPLAY_MODE_NONE;
	/**
	 * Starts equal to DISPLAY_MODE_NONE. displayServiceModeUI stores the mode that was active
	 * before service mode here.
	 */
	private int m_ModeBeforeServiceMode = m_CurrentDisplayMode;
	private boolean m_IsYAxisInverted = false;
	private long m_ParsingTime = 0;
	private NumberFormatter m_TimePointFormatter = null;
	/**
	 * The countdown thread for the current time-series wait. A new wait event or a scan cancel or
	 * failure aborts the old thread before anything else is done.
	 */
	private DisplayTimeSeriesWaitingTimeThread m_DisplayTimeSeriesWaitingTimeThread = null;
	/**
	 * Empty listener placed on the glass pane while a busy cursor is shown. Its presence makes the
	 * glass pane consume mouse clicks, so the panels underneath do not react.
	 */
	private final MouseAdapter m_mouseAdapter = new MouseAdapter() {};
	private JPanel m_SDIPane;
	private JPanel m_PreviewCardPanel;
	private JPanel m_AcquisitionCardPanel;
	private JPanel m_DataReviewCardPanel;
	private JPanel m_AnalysisCardPanel;
	private JPanel m_SDIPreviewPlateViewerHolder;
	private Dashboard m_PreviewDashboardPanel;
	private JPanel m_SDIPreviewDashboardHolder;
	private JPanel m_SDIAquisitionPlateViewerHolder;
	private JPanel m_SDIAcquisitionPanelViewerHolder;
	private JPanel m_SDIPreviewPanelViewerHolder;
	private JSplitPane m_SDIPreviewSplitter;
	private JPanel m_ImageExplorerHolder;
	private JProgressBar m_ProgressBar;
	private boolean m_ProtocolAccess = false;
	private boolean m_ValidatingProtocolChain = false;
	private JSplitPane m_WestSplitPane;
	/**
	 * Set to true on the first paint call and never reset.
	 */
	private boolean painted;
	private boolean m_IsLafTraceDiagnosticsMode = false;
	private JPanel m_StatusExtras;
	private JPanel m_IconTray;
	private JLabel m_HeaterStatusIcon;
	private JLabel m_DoorStatusIcon;
	private JLabel m_Co2StatusIcon;
	private JLabel m_PlateHeatingLicenseIcon;
	private JLabel m_3DDLicenseIcon;
	private JLabel m_TledLicenseIcon;
	private JPanel m_EastPane;
	private FocusFinderPanel m_FocusFinderUI;
	private FocusFinderZControl.Orientation m_Orientation;
	/**
	 * Status-tray images are loaded once per class and scaled to 16 pixels wide. A height of -1
	 * keeps the aspect ratio.
	 */
	private static Image s_DoorOpenUnlockedStatusImage = SimpleImageIcon.loadImageIcon("/images/door_open.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_DoorClosedLockedStatusImage = SimpleImageIcon.loadImageIcon("/images/door_lock_closed.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_DoorClosedUnlockedStatusImage = SimpleImageIcon.loadImageIcon("/images/door_closed.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_PlateHeaterOnStatusImage = SimpleImageIcon.loadImageIcon("/images/heater_on.gif").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_PlateHeaterOffStatusImage = SimpleImageIcon.loadImageIcon("/images/heater_off.gif").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_Co2OffStatusImage = SimpleImageIcon.loadImageIcon("/images/co2_off.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_Co2OnStatusImage = SimpleImageIcon.loadImageIcon("/images/co2_on.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_PlateHeatingLicenseImage = SimpleImageIcon.loadImageIcon("/images/plate_licensed.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_3DDLicenseImage = SimpleImageIcon.loadImageIcon("/images/3dd_licensed.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private static Image s_TledLicenseImage = SimpleImageIcon.loadImageIcon("/images/tled_licensed.png").getImage().getScaledInstance(16, -1, Image.SCALE_SMOOTH);
	private JSplitPane m_FfSplitPane;
	/**
	 * Progress-bar state, reset on each plate-scan start. m_ScannedFieldCount counts received
	 * panel images. m_NumScanFields is the estimated total, at least 1. m_ScanUpdateFreq is how
	 * many images pass between bar updates.
	 */
	private int m_ScannedFieldCount;
	private int m_NumScanFields = 1;
	private int m_ScanUpdateFreq = 1;
	private long m_ScanStartTime;
	/**
	 * While this is true, setCurrentCursor ignores busy-cursor requests.
	 */
	private Boolean m_ContAcqInProgress = false;
	private BoxerGlassPane m_GlassPane;
	private JSplitPane m_DataReviewHorizontalSplitPane;
	/**
	 * Makes displayDataReviewModeUI send DATA_REVIEW_FIRST_DISPLAY only once and DISPLAY_RENDERER
	 * on every later call.
	 */
	private boolean m_DataReviewFirstTime = true;
	private MiniScanCompositeRenderer m_MiniscanColorRenderer;
	private JSplitPane m_AcquisitionHorizontalSplitPane;
	private String m_MainFrameTitle;
	private boolean m_IsMiniScanShowing = false;
	/**
	 * Estimated minimum scan time in ms. At zero or below, _updateProgressBar uses the image-count
	 * fraction instead of elapsed time.
	 */
	private double m_MinScanTime = -1;
	private boolean m_IsMultiWell;
	/**
	 * For multi-well time series, the time estimate that _updateProgressBar refines while the
	 * first time point is still being scanned.
	 */
	private double m_MultiWellMinScanTime;
	private CleanLensDialog m_CleanLensInternalFrame;
	private ChromaticRegistrationWizardDialog m_ChromaticRegistrationWizard;

	/**
	 * Lazy singleton, synchronized so that two threads cannot build two frames. The first call
	 * runs the whole constructor, including _init, so it is slow and must come before any
	 * getSharedInstance call.
	 */
	public static synchronized BoxerAppWindow createSharedInstance() {
		if ( s_Instance == null ) {
			s_Instance = new BoxerAppWindow();
		}
		return s_Instance;
	}

	/**
	 * Uses identity, not equals: it is true only for the very AcquisitionProtocol object that
	 * ProtocolConfig holds as current, and false for any non-protocol argument.
	 */
	public static boolean filterCurrentProtocol(Object instance) {
		if (!(instance instanceof AcquisitionProtocol)) {
			return false;
		}
		AcquisitionProtocol protocol = (AcquisitionProtocol) instance;
		return (protocol == ProtocolConfig.getCurrentProtocol());
	}

	/**
	 * Each of these static getters looks up a component under the key that _buildPanels stored in
	 * ComponentRepository and casts it. Before _buildPanels has run, the key has not been stored
	 * yet.
	 */
	public static IAnalysisUI getAnalysisUI() {
		return ((IAnalysisUI) ComponentRepository.getSharedInstance().
				get("AnalysisReview"));
	}

	public static Dashboard getDashboardUI() {
		return ((Dashboard) ComponentRepository.getSharedInstance().
				get("Dashboard"));
	}

	public static DataReviewCompositeRenderer getDataReviewImageRenderer() {
		return ((DataReviewCompositeRenderer) ComponentRepository.getSharedInstance().
				get("DataReviewTopLevelPanel"));
	}

	public static DataReviewOverviewRenderer getDataReviewOverviewRenderer() {
		return ((DataReviewOverviewRenderer) ComponentRepository.getSharedInstance().
				get("DataReview"));
	}

	public static AcquisitionByChannelRenderer getAcquisitionByChannelRenderer() {
		return ((AcquisitionByChannelRenderer) ComponentRepository.getSharedInstance().
				get("MultiChannelImageView"));
	}

	public static ProtocolByChannelRenderer getProtocolByChannelRenderer() {
		return ((ProtocolByChannelRenderer) ComponentRepository.getSharedInstance().
				get("PanelViewer"));
	}

	public static IPlateViewerPublic getPlateViewerUI() {
		return ((IPlateViewerPublic) ComponentRepository.getSharedInstance().
				get("PlateViewer"));
	}

	public static IProtocolEditorWizardUI getProtocolEditorWizardUI() {
		return ((IProtocolEditorWizardUI) ComponentRepository.getSharedInstance().
				get("ProtocolWizard"));
	}

	/**
	 * The assert only checks when assertions are enabled. Otherwise this returns null before
	 * createSharedInstance has run, so callers that may run early use isReady first.
	 */
	public static synchronized BoxerAppWindow getSharedInstance() {
		assert s_Instance != null;
		return s_Instance;
	}

	public static boolean isReady() {
		return s_Instance != null;
	}

	/**
	 * Runs the full build through _init, then queues the divider settings on the event queue so
	 * they are computed after the frame has real sizes. Split-pane ratios given while the size is
	 * still zero would place the dividers wrongly.
	 */
	private BoxerAppWindow() {
		_init();

		//Do resizing of left/top splitter pane.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PerfUtil.PerfMark mark = PerfUtil.getMark(this);

				PreferenceConfigInfo.getSharedInstance().setColorScheme(BoxerAppWindow.this,
						PreferenceConfigInfo.getSharedInstance().getColorScheme(), true);

				// The west pane takes the wizard's preferred width as a share of the frame width,
				// plus padding, capped at 0.8. Example: 600 / 1560 = 0.385, plus 0.12 gives a
				// divider at 0.505.
				double width = (double) ((JComponent) getProtocolEditorWizardUI()).getPreferredSize().width / BoxerAppWindow.this.getWidth();
				final double maxRatio = .8;
				final double padding = .12;
				m_SDIPreviewSplitter.setDividerLocation(Math.min(maxRatio, width + padding));

				// Same idea for the vertical split. Example: a wizard preferred height of 700 in a
				// 1160-high frame gives 0.603 + 0.1 = 0.703, which is under the 0.9 cap.
				final double height = (double) ((JComponent) getProtocolEditorWizardUI()).getPreferredSize().height / BoxerAppWindow.this.getHeight();
				final double minRatio = .1;
				final double maxHeightRatio = .9;
				m_WestSplitPane.setDividerLocation(Math.min(maxHeightRatio, height + minRatio));
				
				// A divider at 0.0 or 1.0 collapses the focus finder area. Which end to use
				// depends on whether it sits left (vertical orientation) or bottom (horizontal
				// orientation).
				m_FfSplitPane.setDividerLocation(m_Orientation == FocusFinderZControl.Orientation.VERTICAL ? 0.0 : 1.0);
				
				m_DataReviewHorizontalSplitPane.setDividerLocation(0.4);
				m_AcquisitionHorizontalSplitPane.setDividerLocation(0.4);
				mark.mark("_init: set dividers");
			}
		});
	}

	/**
	 * Warns from 90% of the configured maximum bulb age and shows an error once the maximum is
	 * reached. Example: with a maximum of 2000 hours, 1800 to under 2000 gives the warning dialog,
	 * 2000 or more the error, and below 1800 nothing is shown.
	 */
	public void checkBulbAge () {
		Debug.debug("Checking bulb age");
		float maxAllowedAge = m_AppInfo.getMaxBulbAgeInHours ();
		float currentAge = m_Scanner.getLamp ().getBulbAge_hours ();
		if ( currentAge >= 0.9f * maxAllowedAge ) {
			// Warning users about the running hours of bulb.
			String message = "The illuminator bulb should be replaced soon." ;
			String info = "Current age: " + currentAge + " hours\n" +
			"Maximum allowed age: " + maxAllowedAge + " hours";
			if (currentAge < maxAllowedAge) {
				JOptionPane.showMessageDialog(this, info, message,
						JOptionPane.WARNING_MESSAGE);
			} else {
				message = "The illuminator bulb must be replaced." ;
				JOptionPane.showMessageDialog(this, info, message,
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

		/**
		 * Returns true when the lamp is on. With a dialog, Proceed returns true and tells
		 * ScanManager to run the plate scan without requiring the lamp; Cancel or closing the
		 * dialog returns false. Without a dialog, an off lamp only posts a status and the result
		 * stays true. Any exception while querying returns false.
		 */
		public boolean checkLampStatusBeforeScan(boolean isWithDialog) {
		boolean result = true;
	try {
		boolean isLampOn = m_ScanManager.isLampOn();
		if (!isLampOn) {
	        // Prompt the user for the lamp is not turned on
		if (isWithDialog) {
	            Object[] options = {"Proceed", "Cancel"};
	            int answer = JOptionPane.showOptionDialog(this,
	                    "The illuminator is off",
	                    "Illuminator status",
	                    JOptionPane.YES_NO_OPTION,
	                    JOptionPane.QUESTION_MESSAGE,
	                    null,
	                    options,
	                    options[0]);
	            if (answer == JOptionPane.YES_OPTION) {
	        result = true;
	                m_ScanManager.setShouldProcessPlateScanWithLampOn(false);
	            } else if (answer == JOptionPane.NO_OPTION) {
	                result = false;
	            } else {
		    result = false;
		}
		} else {
	        displayStatus ("The illuminator is off");
		}
		}
	} catch (Exception ex) {
		Debug.warn(this, "Failed to check the illuminator status before the scan", ex);
	result = false;
	}
		return result;
	}

	/**
	 * True empties the plate viewer through PlateViewerManager and asks for a clear-and-redraw.
	 * False only asks listeners to update the preview.
	 */
	public void clear (boolean isEntirePlateViewer) {
		if ( isEntirePlateViewer ) {
			PlateViewerManager.getSharedInstance().clean();
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PLATE_VIEW_CLEAR_PREVIEW_AND_REDRAW_REQUEST, null, true);
		} else {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PLATE_VIEW_UPDATE_PREVIEW, null, true);
		}
	}

	public void clearImageDataReviewMode (){
		_displayModeChanged();
	}

	public void closeApplication (){
		_closeApplication();
	}

	/**
	 * Installs a new empty protocol, marks it as not accessed with an unknown type, clears the
	 * well list, pushes the default plate config and clears the plate view and UI. The fingerprint
	 * and change codes are reset in a later event-queue task, so updates queued by the calls above
	 * run first and the new protocol then counts as unchanged.
	 */
	public void createNewProtocol(){
		ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol (true));
		 setProtocolAccessed(false);
		setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_UNKNOWN);
		ProtocolConfig.setCurrentProtocol(ProtocolConfig.getCurrentProtocol());
		WellInfoModel.getCurrentProtocolInstance().clearWellInfoList();
		EventNotifier.notifyOthPlateViewListeners(this,OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED,ProtocolConfig.mapDeviceToPlateTypeConfigInfo(ProtocolConfig.getCurrentProtocol().getDevice()));
		clear(true);
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_CLEAR_UI,null,null);
		updateGUI();
		
		SwingUtilities.invokeLater(new Runnable () { public void run() {
			/* Set as non-changed protocol. */
			m_PreviewProtocolEditorWizardUI.setProtocolFingerprint(ProtocolConfig.getCurrentProtocol(), false);
                ProtocolConfig.getCurrentProtocol().clearChangeCodes();
		}});
	}

	/**
	 * Linear search with equals over the desktop pane's direct children only. Nested components
	 * are not found.
	 */
	public boolean desktopPaneContains ( Component desiredComponent ) {
		boolean result = false;
		int count = m_JDesktopPane.getComponentCount();
		for ( int index = 0; index < count; index++ ) {
			if ( m_JDesktopPane.getComponent(index).equals(desiredComponent)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Reacts only to device changes of the current protocol. It refreshes the option panel, checks
	 * the objective against the plate for laser autofocus, pushes the new plate config, remembers
	 * the device as the last one used and logs the nominal focus.
	 */
	public void evtPclDevice(PclDeviceEvent obj){
		if (obj.isFromCurrentProtocol()) {
			m_PreviewProtocolEditorWizardUI.getAcquisitionOptionCardPanel().updateGuiInfoFromProtocol();
			isPlateObjectiveLAFComboValid();
			EventNotifier.notifyOthPlateViewListeners(this,OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED,ProtocolConfig.mapDeviceToPlateTypeConfigInfo(obj.getNewDevice()));
			/* The device is changed - we will need a new snapshot.  Clear the plate viewer. */
			clear(!obj.isEditedOnly());

			BoxerConfigEngine.getSharedInstance().getBoxerPreferences().setLastDevice(obj.getNewDevice());
			ScanManager smgr = ScanManager.getSharedInstance();
			if (smgr.getCurrentLens() != null) {
				// The logged focus is the device's nominal focus plus the current lens Z shift,
				// with one decimal. Example: 1500.0 plus 12.5 is logged as "NOMINAL FOCUS:
				// 1512.5". It is skipped when no lens is known.
				smgr.addLogNote(String.format("\"NOMINAL FOCUS: %.1f\"", obj.getNewDevice().calculateNominalFocus_um() + smgr.getCurrentLens().getZShift()));
			}
		}
	}

	/**
	 * The plate viewer is one shared component. Adding it to the acquisition holder takes it out
	 * of the preview holder, because a Swing component has only one parent.
	 * displayAssayDevelopmentModeUI adds it back there. The channel names are refreshed before the
	 * card is shown.
	 */
	public void displayAcquisitionModeUI(){
		setCurrentDisplayMode(DISPLAY_MODE_ACQUISITION);
		updateMultiChannelImageViewerWavelengthInfo(m_AcquisitionByChannellImageViewerUI);
		EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.DISPLAY_MODE, DISPLAY_MODE_ACQUISITION);
		m_SDIAquisitionPlateViewerHolder.add((Component) m_PreviewPlateViewerUI, BorderLayout.CENTER);
		m_SDIAcquisitionPanelViewerHolder.add(m_AcquisitionByChannellImageViewerUI, BorderLayout.CENTER);
		m_SDIAcquisitionPanelViewerHolder.revalidate();

		((CardLayout) m_SDIPane.getLayout()).show(m_SDIPane, String.valueOf(DISPLAY_MODE_ACQUISITION));
		_displayModeChanged();
	}

	public void displayAnalysisModeUI(){
		setCurrentDisplayMode(DISPLAY_MODE_ANALYSIS);
		((CardLayout) m_SDIPane.getLayout()).show(m_SDIPane, String.valueOf(DISPLAY_MODE_ANALYSIS));
		_displayModeChanged();
	}

	/**
	 * Moves the shared plate viewer back into the preview holder before showing the assay
	 * development card. Without this step the card would show no plate viewer after acquisition
	 * mode.
	 */
	public void displayAssayDevelopmentModeUI(){
		setCurrentDisplayMode(DISPLAY_MODE_ASSAY_DEVELOPMENT);
		EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.DISPLAY_MODE, DISPLAY_MODE_ASSAY_DEVELOPMENT);
		// show preview plate viewer.
	  	m_SDIPreviewPlateViewerHolder.add((Component) m_PreviewPlateViewerUI, BorderLayout.CENTER);
	  	m_SDIPane.setVisible(true);
	  	((CardLayout) m_SDIPane.getLayout()).show(m_SDIPane, String.valueOf(DISPLAY_MODE_ASSAY_DEVELOPMENT));
	  	
		_displayModeChanged();
	}

	/**
	 * Detaches whatever occupies the CENTER slot from the BorderLayout and puts the given
	 * component there. removeLayoutComponent only drops it from the layout;
	 * displayDataReviewImageExplorer removes it from the container.
	 */
	public void setActiveImageExplorer(Component component) {
		final String CENTER = BorderLayout.CENTER;
		BorderLayout layout = (BorderLayout) m_ImageExplorerHolder.getLayout();
		Component comp = layout.getLayoutComponent(CENTER);
		if (comp != null) {
			layout.removeLayoutComponent(comp);
		}
		m_ImageExplorerHolder.add(component, CENTER);
		m_ImageExplorerHolder.revalidate();
	}
	
	/**
	 * Returns the CENTER component of the explorer holder only when it is a
	 * DataReviewCompositeRenderer, otherwise null.
	 */
	public DataReviewCompositeRenderer getActiveImageExplorer() {
		final String CENTER = BorderLayout.CENTER;
		BorderLayout layout = (BorderLayout) m_ImageExplorerHolder.getLayout();
		Component comp = layout.getLayoutComponent(CENTER);
		if ((comp != null) && (comp instanceof DataReviewCompositeRenderer)) {
			return ((DataReviewCompositeRenderer) comp);
		} else {
			return null;
		}
	}
	
	/**
	 * Must run on the event dispatch thread. A different old explorer goes back to the pool
	 * manager. It is removed from the holder only when a replacement is given; with a null
	 * argument it is released but the holder keeps showing it, and nothing new is added.
	 */
	public void displayDataReviewImageExplorer (DataReviewCompositeRenderer component) {
		assert SwingUtilities.isEventDispatchThread();
		
		// Release any existing Image Explorer.
		Component oldComp = getActiveImageExplorer();
		if ((oldComp != component) && (oldComp != null) && (oldComp instanceof DataReviewCompositeRenderer)) {
			if (component != null) {
				m_ImageExplorerHolder.remove(oldComp);
			}
			getImageExplorerPoolManager().releaseImageExplorerInstance((DataReviewCompositeRenderer) oldComp);
		}
		if (component != null) {
			m_ImageExplorerHolder.setVisible(true);
			m_ImageExplorerHolder.add(component, BorderLayout.CENTER);
			setActiveImageExplorer(component);
			m_ImageExplorerHolder.revalidate();
		}
	}
	
	/**
	 * Warns first when background work may leave data incomplete. Pending deconvolution jobs take
	 * priority over pending network saves, so at most one of the two messages is shown. Then the
	 * mode is switched and the renderer request is sent.
	 */
	public void displayDataReviewModeUI(){
		if ( DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().getQueueSize() > 0 ) {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
				"Deconvolution Jobs in Progress",
				"Deconvolution Jobs are being processed. Not all data may be available. See the Processing Queue Dialog for details.");
		} else if ( SavingToNetworkDriveManager.getSharedInstance ( this ).getBackgroundJobQueue().getQueueSize() > 0) {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
				"Save To Network Jobs in Progress", "Save To Network Jobs are being processed. Not all data may be available. See the Processing Queue Dialog for details.");	
		}
		setCurrentDisplayMode(DISPLAY_MODE_DATA_REVIEW);
		if (m_DataReviewFirstTime) {
			EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.DATA_REVIEW_FIRST_DISPLAY, null, true);
			m_DataReviewFirstTime =false;
		} else {
			EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.DISPLAY_RENDERER, null, true);
		}
		((CardLayout) m_SDIPane.getLayout()).show(m_SDIPane, String.valueOf(DISPLAY_MODE_DATA_REVIEW));
		_displayModeChanged();
	}

	/**
	 * The device manager dialog is created once, and the listener is attached only then, so
	 * reopening does not add a second listener.
	 */
	public void displayDeviceManagerUI () {
		if (m_DeviceManagerUI == null) {
			m_DeviceManagerUI = DeviceManagerDialog.getSharedInstance(this);
			_addDeviceManagerListener ();
		}
		((Component) m_DeviceManagerUI).setLocation(30, 30);
		m_DeviceManagerUI.open ();
	}

	public void displayReportManager(){
		m_ReportManager.setLocation(30, 30);
		m_ReportManager.setVisible(true);
	}

	public void displayPerformanceManagerDialog() {
		PerformanceManagerDialog.getSharedInstance().setLocation(300, 80);
		PerformanceManagerDialog.getSharedInstance().setVisible(true);
	}
	
	public void displayMergeImageStackTool() {
		MergeImageStacksDialog.getSharedInstance().setVisible(true);
	}

	/**
	 * The option pane's default buttons are replaced by one OK button, so that button has to close
	 * its dialog itself. Its listener walks up the parent chain until it finds the JDialog. The
	 * dialog is non-modal and always on top, so this call returns while the message is still
	 * shown.
	 */
	public void displayNonModalMessage( int type, String title, String message ) {
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			  Object obj = e.getSource();
			  // Find the parent dialog
			  while ( obj != null && !(obj instanceof JDialog) ) {
				  if (obj instanceof JComponent) {
					  obj = ((JComponent) obj).getParent();
				  } else {
					  obj = null;
				  }
			  }
			  if ( obj != null && obj instanceof JDialog ) {
				  ((JDialog) obj).dispose();
			  }
		  }
		});
		Object[] options = { okButton };
		JOptionPane pane = new JOptionPane(message, type);
		pane.setOptions(options);
		JDialog dialog = pane.createDialog(this, title);
		dialog.setModal(false);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
	}

	/**
	 * The error dialog is skipped while the capture-log dialog is visible, so a second modal
	 * dialog does not appear over it.
	 */
	public void displayErrorMessage(String title, String text){
		CaptureLogFilesAction captureAction = (CaptureLogFilesAction)BoxerActions.getSharedInstance(this).getCaptureLogFilesAction();
		JDialog captureDialog = captureAction.getDialog();
		if ( !(captureDialog.isVisible()) ) { // To check the Capture is open, then no need to open error message.
			JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	public void displayWarningMessage(String title, String text){
		JOptionPane.showMessageDialog(this, text, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows a wait cursor and always restores the default in finally, also on early returns. When
	 * showing, burst-mode image stacks and stacks without images are skipped. Otherwise the well
	 * of the first image is found, the mini-scan renderer is reused from ComponentRepository or
	 * created, configured at index 0 and shown on the image-explorer card.
	 */
	public void displayMiniScanImageExplorer (boolean isShowing) {
		EventNotifier.notifyOthCursorWaitListeners();
		try {
			if (isShowing) {
					ImageStack imageStack = ImageStackConfig.getCurrentImageStack();
					// We don't display anything if we are on Burst mode
					if ((imageStack != null) && (imageStack.getProtocol().getPlateMap() != null) &&
							(imageStack.getProtocol().getPlateMap().getTimeSchedule() != null) &&
							(imageStack.getProtocol().getPlateMap().getTimeSchedule().isBurstMode())) {
						return;
					}
					if ((imageStack == null) || (imageStack.getImagesElement() == null) || (imageStack.getImagesElement().getImageSet() == null)) {
						displayStatus("No images were generated by the mini-scan");
						return;
					}
					// Turns the first image's well label into a well id for the renderer.
					String wellID = WellInfo.wellLabelToWellId(imageStack.getImagesElement().getImageSet()
							.toArray(new com.api.applications.boxer.data.imagestack.Image[1])[0].getWellLabel());
					int index = 0;
					m_MiniscanColorRenderer = (MiniScanCompositeRenderer) ComponentRepository.getSharedInstance().
							get("PreviewExplorer");
					if ( m_MiniscanColorRenderer == null ) {
						m_MiniscanColorRenderer = RendererFactory.createMiniscanColorRenderer( this );
						ComponentRepository.getSharedInstance().put("PreviewExplorer",
								m_MiniscanColorRenderer);
					}
					m_MiniscanColorRenderer.configure(imageStack, wellID,
							index, 0, 0);
					ComponentRepository.getSharedInstance().put("PreviewExplorer", m_MiniscanColorRenderer);
					m_SDIPreviewPanelViewerHolder.add(m_MiniscanColorRenderer ,TAG_IMAGE_EXPLORER_VIEWER);
					CardLayout layout = (CardLayout) m_SDIPreviewPanelViewerHolder.getLayout();
					layout.show(m_SDIPreviewPanelViewerHolder, TAG_IMAGE_EXPLORER_VIEWER);
					((Component) m_PreviewPlateViewerUI).requestFocusInWindow();
					m_IsMiniScanShowing = true;
			} else {
				 CardLayout layout = (CardLayout) m_SDIPreviewPanelViewerHolder.getLayout();
				 layout.show(m_SDIPreviewPanelViewerHolder, TAG_PANEL_VIEWER);
				 m_IsMiniScanShowing = false;
			}
		} finally {
			EventNotifier.notifyOthCursorDefaultListeners();
		}
	}
	
	public boolean isMiniScanShowing() {
		return m_IsMiniScanShowing;
	}

	/**
	 * Remembers the current mode before switching, so the previous view can be restored when
	 * service mode ends.
	 */
	public void displayServiceModeUI(){
		setModeBeforeServiceMode(m_CurrentDisplayMode);
		setCurrentDisplayMode(DISPLAY_MODE_SERVICE);
		m_ServiceConsoleUI.open();
	}

	/**
	 * Showing enables the split and then, on a later event-queue task when sizes are valid, sizes
	 * the pane to the focus finder's preferred size. Example for horizontal orientation: a
	 * preferred height of 200 in an 800-high split gives a divider at 1 - 0.25 = 0.75. Hiding
	 * pushes the divider to the collapsed end and disables dragging.
	 */
	public void displayInitialFocusFinder (boolean isDisplayed) {
		if ( isDisplayed ) {
			m_FfSplitPane.setEnabled(true);
			m_FocusFinderUI.setVisible(true);
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				final double m_preferredRatio = m_Orientation == FocusFinderZControl.Orientation.VERTICAL ? 
						(double) m_FocusFinderUI.getPreferredSize().width / m_FfSplitPane.getWidth() :
						1 - (double) m_FocusFinderUI.getPreferredSize().height / m_FfSplitPane.getHeight();
				m_FfSplitPane.setDividerLocation(m_preferredRatio);
			}});
			
		} else {
			m_FfSplitPane.setDividerLocation(m_Orientation == FocusFinderZControl.Orientation.VERTICAL ? 0.0 : 1.0);
			m_FfSplitPane.setEnabled(false);
			m_FocusFinderUI.setVisible(false);
		}
	}
	
	public void displayStatus (String statusText) {
		displayStatus(statusText, true);
	}

	public void displayStatus (String caption, String statusText) {
		displayStatus(caption, statusText, true);
	}

	/**
	 * Blank or null text sets a single space, which keeps the label height. With a caption, the
	 * label shows "caption: text" and a balloon appears for 3 seconds. Without a caption, the
	 * label is only rewritten when the text changes. The tooltip history is only updated when
	 * updateTooltip is true.
	 */
	public void displayStatus (String caption, String statusText, boolean updateTooltip) {
		if ( statusText == null || statusText.trim().length() == 0) {
			m_Status.setText(" ");
		} else if (caption != null) {
			m_Status.setText(caption+ ": " + statusText);
			if (updateTooltip)
			_updateStatusToolTip(caption+ ": " + statusText);
			m_StatusTip.setCaption(caption);
			m_StatusTip.setText(statusText);
			BoxerBalloonTipTimingUtil.showTimedBalloon(m_StatusTip, 3000, false);
		} else if (!m_Status.getText().equals(statusText)) {
			m_Status.setText(statusText);
			if (updateTooltip)
				_updateStatusToolTip(statusText);
		}
		m_Status.repaint();
	}

	@Override
	public void displayStatus(String message, boolean updateTooltip) {
		displayStatus(null, message, updateTooltip);
	}


	/**
	 * For callers on the event dispatch thread that cannot wait for a normal repaint:
	 * paintImmediately draws the new text at once. Unchanged text is skipped.
	 */
	public synchronized void displayStatusDirect (String statusText) {
		assert SwingUtilities.isEventDispatchThread();
		if (!m_Status.getText().equals(statusText)) {
			m_Status.setText(statusText);
			m_Status.paintImmediately(0, 0, m_Status.getBounds().width, m_Status.getBounds().height);
			_updateStatusToolTip(statusText);
		}
	}

	/**
	 * Adds a message to the tooltip history. The work runs on the event dispatch thread: directly
	 * when already there, otherwise queued.
	 */
	private void _updateStatusToolTip (final String statusMessage) {
		/* The status label tooltip keeps a history of the last status messages. */
		if (statusMessage == null) {
			return;
		}

		final Runnable run = new RunnableWithArgs (statusMessage) { public void run() {
			/* Skip empty and position messages. */
			String sMsg = ((String) getArgs()[0]).trim();
			// Empty messages and stage-position messages are kept out of the history, so position
			// updates during stage moves do not push out real messages.
			if ((sMsg.isEmpty()) || (sMsg.startsWith("Position:"))) {
				return;
			}
			Debug.info("Status message: " + sMsg);
			sMsg = m_StatusDateStampFormatter.format(new Date()) + sMsg;
			// A message equal to the last entry is not added again. Because the comparison
			// includes the seconds stamp, "12:00:01: Done" twice in the same second is stored
			// once, but the same text a second later is stored twice.
			if (! ((m_StatusMessages.size() >= 1) && (sMsg.equals(m_StatusMessages.get(m_StatusMessages.size() - 1))) )) {
				m_StatusMessages.add(sMsg);
				// Keeps at most 10 entries by dropping the oldest.
				if (m_StatusMessages.size() > 10) {
					m_StatusMessages.remove(0);
				}
				String tooltip = "<HTML><B>Message History</B><UL>";
				// Builds the HTML list newest first, so the latest message is at the top of the
				// tooltip.
				for (int i = m_StatusMessages.size() - 1; i >= 0; i--) { // iterate from end of list to beginning
					tooltip += "<LI>" + m_StatusMessages.get(i) + "</LI>";
				}
				tooltip += "</UL>";
				m_Status.setToolTipText(tooltip);
			}
		}};

		if ( SwingUtilities.isEventDispatchThread() ) {
			run.run();
		} else {
			SwingUtilities.invokeLater(run);
		}
	}
	
	/**
	 * Sets the balloon text on a SwingWorker background thread and shows it for 6 seconds. Null or
	 * blank messages and a null caption show nothing.
	 */
	public void displayBalloonStatus (final String caption, final String statusMessage) {
		new SwingWorker<Void, Void> () {

			protected Void doInBackground() throws Exception {
				Thread.currentThread().setName("BalloonStatusBThread");
				if ( statusMessage != null && statusMessage.trim().length() !=0 && caption != null) {
					m_StatusTip.setCaption(caption);
					m_StatusTip.setText(statusMessage);
					BoxerBalloonTipTimingUtil.showTimedBalloon(m_StatusTip, 6000, false);
				}
				return null;
			}
		}.execute();
	}

	public void displayUserDefinedWavelengthManagerUI(){
		if ( m_UserDefinedWavelengthManagerUI == null ) {
			m_UserDefinedWavelengthManagerUI = UserDefinedWavelengthManagerDialog.getSharedInstance(this);
		}
		((Component) m_UserDefinedWavelengthManagerUI).setLocation (30,30);
		m_UserDefinedWavelengthManagerUI.open();
	}

	/**
	 * Makes the dialog visible from the worker's background thread, so this method returns at once
	 * with the dialog. done disposes it once doInBackground has returned.
	 */
	public WaitingDialog displayWaitingDialog(String message){
		final WaitingDialog waitDialog = new WaitingDialog (this);
		waitDialog.setMessage(message);
	    new SwingWorker<Void, Void>() {
        	
            protected Void doInBackground() throws Exception {
            	Thread.currentThread().setName("WaitDialogBThread");
                waitDialog.setAlwaysOnTop(true);
            	waitDialog.setVisible(true);
                return null;
            }
            
            @Override
            protected void done() {
            	waitDialog.dispose ();
            }
        }.execute();
		return waitDialog;
	}

	public AcquisitionSessionDialog getAcquisitionSessionDialog(){
		return m_AcquisitionSessionDialog;
	}

	public BoxerMenuBar getBoxerMenuBar(){
		return m_BoxerMenuBar;
	}

	public Cursor getCurrentCursor () {
		return m_CurrentCursor;
	}

	public int getCurrentDisplayMode() {
		return m_CurrentDisplayMode;
	}

	public int getModeBeforeServiceMode(){
		return m_ModeBeforeServiceMode;
	}

	public int getCurrentProtocolType(){
		return m_CurrentProtocolType;
	}

	public JDesktopPane getDesktopPane(){
		return m_JDesktopPane;
	}

	public String getErrorMessage(){
		return m_ErrorMessage;
	}

	public FlatFieldCalibrationManager getFlatFieldCalibrationManager() {
		return m_FlatFieldCalibrationManager;
	}

	public ChromaticRegistrationManager getChromaticRegistrationManager() {
		return m_ChromaticRegistrationManager;
	}

	public IFlatFieldCorrectionUI getFlatFieldCorrectionInternalFrame(){
		return m_FlatFieldCorrectionInternalFrame;
	}

	public IChromaticRegistrationWizardUI getChromaticRegistrationWizard(){
		return m_ChromaticRegistrationInternalFrame;
	}

	public CleanLensDialog getCleanLensInternalFrame(){
		return m_CleanLensInternalFrame;
	}

	public ChromaticRegistrationWizardDialog getChromaticRegistrationWizardDialog(){
		return m_ChromaticRegistrationWizard;
	}


	public ImageExplorerPoolManager getImageExplorerPoolManager(){
		return m_ImageExplorerPoolManager;
	}

	/**
	 * Created on first use. The starting folder is read from preferences only at creation, so
	 * later changes to the saved-images folder do not move an existing chooser.
	 */
	public JFileChooser getImageFileChooser () {
		if (m_ImageFileChooser == null) {
			m_ImageFileChooser = new BugFixFileChooser();
			m_ImageFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			m_ImageFileChooser.setMultiSelectionEnabled(false);
			m_ImageFileChooser.setAcceptAllFileFilterUsed(false);
			String currentPath = PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir();
			if (currentPath != null) {
				File f = new File (currentPath);
				m_ImageFileChooser.setCurrentDirectory(f);
			}
		}
		return m_ImageFileChooser;
	}

	public InternalFrameLayoutManager getInternalFrameLayoutManager(){
		return m_InternalFrameLayoutManager;
	}

	public long getParsingTime () {
		return m_ParsingTime;
	}
	

	public ProcessingQueueInfoDialog getProcessingQueueInfoDialog() {
		return m_ProcessingQueueInfoDialog;
	}
	/**
	 * Open and review-scan choosers are separate lazy ProtocolFileChooser instances, built with
	 * true and false, so each keeps its own folder and selection.
	 */
	public JFileChooser getOpenProtocolFileChooser(){
		if (m_OpenProtocolFileChooser == null) {
			m_OpenProtocolFileChooser = new ProtocolFileChooser (true);
		}
		return m_OpenProtocolFileChooser;
	}
	public JFileChooser getReviewScanProtocolFileChooser(){
		if (m_ReviewScanProtocolFileChooser == null) {
			m_ReviewScanProtocolFileChooser = new ProtocolFileChooser (false);
		}
		return m_ReviewScanProtocolFileChooser;
	}

	/**
	 * Save chooser limited to the protocol filter. Its start folder is the configured protocol
	 * folder, read once at creation.
	 */
	public JFileChooser getSaveProtocolFileChooser(){
		if (m_SaveProtocolFileChooser == null) {
			m_SaveProtocolFileChooser = new BugFixFileChooser();
			ProtocolFileChooserFilter filter = new ProtocolFileChooserFilter();
			String defaultDir =
				PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
			m_SaveProtocolFileChooser.addChoosableFileFilter(filter);
			m_SaveProtocolFileChooser.setFileFilter(filter);
			m_SaveProtocolFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			m_SaveProtocolFileChooser.setAcceptAllFileFilterUsed(false);
			if (defaultDir != null) {
				File rootDir = new File(defaultDir);
				m_SaveProtocolFileChooser.setCurrentDirectory(rootDir);
			}
		}
		return m_SaveProtocolFileChooser;
	}

	public String getRole(){
		return m_Role;
	}

	public ScanManager getScanManager(){
		return m_ScanManager;
	}

	public IServiceConsoleUI getServiceConsoleUI(){
		return m_ServiceConsoleUI;
	}

	public String getUser(){
		return m_User;
	}

	public JFileChooser getVisualFileChooser () {
		if (m_VisualFileChooser == null) {
			m_VisualFileChooser= new BugFixFileChooser();
			m_VisualFileChooser.setFileFilter(new VisualFileChooserFilter());
			m_VisualFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			String currentPath = PreferenceConfigInfo.getSharedInstance().getUserVisualsDir();
			if (currentPath != null) {
				File f = new File (currentPath);
				m_VisualFileChooser.setCurrentDirectory(f);
			}
		}
		return m_VisualFileChooser;
	}

	/**
	 * Re-enables the scanner controls across toolbar, menu, plate viewer, analysis, focus finder
	 * and wizard. It does nothing while a robotics connection is active, so those controls stay
	 * busy during robotic control. Optional panels are null-checked.
	 */
	public void setScannerAvailable () {
		if ( RoboticsServerSocketManager.isActive() ) {
			return;
		}
		BoxerToolBarData.getInstance().setScannerAvailable();
		m_BoxerMenuBar.setScannerAvailable();
		m_PreviewPlateViewerUI.setScannerAvailable();
		m_AnalysisUI.setScannerAvailable();
		m_FocusFinderUI.setScannerAvailable();
		m_PreviewProtocolEditorWizardUI.unlockUI()	;
		if (m_PreviewDashboardPanel != null) {
			m_PreviewDashboardPanel.setScannerAvailable();
		}
		if ( m_FlatFieldCorrectionInternalFrame != null ) {
			m_FlatFieldCorrectionInternalFrame.setScannerAvailable();
		}
		if ( m_ChromaticRegistrationInternalFrame != null ) {
			m_ChromaticRegistrationInternalFrame.setScannerAvailable();
		}
	}

	/**
	 * Marks the same set of panels busy and locks the wizard. There is no robotics check here, so
	 * busy always applies.
	 */
	public void setScannerBusy () {
		BoxerToolBarData.getInstance().setScannerBusy();
		m_BoxerMenuBar.setScannerBusy();
		m_PreviewPlateViewerUI.setScannerBusy();
		m_AnalysisUI.setScannerBusy();
		m_FocusFinderUI.setScannerBusy();
		m_PreviewProtocolEditorWizardUI.lockUI();
		if (m_PreviewDashboardPanel != null) {
			m_PreviewDashboardPanel.setScannerBusy();
		}
		if ( m_FlatFieldCorrectionInternalFrame != null ) {
			m_FlatFieldCorrectionInternalFrame.setScannerBusy();
		}
		if ( m_ChromaticRegistrationInternalFrame != null ) {
			m_ChromaticRegistrationInternalFrame.setScannerBusy();
		}
	}

	// Implementation of ImgAcquisitionListener
	/** {@inheritDoc} */
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent evt){
		// Dispatches on the event id. Start events lock the UI and prepare the progress bar;
		// finish, cancel and failure events unlock it, hide the bar and finish a pending shutdown.
		// Image events advance the progress, and time-series events set status text. Handling that
		// takes more than 2 ms is logged.
		long start = System.currentTimeMillis();
		if ( evt.getEventID() == evt.EID_PLATE_SCAN_STARTED ||
				evt.getEventID() == evt.EID_ANALYSIS_STARTED ) {
			// Warn the user before a plate scan if deconvolution of a previous scan is not finished
			if (evt.getEventID() == evt.EID_PLATE_SCAN_STARTED ) {
				if ( DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().getQueueSize() > 0 ) {
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
							"Deconvolution Jobs in Progress",
							"Deconvolution Jobs from a previous scan are still being processed. See the Processing Queue Dialog for details.");
				}
			}

			String scanStatusStr = "Starting plate scan...";
			if ( evt.getEventID() == evt.EID_ANALYSIS_STARTED ) {
				scanStatusStr = "Analyzing...";
			}
			displayStatus(scanStatusStr);
			setScannerBusy();
			// Progress state is reset per plate scan from the protocol's estimates. Multi-well is
			// marked only when the time schedule is enabled and multi-well.
			if (evt.getEventID() == evt.EID_PLATE_SCAN_STARTED ) {
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				m_ScannedFieldCount = 0;
				m_NumScanFields = protocol.getEstimatedNumberOfImages();
				m_MinScanTime = protocol.getEstimatedMinScanTime_ms();
				m_MultiWellMinScanTime = m_MinScanTime;
				m_IsMultiWell = false;
				TimeSchedule timeSchedule = null;
				if (protocol.getPlateMap() != null) {
					timeSchedule = protocol.getPlateMap().getTimeSchedule();
					if (timeSchedule != null
							&& timeSchedule.isEnabled()
							&& timeSchedule.isMultiWell()) {
						m_IsMultiWell = timeSchedule.isMultiWell();
					}
				}
				if (m_NumScanFields < 1) {
					m_NumScanFields = 1;
				}
				// Updates about every 1% of the images, rounded, at least every image. Example:
				// 250 images gives (2.5 + 0.5) = 3; 30 images gives 0.8, which truncates to 0 and
				// is raised to 1.
				m_ScanUpdateFreq = (int) (m_NumScanFields * 0.01 + 0.5);
				if (m_ScanUpdateFreq < 1) {
					m_ScanUpdateFreq = 1;
				}
				m_ScanStartTime = System.currentTimeMillis();
				m_ProgressBar.setVisible(true);
				m_ProgressBar.setString("");
			}
		} else if ( evt.getEventID() == evt.EID_PREVIEW_SCAN_STARTED ) {
			displayStatus("Starting preview scan...");
			setScannerBusy();
		} else if ( evt.getEventID() == evt.EID_SNAP_SHOT_STARTED ) {
			String msg = "Acquiring a single image...";
            if (NonProtocolModel.getInstance().getCurrentWavelength().getFramesToAvg() > 1) {
                    msg = "Acquiring a single image (averaging " +  NonProtocolModel.getInstance().getCurrentWavelength().getFramesToAvg() + " frames)...";
            }
			displayStatus(msg);
		} else if ( evt.getEventID() == evt.EID_PLATE_SCAN_FINISHED ||
				evt.getEventID() == evt.EID_ANALYSIS_FINISHED ) {
			String scanStatusStr = "Plate scan complete.";
			if ( evt.getEventID() == evt.EID_ANALYSIS_FINISHED ) {
				scanStatusStr = "Analysis complete.";
			}
			// A stopped analysis does not report completion.
			if ( !ReviewScanManager.getInstance().isAnalysisStopRequested() ) {
				displayStatus(scanStatusStr);
			}
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
			m_ProgressBar.setVisible(false);
			if ( getActiveImageExplorer() != null ) {
				getActiveImageExplorer().clear(false);
			}
			// Finishes a shutdown that the user confirmed while this scan was running.
			if (m_ShouldCancelScanAndShutDownClient) {
				_disConnectToScannerAndShutDown();
			}
			// Under restricted access, the finished protocol is stashed again as the preview copy.
			if (this.getAccessState().isRestricted()) {
				setPreviewProtocol(ProtocolConfig.getCurrentProtocol());
			}
		} else if ( evt.getEventID() == evt.EID_PREVIEW_SCAN_FINISHED ) {
			displayStatus("Preview scan complete.");
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
			if (m_ShouldCancelScanAndShutDownClient) {
				_disConnectToScannerAndShutDown();
			}
		} else if ( evt.getEventID() == evt.EID_SNAP_SHOT_FAILED ) {
			displayStatus("Acquisition unsuccessful. ", evt.getValue() !=null? evt.getValue().toString(): null );
		} else if ( evt.getEventID() == evt.EID_SNAP_SHOT_FINISHED ) {
			final String value = "Acquisition complete.";
			Debug.info (value);
			displayStatus(value);
		} else if ( evt.getEventID() == evt.EID_PLATE_SCAN_CANCELLED ) {
			if ( m_DisplayTimeSeriesWaitingTimeThread != null ) {
				m_DisplayTimeSeriesWaitingTimeThread.abort();
			}
			displayStatus("Plate scan canceled.");
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
			m_ProgressBar.setVisible(false);
			if ( getActiveImageExplorer() != null ) {
				getActiveImageExplorer().clear(false);
			}
			if (m_ShouldCancelScanAndShutDownClient) {
				_disConnectToScannerAndShutDown();
			}
			// Analyst role re-stashes the preview protocol after a cancel. The failure branch
			// below does the same.
			if (m_Role.equals("Analyst")) {
				setPreviewProtocol(ProtocolConfig.getCurrentProtocol());
			}
		} else if ( evt.getEventID() == evt.EID_PREVIEW_SCAN_CANCELLED ) {
			displayStatus("Preview scan canceled.");
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
			if (m_ShouldCancelScanAndShutDownClient) {
				_disConnectToScannerAndShutDown();
			}
		} else if ( evt.getEventID() == evt.EID_PLATE_SCAN_FAILED ) {
			if ( m_DisplayTimeSeriesWaitingTimeThread != null ) {
				m_DisplayTimeSeriesWaitingTimeThread.abort();
			}
			displayStatus("Plate scan unsuccessful. ", evt.getValue() !=null? evt.getValue().toString(): null );
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
			m_ProgressBar.setVisible(false);
			if ( getActiveImageExplorer() != null ) {
				getActiveImageExplorer().clear(false);
			}
			if (m_Role.equals("Analyst")) {
				setPreviewProtocol(ProtocolConfig.getCurrentProtocol());
			}
		} else if ( evt.getEventID() == evt.EID_PREVIEW_SCAN_FAILED) {
			displayStatus("Preview scan unsuccessful. ", evt.getValue() !=null? evt.getValue().toString(): null );
			setScannerAvailable();
			m_ScanManager.setScanInProcess(false);
		} else if ( evt.getEventID() == evt.EID_PANEL_IMAGE_RECEIVED ) {
			// The first received image is counted but does not move the bar, so progress starts
			// after the first image.
			if ( m_ScannedFieldCount == 0 ) {
				// For first event, don't update the field count or the progress bar.
				// This way, the progress bar effectively starts after the first image
				// is received.
				m_ScannedFieldCount++;
				return;
			}
			m_ScannedFieldCount++;
			_updateProgressBar();
		} else if ( evt.getEventID() == evt.EID_DECONVOLUTION_FAILED ) {
			displayStatus("Deconvolution unsuccessful. ", evt.getValue() !=null? evt.getValue().toString(): null );
		} else if ( evt.getEventID() == evt.EID_DECONVOLUTION_FINISHED ) {
			displayStatus("Deconvolution complete.");
		} else if ( evt.getEventID() == evt.EID_DECONVOLUTION_STARTED ) {
			displayStatus("Deconvolution started...");
		}

		else if ( evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING ) {
			if ( m_DisplayTimeSeriesWaitingTimeThread != null ) {
				m_DisplayTimeSeriesWaitingTimeThread.abort();
			}
			m_DisplayTimeSeriesWaitingTimeThread = new DisplayTimeSeriesWaitingTimeThread(evt);
			m_DisplayTimeSeriesWaitingTimeThread.start();
		} else if ( evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_SCAN_START ) {
			// Time points are shown 1-based. The planned time is added unless the scan mode is as
			// fast as possible, and a group number above 0 is added. Example: index 2, 30.0 s,
			// group 1 gives "Acquiring time 3 (30.0 secs) at <well> (scan group 1)...". Any
			// exception leaves the status unchanged.
			if ( evt.getTimePoint() != null && evt.getTimePointIndex() != -1 && evt.getCurrentWellInfo() != null ) {
				try {
					String durationString = String.format("%d", (evt.getTimePointIndex() + 1));
					if ( m_ScanManager.getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE ) {
						durationString = durationString + " (" + String.format("%.1f", evt.getTimePoint().getPlannedAcqTime_sec()) + " secs)";
					}
					String wellID = evt.getCurrentWellInfo().getWellID();
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						wellID = wellID + " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
					// These messages are frequent, so they skip the tooltip history.
					displayStatus("Acquiring time " + durationString + " at " + wellID + "...", false);
				} catch ( Exception ex ) {
					// In case of any bad index, just ignore
                                }
			}
		}
		
		else if (evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_START) {
			// The short message is the fallback. The detailed text with time point and well
			// replaces it only when both are known and formatting does not throw. The three
			// liquid-handling branches below follow the same pattern.
			String displaystring = "Starting liquid handling operation " + evt.getLiquidHandlingOperationName() + "..."; 
			if ( evt.getTimePoint() != null && evt.getCurrentWellInfo() != null) {
				try {
					String durationString = String.format("%d", (evt.getTimePointIndex() + 1));
					if ( m_ScanManager.getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE ) {
						durationString = durationString + " (" + String.format("%.1f", evt.getTimePoint().getPlannedAcqTime_sec()) + " secs)";
					}
					String wellID = evt.getCurrentWellInfo().getWellID();
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						wellID = wellID + " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
					displaystring="Starting liquid handling operation \"" + evt.getLiquidHandlingOperationName() + 
												  "\" at time " + durationString + " at " + wellID + "...";
					} catch ( Exception ex ) {
						// In case of any bad index, just ignore
					}
			}
			displayStatus(displaystring);
		}
		
		else if (evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_END) {
			String displaystring = "Completed liquid handling operation \"" + evt.getLiquidHandlingOperationName() + "\"."; 
			if ( evt.getTimePoint() != null && evt.getCurrentWellInfo() != null) {
				try {
					String durationString = String.format("%d", (evt.getTimePointIndex() + 1));
					if ( m_ScanManager.getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE ) {
						durationString = durationString + " (" + String.format("%.1f", evt.getTimePoint().getPlannedAcqTime_sec()) + " secs)";
					}
					String wellID = evt.getCurrentWellInfo().getWellID();
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						wellID = wellID + " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
					displaystring="Finished liquid handling operation \"" + evt.getLiquidHandlingOperationName() + 
												  "\" at time " + durationString + " at " + wellID + "...";
					} catch ( Exception ex ) {
						// In case of any bad index, just ignore
					}
			}
			displayStatus(displaystring);
		}
		
		else if (evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_START) {
			String displaystring = "Starting liquid handling event \"" + evt.getLiquidHandlingEventName() + "\"...";
			if ( evt.getTimePoint() != null && evt.getCurrentWellInfo() != null) {
				try {
					String durationString = String.format("%d", (evt.getTimePointIndex() + 1));
					if ( m_ScanManager.getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE ) {
						durationString = durationString + " (" + String.format("%.1f", evt.getTimePoint().getPlannedAcqTime_sec()) + " secs)";
					}
					String wellID = evt.getCurrentWellInfo().getWellID();
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						wellID = wellID + " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
					displaystring="Starting liquid handling event \"" + evt.getLiquidHandlingEventName() + 
												  "\" at time " + durationString + " at " + wellID + "...";
					} catch ( Exception ex ) {
						// In case of any bad index, just ignore
					}
			}
			displayStatus(displaystring);
		}
		
		else if (evt.getEventID() == evt.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_END) {
			String displaystring = "Completed liquid handling event \"" + evt.getLiquidHandlingEventName() + "\"."; 
			if ( evt.getTimePoint() != null && evt.getCurrentWellInfo() != null) {
				try {
					String durationString = String.format("%d", (evt.getTimePointIndex() + 1));
					if ( m_ScanManager.getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE ) {
						durationString = durationString + " (" + String.format("%.1f", evt.getTimePoint().getPlannedAcqTime_sec()) + " secs)";
					}
					String wellID = evt.getCurrentWellInfo().getWellID();
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						wellID = wellID + " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
					displaystring="Completed liquid handling event \"" + evt.getLiquidHandlingEventName() + 
												  "\" at time " + durationString + " at " + wellID + "...";
					} catch ( Exception ex ) {
						// In case of any bad index, just ignore
					}
			}
			displayStatus(displaystring);
		}

		long stop = System.currentTimeMillis();
		long dt = stop - start;
		if (dt > 2) {
			Debug.info( this, " event " + evt.getEventID() + ", dt=" + dt );
		}
	}

	/**
	 * Runs only after the first image and then every m_ScanUpdateFreq images. The fraction starts
	 * as images after the first over the total. Example: 51 received of 200 gives 50/200 = 0.25.
	 * With a time estimate, elapsed time over the estimate replaces it.
	 */
	private void _updateProgressBar() {
		if (m_ScannedFieldCount <= 1) {
			return;
		}
		if (m_ScannedFieldCount % m_ScanUpdateFreq != 0) {
			return;
		}
		double doneFrac = (double) (m_ScannedFieldCount - 1) / m_NumScanFields;
		long timeTaken_ms = System.currentTimeMillis() - m_ScanStartTime;
		
		// For a multi-well time series, the minimum scan time is re-estimated
		// from the duration per time point so far and the number of selected time points.
		if ((m_IsMultiWell) && (m_MinScanTime > 0)) {
			// Multi-well.
			int numImagesPerTimePoint = ProtocolConfig.getCurrentProtocol().getEstimatedNumberOfImagesPerTimePoint();
			// The estimate is refined only during the first time point. Example: 100 images per
			// time point, 50 done after 60000 ms gives 120000 ms per time point; with 5 selected
			// points and a 300000 ms minimum, max(420000, 600000) = 600000 ms.
			if (m_ScannedFieldCount < numImagesPerTimePoint) {
				int numTimePoints = 0;
				Times times = ProtocolConfig.getCurrentProtocol().getPlateMap().getTimeSchedule().getTimes();
				for(TimePoint tp: times.getTimePoints()){
					if(tp.isSelected()){
						numTimePoints++;
					}
				}
				double timePerTimePoint_ms = timeTaken_ms * numImagesPerTimePoint / m_ScannedFieldCount;
				m_MultiWellMinScanTime = Math.max((m_MinScanTime + timePerTimePoint_ms),
				                                  (numTimePoints * timePerTimePoint_ms));
			}
			// Capped at 1 so the bar never passes 100% when the scan runs longer than estimated.
			doneFrac = Math.min(1, ((double) timeTaken_ms) / m_MultiWellMinScanTime);
		} else if (m_MinScanTime > 0) {
			doneFrac = Math.min(1, ((double) timeTaken_ms) / m_MinScanTime);
		}
		// Rounds to the nearest percent; 0.254 becomes 25.
		int percent = (int) (100 * doneFrac + 0.5);
		m_ProgressBar.setValue(percent);
		m_ProgressBar.setString(getTimeRemainingString("Scan Time Remaining", timeTaken_ms, doneFrac));
	}

	/**
	 * Utility method to return a formatted string of time remaining, given the time
	 * taken and the fraction done.
	 * @param prefix - the prefix to display in the string
	 * @param timeTaken_ms - the time taken in milliseconds
	 * @param doneFrac - the fraction of work completed, from 0 to 1
	 * @return - the formatted string representing time remaining
	 */
	public String getTimeRemainingString (String prefix, long timeTaken_ms, double doneFrac) {
		// Remaining time is taken / fraction - taken, split into hours, minutes and seconds.
		// Example: 60000 ms at 0.25 gives 240000 - 60000 = 180000 ms, shown as "prefix: 00:03:00".
		// Fractions at or below 0.000001 show dashes instead of dividing by almost zero.
		String strTimeRemaining = prefix + ": --:--:--";
		if (doneFrac > 0.000001) {
			long remainTime_ms = (long) (timeTaken_ms / doneFrac - timeTaken_ms);
			long remainTime_hr = (long) (remainTime_ms / 3.6e6);
			remainTime_ms -= remainTime_hr * 3600 * 1000;
			int remainTime_min = (int) (remainTime_ms / (60 * 1000.0));
			remainTime_ms -= remainTime_min * 60 * 1000;
			int remainTime_sec = (int) (remainTime_ms / 1000.0);

			strTimeRemaining = String.format("%s: %02d:%02d:%02d", prefix, remainTime_hr, remainTime_min, remainTime_sec);
		}
		return strTimeRemaining;
	}

	public boolean isAltKeyOn(){
		return m_AltKeyIsOn;
	}

	public boolean isCtrlKeyOn(){
		return m_CtrlKeyIsOn;
	}

	/**
	 * Used to check whether an admin tries to overwrite
	 * a locked protocol.
	 */
	public boolean isOriginalProtocolLockedByAdmin() {
		return m_IsOriginalProtocolLockedByAdmin;
	}
	
	/**
	 * Asks the instrument whether a plate is present. A negative answer or an exception returns
	 * false. Messages appear only when fDisplayErrorMsg is true; an exception shows an error and a
	 * plain absence a warning.
	 */
	public boolean isPlateLoaded (boolean fDisplayErrorMsg) {
		boolean fPlateLoaded = true;
		try {
			fPlateLoaded = m_ScanManager.getICCommands().isSamplePlateLoaded();
			if (!fPlateLoaded) {
				final String PLATE_NOT_LOADED_TITLE = "Plate/Slide Status";
				final String PLATE_NOT_LOADED_MSG = "<HTML>A plate/slide does not appear to be loaded." + 
				"<BR>Is the plate/slide fully loaded within the instrument?";
				if (fDisplayErrorMsg) {
					displayStatus(PLATE_NOT_LOADED_MSG);
					displayWarningMessage(PLATE_NOT_LOADED_TITLE, PLATE_NOT_LOADED_MSG);
					Debug.warn (this, PLATE_NOT_LOADED_MSG);
				}
			}
		}catch (Exception ex){
			fPlateLoaded = false;
			final String MSG = "Unable to check plate/slide status. Is the instrument running?";
			Debug.warn (this, MSG, ex);
			if (fDisplayErrorMsg) {
				displayStatus(MSG);
				displayErrorMessage("Problem Checking Plate Status", MSG);
			}
		}
		return fPlateLoaded;
	}
	
	/**
	 * Checks only when updateStatus is true; otherwise it returns true. The objective's working
	 * distance (mm converted to µm) plus a 170 µm spot must reach the plate's optical bottom
	 * thickness, which is 120 µm when no device is given. Example: 0.17 mm gives 170 + 170 = 340
	 * µm, which is below 500 µm, so the pair is incompatible. A lens without config counts as
	 * compatible.
	 */
	public boolean isPlateObjectiveLAFComboValid(IDevice device, ObjectiveLensInfo lensInfo, boolean updateStatus) {
		boolean compatible = true;
		
		// Check to see if we should test
		if (updateStatus) {
			float laserSpotThickness_um = 170.0f; //Default.
			double opticalBottomThickness_um = 120.0; //Default.

			final DeltaVisionObjectiveLensConfigInfo laInfo = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDeltaVisionObjectiveLensConfigInfoById(lensInfo.getId());
			if (laInfo == null) {
				/* If there is no laInfo, there is no general support for the LAF. */
				return true;
			}

			float workingDistance_um = laInfo.getWorkingDistance_mm() * 1000;

			if (device != null) {
				opticalBottomThickness_um = device.getOpticalBottomThickness_um();
			}

			if ((workingDistance_um + laserSpotThickness_um) < opticalBottomThickness_um) {
				// We have a problem.
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					JOptionPane.showMessageDialog(BoxerAppWindow.this,
							"<HTML>For Laser Autofocus, the current Plate and Objective selections are incompatible. " +
									"<BR>You will not be able to run a scan. Turn off Laser Autofocus or use a " +
									"<BR>different plate or objective." ,
									"Objective Incompatible with Plate For Laser Autofocus", 
									JOptionPane.WARNING_MESSAGE);		
				}});
				compatible = false;
			}
		}
			
		return compatible;
	}

	/**
	 * Same rule, applied to the ScanManager's current lens and the current protocol's device after
	 * the scan setup is refreshed. Incompatible combinations post a captioned status. Otherwise
	 * the status is cleared with null, which sets the label to a blank.
	 */
	public boolean isPlateObjectiveLAFComboValid() {
		/* First make sure the run setup is update to date. */
		updateScanSetupInfo(null);

		boolean compatible = true;
		final String LAF_COMBO_STATUS = "Objective Incompatible with Plate For Laser Autofocus";

		String message = "";

		if ((m_ScanManager.getScanSetupInfo().shouldUseLaserAutoFocus()) 
				&& ((m_ScanManager.getCurrentLens().getWorkingDistance_um() + 170.0) < ProtocolConfig.getCurrentProtocol().getDevice().getOpticalBottomThickness_um())) {
			// We have a problem.
			message = "For Laser Autofocus, the current Plate and Objective selections are incompatible. " +
					"You will not be able to run a scan. Turn off Laser Autofocus or use a different plate or objective.";
			displayStatus (LAF_COMBO_STATUS, message);
			compatible = false;
		} else {
			displayStatus(null);
		}

		return compatible;
	}

	public boolean isPlateScanSetupOK(){
		return isPlateScanSetupOK(true, true);
	}
	
	/**
	 * Checks run in a fixed order after the scan setup is refreshed: laser autofocus fit,
	 * channels, wells and fields, binning, polychroic, objective, plate presence, lamp. The first
	 * failure shows a status and an error dialog and returns false, so only one problem is
	 * reported per call.
	 */
	public boolean isPlateScanSetupOK(boolean checkLampStatus, boolean displayErrorMsg){
		// First make sure to update the run setup
		updateScanSetupInfo(null);

		boolean result = true;
		String title = "Protocol Settings Issue";
		String message;
		if ( m_ScanManager.getScanSetupInfo().shouldUseLaserAutoFocus() &&
				((m_ScanManager.getCurrentLens().getWorkingDistance_um() + 170.0) < ProtocolConfig.getCurrentProtocol().getDevice().getOpticalBottomThickness_um())) {
			// We have a problem.
			LaserAutoFocusSetupUtil.getSharedInstance();
			message = "Laser autofocus with the selected objective (" +
					m_ScanManager.getCurrentLens().getName() +
					") is incompatible with the plate/slide (" +
					ProtocolConfig.getCurrentProtocol().getDevice().getName() + ")";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		// 1. Check if channel setup info is valid
		ChannelSetupInfo previewChannelSetupInfo = null;
		Vector channelSetupList = m_ScanManager.getScanSetupInfo().getChannelSetupInfoList();
		boolean isBrightFieldCh = true;
		if ( channelSetupList != null && channelSetupList.size() > 0 ){
			boolean channelValid = true;
			for (int i=0; i<channelSetupList.size(); i++){
				ChannelSetupInfo channelInfo = (ChannelSetupInfo) channelSetupList.elementAt(i);
				// Stays true only while every channel seen so far uses the Brightfield excitation
				// filter. It decides below whether the lamp must be checked.
				if (isBrightFieldCh && !channelInfo.getExFilterName().equals("Brightfield")) {
					isBrightFieldCh = false;
				}
				if ( !channelInfo.isValid() ) {
					channelValid = false;
					break;
				}
				// For channels whose panel scan type is 1, the Z range may be at most 20 times the
				// lens working distance. Example: 300 µm working distance allows up to 6000 µm.
				if (channelInfo.getPanelScanType() == 1) {
					double zRange = channelInfo.getZ_section_um();
					double zMaxRange = 20 * (m_ScanManager.getCurrentLens().getWorkingDistance_um());
					if (zRange > zMaxRange) {
						message = "The selected Z range (" + zRange + "\u00B5m" +
						") is larger than the maximum allowed value (" + zMaxRange + "\u00B5m" + 
						") for " + channelInfo.getExFilterName() + " | " +
						channelInfo.getEmFilterName() + " OAI scan";
						displayStatus (title, message);
						displayErrorMessage (title, message);
						return false;
					}
				}
			}

			if(!channelValid) {
				message = "The imaging channel is incompletely configured.";
				displayStatus (title, message);
				displayErrorMessage (title, message);
				result = false;
				return result;
			}
			// If the stored preview index is out of range, the first channel becomes the preview
			// channel and its filters are set on the scanner. A failure there is only logged and
			// does not stop the check.
			previewChannelSetupInfo = null;
			int previewChannelIndex = m_ScanManager.getScanSetupInfo().getPreviewChannelIndex();
			if ( previewChannelIndex >= 0 && previewChannelIndex < channelSetupList.size() ) {
				previewChannelSetupInfo = (ChannelSetupInfo) channelSetupList.elementAt(previewChannelIndex);
			}
			if ( previewChannelSetupInfo == null ) {
				// Let's use the first channel as preview channel
				previewChannelSetupInfo = (ChannelSetupInfo) channelSetupList.elementAt(0);
				try {
					m_ScanManager.setFilterSetOnScanner( previewChannelSetupInfo.getExFilterName(), previewChannelSetupInfo.getEmFilterName() );
				} catch ( Exception ex ) {
					Debug.warn( this, "An error occured while changing filters." );
				}
			}
			PlateViewerManager.getSharedInstance().setPreviewChannel( previewChannelSetupInfo );
		} else{
			message = "The illumination and emission settings need to be selected.";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		// 2. Check if any wells are selected
		Vector wellInfoList = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
		if ( wellInfoList == null || wellInfoList.size() == 0 ) {
			message = "At least one field must be selected.";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		boolean isWellFieldSelected = false;
		for (int idx = 0; idx <wellInfoList.size(); idx ++) {
			WellInfo wellInfo = (WellInfo)wellInfoList.elementAt(idx);
			if (wellInfo.hasSelectedFields()) {
				isWellFieldSelected = true;
				break;
			}
		}
		if (!isWellFieldSelected) {
			if (ReviewScanManager.getInstance().isReviewScanInProcess()) {
				message = "No fields were selected by the ReviewScan Analysis. The Review Scan will not be run.";
			} else {
				message = "At least one field needs to be selected.";
			}
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		// 3. Check if binning has been selected
		if ( m_PreviewProtocolEditorWizardUI.getMicroscopyCardPanel().isBinningSelected() == false ) {
			message = "The camera binning level needs to be selected.";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		// 4. Check if polychroic mirror position has been selected (only when there is a changer)
 		if ( m_PreviewProtocolEditorWizardUI.getMicroscopyCardPanel().getSelectedPolychroicMirrorPosition() == -1 && BaseApplication.getInstance().hasPolychroicChanger()) {
			message = "The polychroic mirror is undefined.";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		// 5. Check if objective lens has been selected
		if ( m_PreviewProtocolEditorWizardUI.getObjectiveCardPanel().getSelectedLensId() < 1 ) {
			message = "The objective lens has not been selected.";
			displayStatus (title, message);
			displayErrorMessage (title, message);
			result = false;
			return result;
		}
		/* 6. Check if a plate is loaded or not. */
		if ( BaseApplication.getInstance().hasPlateSensor()) {
			boolean plateLoaded = isPlateLoaded(false);
			if (! plateLoaded) {
				// Shown only on instruments with a plate sensor. Only OK continues with the scan.
				int ans = JOptionPane.showConfirmDialog(null,
						"<HTML>A plate/slide does not appear to be loaded in the instrument." +
						"<BR>Continue with the scan?",
						"Plate Not Detected",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

				if (ans != JOptionPane.OK_OPTION) {
					return false;
				}
			}
		}

		// 7. Check if we are in fluorescent mode and the illuminator is turned on.
		if ( BaseApplication.isBoxer() && !isBrightFieldCh && checkLampStatus && BaseApplication.isBoxer()) {
			// A declined lamp check also sends a setup-terminated acquisition event so listeners
			// waiting for the scan setup stop waiting.
			if (!checkLampStatusBeforeScan(true)) {
				ImgAcquisitionEvent evt = new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_IMAGE_PROCESSING_SETUP_TERMINATED,
						3);
				m_ScanManager.notifyImageAcquisitionEvent(evt);
				return false;
			}
		}
		return result;
	}

	/**
	 * Needs a defined preview area. A Brightfield preview skips the lamp check; otherwise the lamp
	 * check runs with a dialog.
	 */
	public boolean isPreviewScanSetupOK (){
		boolean result = true;
		String title = "Not Ready For Preview Scan";
		String message = null;
		
		if ( PlateViewerManager.getSharedInstance().getPreviewScanArea() == null ) {
			message = "Define a preview area before starting the scan.";
			displayStatus (title, message);
			displayWarningMessage (title, message);
			result = false;
			return result;
		}
		
		if ("Brightfield".equals(m_ScanManager.getScanSetupInfo().getPreviewExcitationFilterName()))
			return true;
		
		return checkLampStatusBeforeScan(true);
	}
	

	/**
	 * True when the current protocol's encrypted password is known to PasswordManager; false when
	 * there is no current protocol.
	 */
	public boolean isProtocolProtectedByPassword() {
		boolean protoPwdExist = false;
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if ( protocol != null ) {
			protoPwdExist = PasswordManager.getSharedInstance().
				protocolPasswordExists(protocol.getEncryptedPassword());
		}
		return protoPwdExist;
	}

	/**
	 * Default and Administrator roles may always save. Analyst may never save. Service and any
	 * other role are refused only when the original protocol was locked by an administrator. A
	 * refusal appends its reason to the builder; a NullPointerException also refuses, with no
	 * reason.
	 */
	public boolean isSaveAllowedByRole(StringBuilder messageStringBuilder,File aFile) {
		// Default Role is Allowed
		if ( getRole ().equals ("Default")) {
			return true;
		}

		boolean result = true;
		try {
			if ( getRole ().equals ("Analyst")) {
				messageStringBuilder.append("Attempt to save protocol with changes.");
				result = false;
			} else if ( getRole ().equals ("Service")) {
				if ( isOriginalProtocolLockedByAdmin () ) {
					messageStringBuilder.append("Attempt to save a locked protocol. Administrator access is required to save the protocol.");
					result = false;
				}
			} else if ( !(getRole ().equals ("Administrator")) &&
					!(getRole ().equals ("Default"))) {
				if ( isOriginalProtocolLockedByAdmin () ) {
					messageStringBuilder.append("Attempt to save a locked protocol. Administrator access is required to save the protocol.");
					result = false;
				}
			}
		} catch (NullPointerException npe) {
			result = false;
		}
		return result;
	}

	public boolean isSaveProtocolButtonEnabled() {
		return BoxerToolBarData.getInstance().isSaveProtocolButtonEnabled();
	}

	public boolean isShiftKeyOn(){
		return m_ShiftKeyIsOn;
	}

	/**
	 * Checks robotics, a running scan, stage position, channel validity, binning, polychroic and
	 * objective in that order, and appends the first failure reason. A valid channel is set as the
	 * preview channel before the later checks run. The final lamp check shows no dialog.
	 */
	public boolean isSnapShotSetupOK (ChannelSetupInfo channelSetupInfo, StringBuilder messageStringBuilder) {
		String reason = null;
		if ( RoboticsServerSocketManager.isActive() ) {
			reason = SETUP_FAILURE_REASON_ROBOTICS_IS_ENABLED;
			messageStringBuilder.append( reason );
			return false;
		}
		if (m_ScanManager.isScanInProcess())
		{
			reason = SETUP_FAILURE_REASON_SCAN_IS_IN_PROGRESS;
			messageStringBuilder.append( reason );
			return false;
		}
		if ( !(ICScanner.getSharedInstance().isStageInScannableArea () )) {
			reason = SETUP_FAILURE_REASON_OUT_OF_AREA;
			messageStringBuilder.append( reason );
			return false;
		}
		if ( channelSetupInfo != null ) {
			if ( channelSetupInfo.isValid() == false ) {
				reason = SETUP_FAILURE_REASON_INVALID_CHANNEL;
				messageStringBuilder.append( reason );
				return false;
			}
			PlateViewerManager.getSharedInstance().setPreviewChannel( channelSetupInfo );
			if ( m_PreviewProtocolEditorWizardUI.getMicroscopyCardPanel().isBinningSelected() == false ) {
				reason = SETUP_FAILURE_REASON_NO_BINNING;
				messageStringBuilder.append( reason );
				return false;
			}
			if ( m_PreviewProtocolEditorWizardUI.getMicroscopyCardPanel().getSelectedPolychroicMirrorPosition() == -1 && BaseApplication.getInstance().hasPolychroicChanger()) { // only enforce polychroic when we have a changer.
				reason = SETUP_FAILURE_REASON_NO_POLYCHROIC;
				messageStringBuilder.append( reason );
				return false;
			}
			if ( m_PreviewProtocolEditorWizardUI.getObjectiveCardPanel().getSelectedLensId() < 1 ) {
				reason = SETUP_FAILURE_REASON_NO_OBJECTIVE;
				messageStringBuilder.append( reason );
				return false;
			}			
		} else {
			reason = SETUP_FAILURE_REASON_INVALID_CHANNEL;
			messageStringBuilder.append( reason );
			return false;
		}

		return checkLampStatusBeforeScan(false);
	}

	public boolean isYAxisInverted () {
		return m_IsYAxisInverted;
	}

	// Implementation of OthMainFrameRequestListener
	@Override
	public void evtOthMainFrameRequest( OthMainFrameRequestEvent evt ) {
		// Main-frame requests from anywhere in the application arrive here. Value0 and value1
		// carry the payload, and their types depend on the id.
		switch ( evt.getId() ) {
		case OthMainFrameRequestEvent.CURSOR_REQUEST: // set cursor
			Cursor cursor = (Cursor)evt.getValue0();
			if(cursor != null){
				setCurrentCursor(cursor);
			}else{
				resetCurrentCursor();
			}
			break;
		case OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST: // set status string
			String statusString = (String)evt.getValue0();
			// Immediate painting is used only when the sender asks for it and the call is already
			// on the event dispatch thread. Otherwise the normal status path is used.
			boolean displayAtMainPanel = false;
			if (evt.getValue1() instanceof Boolean) {
				if ((Boolean) evt.getValue1()) {
					if (SwingUtilities.isEventDispatchThread()) {
						displayAtMainPanel = true;
					}
				}
			}
			if (displayAtMainPanel) {
				displayStatusDirect(statusString);
			} else {
				displayStatus(statusString);
			}
			break;
		case OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST: // caption and message status
			displayStatus( (String) evt.getValue0(), (String) evt.getValue1());
			break;
		case OthMainFrameRequestEvent.ERROR_MESSAGE_REQUEST: // error message
			displayErrorMessage("Error", (String) evt.getValue0());
			break;
		// "Color" marks the active explorer's canvas ready in data review, and in assay
		// development it first switches the preview card to the explorer. "ByChannel" switches the
		// preview card to the multi-channel viewer, only in assay development.
		case OthMainFrameRequestEvent.DISPLAY_IMAGE_VIEWER: // data review image display
			String eventSrc = (String) evt.getValue0();
			if (eventSrc.equals("Color")) {
				if (getCurrentDisplayMode() == DISPLAY_MODE_DATA_REVIEW) {
					DataReviewCompositeRenderer imgViewer = getActiveImageExplorer();
					if ((imgViewer != null) && (imgViewer instanceof DataReviewCompositeRenderer)) {
						imgViewer.getImageExplorerPanel(null).getImageCanvas().setImageReady(true);
					}
				} else if (getCurrentDisplayMode() == DISPLAY_MODE_ASSAY_DEVELOPMENT) {
					CardLayout layout = (CardLayout) m_SDIPreviewPanelViewerHolder.getLayout();
					layout.show(m_SDIPreviewPanelViewerHolder, TAG_IMAGE_EXPLORER_VIEWER);
					DataReviewCompositeRenderer imgViewer = getActiveImageExplorer();
					if ((imgViewer != null) && (imgViewer instanceof DataReviewCompositeRenderer)) {
						imgViewer.getImageExplorerPanel(null).getImageCanvas().setImageReady(true);
					}
				}
			} else if (eventSrc.equals("ByChannel")) {
				if (getCurrentDisplayMode() == DISPLAY_MODE_ASSAY_DEVELOPMENT) {
					IDataReviewViewerModel viewer = (IDataReviewViewerModel) evt.getValue1();
					viewer.getDRFieldIndex();
					viewer.getDRZIndex();
					viewer.getDRTimeIndex();
					WellInfo.wellIdToWellLabel(viewer.getDRWellId());
					final CardLayout layout = (CardLayout) m_SDIPreviewPanelViewerHolder.getLayout();
					layout.show(m_SDIPreviewPanelViewerHolder, TAG_MULTI_CHANNEL_VIEWER);
				}
			}
			break;
		case OthMainFrameRequestEvent.ANALYSIS_TITLE_UPDATE: // analysis panel title
			if ((m_AnalysisCardPanel instanceof JComponent) && (m_AnalysisCardPanel.getBorder() instanceof TitledBorder)) {
				((TitledBorder) m_AnalysisCardPanel.getBorder()).setTitle(evt.getValue0().toString());
			}
			break;
		case OthMainFrameRequestEvent.SET_PROGRESS_BAR_VISIBILITY: // progress bar on/off
			// Progress-bar requests may come from worker threads, so they run on the event
			// dispatch thread, directly when already there.
			Runnable progressBarOnoff = new RunnableWithArgs(evt.getValue0()) { public void run() {
				m_ProgressBar.setVisible((Boolean) getArgs()[0]);
				m_ProgressBar.setValue(0);
				m_ProgressBar.setString("");
			}};
			if (SwingUtilities.isEventDispatchThread()) {
				progressBarOnoff.run();
			} else {
				SwingUtilities.invokeLater(progressBarOnoff);
			}
			break;
		case OthMainFrameRequestEvent.SET_PROGRESS_BAR_VALUE: // progress bar update
			Runnable update = new RunnableWithArgs(evt.getValue0(), evt.getValue1()) { public void run() {
				m_ProgressBar.setValue((Integer) getArgs()[0]);
				m_ProgressBar.setString((String) getArgs()[1]);
			}};
			if (SwingUtilities.isEventDispatchThread()) {
				update.run();
			} else {
				SwingUtilities.invokeLater(update);
			}
			break;
		case OthMainFrameRequestEvent.MEMORY_LIMITED_MODE: // update UI components
			if (NonProtocolModel.getInstance().isMemoryLimitedMode()) {
				displayStatus("Low Memory", "The number of image viewers has been limited due to low system memory.");
			}
			updateTitle();
			break;
		default:
			break;
		}

	}

	@Override
	public void evtPclObjectiveLens(PclObjectiveLensEvent obj) {
		// A new objective on the current protocol re-runs the laser autofocus fit check and logs
		// the nominal focus with the new lens Z shift.
		if (obj.isFromCurrentProtocol()) {
			switch (obj.getReason()) {
			case NEW_OBJECTIVE:
				isPlateObjectiveLAFComboValid();
				final AcquisitionProtocol protocol = obj.getProtocol();
				final ObjectiveLensInfo info = protocol.getObjectiveLensInfo();
				final ICLen icl = info.getICLen();
				final ScanManager smgr = ScanManager.getSharedInstance();
				smgr.addLogNote(String.format("\"NOMINAL FOCUS: %.1f\"", protocol.getDevice().calculateNominalFocus_um() + icl.getZShift()));
				break;
			default:
				break;
			}
		}
	}

	// Other implementation Listeners
	@Override
	public void evtCrtProtocol(CrtProtocolEvent evt) {
		// On a new current protocol, access is reset to false and the polychroic is moved when a
		// changer exists. The lens and its collar move only when a lens is known and no protocol
		// chain is being validated. The collar is set only when its value is not 0. The protocol's
		// device is remembered as the last used.
		isPlateObjectiveLAFComboValid();
		ScanManager smgr = ScanManager.getSharedInstance();
		AcquisitionProtocol protocol = evt.getProtocol();
		m_ProtocolAccess = false;
		if (smgr != null && protocol != null) {
			if(BaseApplication.getInstance().hasPolychroicChanger() && protocol.getPolychroic() != null){
				smgr.setPolychroic(protocol.getPolychroic().getId());
			}
			final ObjectiveLensInfo info;
			if ((info = protocol.getObjectiveLensInfo()) != null && m_ValidatingProtocolChain == false) {
				if (smgr.getCurrentLens() != null) {
					smgr.setLensPosByID(info.getId());	
					if (info.getSac_collar() != 0.0) {
						smgr.setCorrectionCollarPosition(info.getId(), (float) info.getSac_collar(), false);
					}
					smgr.addLogNote(String.format("\"NOMINAL FOCUS: %.1f\"", protocol.getDevice().calculateNominalFocus_um() + smgr.getCurrentLens().getZShift()));
				}
			}
		}
		if (protocol != null) {
			BoxerConfigEngine.getSharedInstance().getBoxerPreferences().setLastDevice(protocol.getDevice());
		}
	}

	@Override
	public void evtPclLockState(PclLockStateEvent evt) {

	}

	@Override
	public void evtPclName(PclNameEvent evt) {
		// Only name changes of the current protocol update the window title.
		if (evt.isFromCurrentProtocol() && evt.getProtocol() != null) {
			setTitle(evt.getProtocol().getNameP(), evt.getProtocol().getFileP());
		}
	}

	public void refreshWindowBounds() {
		GuiUtil.centerWindow(this, PREFERRED_WIDTH, PREFERRED_HEIGHT);
	}

	public void resetCurrentCursor() {
		resetCurrentCursor(false);
	}

	/**
	 * Normally runs on the event dispatch thread, queued when called from elsewhere. topMost runs
	 * it at once on the calling thread. Each call removes the click-swallowing listener and
	 * decrements the counter; the default cursor returns only at zero.
	 */
	public void resetCurrentCursor(boolean topMost) {
		if ( !isReady() ) {
			return;
		}
		Runnable run = new Runnable() { public void run() {
			Debug.debug("Remove glass pane");
			m_GlassPane.removeMouseListener(m_mouseAdapter);
			assert s_CursorSentinel > 0;
			if (s_CursorSentinel > 0) {
				// Handle multiple requests for a cursor change.
				s_CursorSentinel--;
			}
			if (s_CursorSentinel <= 0) {
				m_GlassPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}};
		if (!topMost && !SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(run);
		} else {
			run.run();
		}
	}

	@Override
	public void evtIcsScannerFault(IcsScannerFaultEvent evt) {
		// Logs the failed command and shows it as a captioned status balloon.
		final String srcCmd = evt.getSourceCommand();
		String errStr = "Failed to run command: " + srcCmd + "\nError Message: " + evt.getErrorMessage();

		if (srcCmd != null) {
			if (srcCmd.indexOf("LAMP") != -1) {
				evt.getReason();
			}
		}
		final String msg = "Failed to run command";
		Debug.warn(this, srcCmd + "; Error Message: " + evt.getErrorMessage() );
		displayStatus(msg, srcCmd + "; Error Message: " + evt.getErrorMessage());
	}

	public AccessState getAccessState() {
		// Builds a new snapshot of the current protocol, role and access flag on every call, so it
		// always reflects the latest values.
		return new AccessState(ProtocolConfig.getCurrentProtocol(), m_Role, m_ProtocolAccess);
	}

	/**
	 * Only under restricted access: a copy without change codes is stored under the name PREVIEW,
	 * and listeners and the GUI are refreshed. resetPreviewProtocol later makes that copy current
	 * again.
	 */
	public void setPreviewProtocol(AcquisitionProtocol protocol) {
		if (getAccessState().isRestricted()) {
			AcquisitionProtocol clone = protocol.copyObject();
			clone.clearChangeCodes();
			ProtocolConfig.setProtocolByName("PREVIEW", clone);
			EventNotifier.notifyCrtProtocolListeners(protocol);
			updateGUI();
		}
	}

	public void resetPreviewProtocol() {
		// Makes the stashed PREVIEW copy current and empties the slot, so a second call does
		// nothing. The wait cursor is reset in finally even when the GUI update throws.
		AcquisitionProtocol protocol = ProtocolConfig.findProtocolByName("PREVIEW");
		if (protocol != null) {
			try {
				setCurrentCursor(new Cursor(Cursor.WAIT_CURSOR));
				ProtocolConfig.setCurrentProtocol(protocol);
				ProtocolConfig.setProtocolByName("PREVIEW", null);
				BoxerAppWindow.getProtocolEditorWizardUI().updateGUI();
			} finally {
				this.resetCurrentCursor();
			}
		}
	}

	/**
	 * The default cursor is handled as a reset. Requests before the frame exists or during
	 * continuous acquisition are ignored. Otherwise the glass pane is shown, gets the
	 * click-swallowing listener once, shows the cursor, and the counter goes up, on the event
	 * dispatch thread.
	 */
	public void setCurrentCursor(final Cursor cursor) {
		assert cursor != Cursors.DEFAULT_CURSOR;
		if (cursor == Cursors.DEFAULT_CURSOR) {
			resetCurrentCursor();
			return;
		}
		if ( !isReady() || m_ContAcqInProgress) {
			return;
		}
		
		m_CurrentCursor = cursor;
		Runnable run = new Runnable() {
			public void run() {
				Debug.debug("Set glass pane");
				if (!m_GlassPane.isVisible()) {
					m_GlassPane.setVisible(true);
				}
				if (m_GlassPane.getMouseListeners().length == 0) {
					// Used to trap mouse events and kill focus.
					m_GlassPane.addMouseListener(m_mouseAdapter);
				}
				
				m_GlassPane.setCursor(m_CurrentCursor);
				s_CursorSentinel++;
			}};
			if ( !SwingUtilities.isEventDispatchThread() ){
				SwingUtilities.invokeLater(run);
			} else {
				run.run();
			}
	}

	public void setCurrentDisplayMode(int currentDisplayMode){
		m_CurrentDisplayMode = currentDisplayMode;
		Debug.debug("Current Display Mode was set to " + m_CurrentDisplayMode);
	}

	public void setModeBeforeServiceMode(int modeBeforeServiceMode){
		m_ModeBeforeServiceMode = modeBeforeServiceMode;
	}

	/**
	 * Every call notifies lock-state listeners: ADMIN_LOCK_ON for the admin-locked type,
	 * ADMIN_LOCK_OFF for any other type.
	 */
	public void setCurrentProtocolType (int protocolType) {
		m_CurrentProtocolType = protocolType;
		PclLockStateEvent.Reason reason;
		if (m_CurrentProtocolType == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) {
			reason = PclLockStateEvent.Reason.ADMIN_LOCK_ON;
		} else {
			reason = PclLockStateEvent.Reason.ADMIN_LOCK_OFF;
		}
		EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(), reason);
	}

	@Override
	public void setHistogramEnabled(boolean enable) {
		EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.HISTOGRAM_ENABLED, enable);
	}

	/**
	 * Returns whether the application is running in the LAF Trace mode for
	 * internal diagnostics.
	 */
	public boolean getIsLafTraceDiagnosticsMode() {
		return m_IsLafTraceDiagnosticsMode;
	}

	/**
	 * Sets whether the application should run in the LAF Trace mode
	 */
	public void setIsLafTraceDiagnosticsMode(boolean doSet) {
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SAVE_LAF_TRACE_REQUEST, 
				m_IsLafTraceDiagnosticsMode, doSet);
		m_IsLafTraceDiagnosticsMode = doSet;
		if (m_IsLafTraceDiagnosticsMode) {
			final File file = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder() +
					File.separator + LaserAutoFocusDiagnosticsUtil.LAF_DIAGNOSTICS_FILENAME);
			if (file.exists()) {
				/* Do not leave previous entries behind. */
				if (!file.delete()) {
					Debug.warn("Failed to remove previous LAF diagnostics file.");
				}				
			}
			EventNotifier.addImgAcquisitionEventListener(LaserAutoFocusDiagnosticsUtil.getSharedInstance());
		} else {
			EventNotifier.removePropertyListener("img.acquisition", 
					LaserAutoFocusDiagnosticsUtil.getSharedInstance());
		}
	}


	public void setOriginalProtocolIsLockedByAdmin (boolean isLockedByAdmin) {
		m_IsOriginalProtocolLockedByAdmin = isLockedByAdmin;
	}

	public void setParsingTime (long parsingtime) {
		m_ParsingTime = parsingtime;
	}

	public boolean isValidatingProtocolChain() {
		return m_ValidatingProtocolChain;
	}

	public void setValidatingProtocolChain(boolean validating) {
		m_ValidatingProtocolChain = validating;
	}

	/**
	 * With a dashboard present, Analyst opens in acquisition mode with a hint, and any other role
	 * opens in assay development. All the main panels then receive the user and role.
	 */
	public void setRolePermissions(String user, String role){
		m_User = user;
		m_Role = role;
		if ( m_PreviewDashboardPanel != null ) {
			m_PreviewDashboardPanel.setRolePermissions(user, role);
			if ( m_Role.equals("Analyst") ) {
				displayAcquisitionModeUI();
				displayStatus("Analyst Mode", "Open a protocol to get started");
			} else {
				displayAssayDevelopmentModeUI();
			}
		}
		m_BoxerMenuBar.setRolePermissions(user, role);
		BoxerToolBarData.getInstance().setRolePermissions(user, role);
		m_PreviewProtocolEditorWizardUI.setRolePermissions(user, role);
		m_PreviewPlateViewerUI.setRolePermissions(user, role);
		m_AnalysisUI.setRolePermissions(user, role);
	}

	/**
	 * Adds a low-memory marker to the stored title. It is called again when memory-limited mode
	 * changes.
	 */
	public void updateTitle () {
		String title = m_MainFrameTitle;
		if (NonProtocolModel.getInstance().isMemoryLimitedMode()) {
			title = title + " [Low Memory Mode]";
		}
		super.setTitle(title);
	}

	/** {@inheritDoc} */
	@Override
	public void setTitle(String subTitle) {
		// The full title is rebuilt on every call from the application name and a fixed release
		// label, with a desktop marker and an optional sub-title.
		m_MainFrameTitle = BaseApplication.getInstance().getApplicationName() + " - " + "7.4";
		if (Platform.isDesktopInstallation()) {
			m_MainFrameTitle += " (desktop)";
		}
		m_MainFrameTitle += (subTitle != null ? ": " + subTitle : "");
		updateTitle();
	}


	/**
	 * Reserved protocol names give an empty name. A file whose name without ".xaqp" differs from
	 * the title is added in brackets. Example: title "Assay" with "Assay_v2.xaqp" gives "Assay
	 * (Assay_v2.xaqp)"; "Assay.xaqp" adds nothing. The simulator marker is added in all cases.
	 */
	public void setTitle(String title, File file) {
		String name = "";

		if (!(ProtocolConfigConstants.RESERVED_NAMES.contains(title))) {
			if (title != null) {
				name = title;
			}

			if (file != null) {
				String fn = file.getName().replace(".xaqp", "");

				if (( fn != null) && !(fn.equals(title))) {
					name += " (" + file.getName() + ")";
				}
			}
		}
		if (BaseApplication.isInstSimulated()) {
			name += "     *** Instrument Simulator ***";
		}

		setTitle(name);
	}

	public void setYAxisInverted(boolean isYAxisInverted) {
		m_IsYAxisInverted = isYAxisInverted;
	}

	/**
	 * An error disconnect builds a detailed message, disconnects the robotics client when allowed
	 * and active, and queues the log capture so the message appears first. A user disconnect uses
	 * a short text. Details are added when present, and the message is non-modal.
	 */
	public void switchToOffLineMode(boolean isDisconnectError, String details){
		String msg = "";
		String renderTitle = details + ": The acquisition program is disconnected from the instrument";
		if ( isDisconnectError == true ) {
			msg = "The instrument has been disconnected or is turned off.\n" +
					"Please check that the instrument is turned on and is properly connected.\n\n" +
					"If necessary, contact Northwind service (for contact information see \"Help\").\n" +
					"To help diagnose the cause of this issue, please capture the logs and record the time & date of failure.\n" +
					"Including the log files at the time of failure will help Northwind diagnose the problem more quickly.\n";
			// on error disconnect, try to shutdown Robotics Client if it is enabled
			if ( !BoxerConfigEngine.getSharedInstance().getAppConfig().isRoboticsDeltaDisabled("disconnect_on_error") &&
					RoboticsServerSocketManager.isActive() ) {
				RoboticsControlDialog.getRoboticsControlDialog().disconnect();
			}
			/* Let the message dialog get up on screen, then invoke the capture log files action. */
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				BoxerActions.getSharedInstance(BoxerAppWindow.this).getCaptureLogFilesAction().actionPerformed(null);
			}});

		} else { // user initiated disconnect
			msg = "The acquisition program is not connected to the instrument.";
		}

		if ( details !=null ) {
			msg += "\n\nDetails: \"" + details + "\"";
		}

		displayStatus(renderTitle);
		displayNonModalMessage(isDisconnectError? JOptionPane.ERROR_MESSAGE:JOptionPane.INFORMATION_MESSAGE,
				isDisconnectError ? "Error Message" : "Disconnected", msg);		
	}

	/**
	 * Only valid channels become viewer labels, in list order. Example: three channels with the
	 * middle one invalid give a two-entry array.
	 */
	public void updateMultiChannelImageViewerWavelengthInfo(AcquisitionByChannelRenderer imageViewer) {
		Vector channelSetupList = m_PreviewProtocolEditorWizardUI.getChannelSetupInfoList();
		Vector validChannelList = new Vector();
		for ( int i = 0 ; i < channelSetupList.size() ; i++ ) {
			ChannelSetupInfo aChannelSetupInfo = (ChannelSetupInfo) channelSetupList.elementAt( i );
			if ( aChannelSetupInfo.isValid() ) validChannelList.addElement( aChannelSetupInfo );
		}
		String[] filterNameList = new String [ validChannelList.size() ];

		for ( int i = 0; i < validChannelList.size(); i++ ) {
			filterNameList[i] = ((ChannelSetupInfo)validChannelList.elementAt(i)).wavelengthPairAsStrings();
		}
		imageViewer.setFilterNameList( filterNameList );
	}

	/**
	 * A null setup means: take a fresh one from ScanManager's protocol update. Then GUI values,
	 * deconvolution settings, laser autofocus defaults and the flat-field file state are
	 * refreshed.
	 */
	public void updateScanSetupInfo(ScanSetupInfo setup) {
		if (setup == null) {
			ScanManager sm = ScanManager.getSharedInstance();
			setup = sm.updateProtocol();
		}
		updateScanSetupInfoFromGUI(setup);
		
		m_PreviewProtocolEditorWizardUI.getImageProcessingCardPanel().retrieveDeconvolutionInfoFromGUI();
		LaserAutoFocusSetupUtil.getSharedInstance().setDefaultParameters(null);
		m_FlatFieldCalibrationManager.checkExistingFFCFileStatus();
	}

	/**
	 * The wizard and plate viewer write their GUI values first. When a current wavelength exists,
	 * it then sets the preview channel fields.
	 */
	public void updateScanSetupInfoFromGUI( ScanSetupInfo setupinfo ) {
		m_PreviewProtocolEditorWizardUI.updateScanSetupInfoFromGUI( setupinfo );
		m_PreviewPlateViewerUI.updateScanSetupInfoFromGUI( setupinfo );

		Wavelength wv = NonProtocolModel.getInstance().getCurrentWavelength();
		if (wv != null) {
			setupinfo.setPreviewChannelIndex(wv.getIndex());
			setupinfo.setPreviewEmissionFilterName(wv.getEmFilterName());
			setupinfo.setPreviewExcitationFilterName(wv.getExFilterName());
			// The percent value is stored as a fraction, so 50% becomes 0.5.
			setupinfo.setPreviewScanLaserPower_frac(0.01d*wv.getLaser_power_pct());
			setupinfo.setPreviewApertureRows(wv.getAperture_rows());
		}
	}

	public void updateGUI() {
		updateUI(false);
	}

	/**
	 * Classifies the current protocol by comparing its fingerprint with the locked, unlocked and
	 * unprotected fingerprints, records the lock state and type, then applies the UI changes. On
	 * the event dispatch thread they run directly; elsewhere they are queued, or with synchronous
	 * true the caller waits for them.
	 */
	public void updateUI(boolean synchronous) {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();

		if (protocol != null) {
				String lockedProtoFingerPrint = PasswordManager.getSharedInstance().getLockedProtocolFingerPrint(protocol);
				String unLockedProtoFingerPrint = PasswordManager.getSharedInstance().getUnLockedProtocolFingerPrint(protocol);
				String unProtectedProtoFingerPrint = PasswordManager.getSharedInstance().getProtocolFingerPrint(protocol);
				String currentProtoFingerPrint = protocol.getFingerPrint();
				int protoType = 0;

				// The first matching fingerprint wins. A null or unmatched fingerprint leaves type
				// 0.
				if (currentProtoFingerPrint != null) {
					if (currentProtoFingerPrint.equals(lockedProtoFingerPrint)) {
						protoType = 1;
					} else if (currentProtoFingerPrint.equals(unLockedProtoFingerPrint)) {
						protoType = 2;
					} else if (currentProtoFingerPrint.equals(unProtectedProtoFingerPrint)) {
						protoType = 3;
				}
			}
				
			setOriginalProtocolIsLockedByAdmin (protoType == 1);
			setCurrentProtocolType (protoType);
			final AcquisitionProtocol protocol2 = protocol;
			final int protoType2 = protoType;
			if (SwingUtilities.isEventDispatchThread()) {
				new UpdateUIRunnable(protoType2, protocol2).run();
			} else if (!synchronous) {
				SwingUtilities.invokeLater(new UpdateUIRunnable(protoType2, protocol2));
			} else {
				try {
					SwingUtilities.invokeAndWait(new UpdateUIRunnable(protoType2, protocol2));
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		}

	/**
	 * Keeps the current protocol's device valid as plates and slides change. Additions refresh the
	 * plate combo box, and edits refresh the selection panel.
	 */
	private void _addDeviceManagerListener () {
		m_DeviceManagerUI.getLocalEvents().addEventListener(new LclDeviceManagerListener() {
			@Override
			public void evtLclDeviceManager(LclDeviceManagerEvent evt) {
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				PlateSlideSelectionCardPanel psPanel = getProtocolEditorWizardUI().getPlateSlideSelectionCardPanel();
				LiquidHandingCardPanel liqPanel = getProtocolEditorWizardUI().getLiquidHandingCardPanel();
				switch  ( evt.getEventID() ) {
				case LclDeviceManagerEvent.DME_PLATE_ADDED:
				case LclDeviceManagerEvent.DME_SLIDE_ADDED:
					liqPanel.updatePlateComboBox(true);
					break;

				case LclDeviceManagerEvent.DME_PLATE_REMOVED:
				case LclDeviceManagerEvent.DME_SLIDE_REMOVED:
					if (  protocol != null ){
						IDevice currentDevice = protocol.getDevice();
						if ( currentDevice != null ){
							// When the current device was removed, the first remaining device
							// whose name sorts after it, ignoring case, takes its place, or the
							// last one if none does. Example: current "B" with A, C, D remaining
							// picks C; current "Z" picks D.
							Vector devices = currentDevice.getDevicesOfSameType_Sorted();
							if ( !devices.contains(currentDevice) ) {
								String oldTypeName = currentDevice.getName();
								IDevice nextType = null;
								for (Iterator iter = devices.iterator(); iter.hasNext();) {
									Device device = (Device) iter.next();
									if (device.getName().compareToIgnoreCase(oldTypeName) > 0) {
										// find a larger name in the list
										nextType = device;
										break;
									}
								}
								if (nextType == null) {
									nextType = (IDevice) devices.lastElement();
								}
								protocol.setDevice(nextType);
							}
						}
					}
					liqPanel.updatePlateComboBox(true);
					break;
				case LclDeviceManagerEvent.DME_PLATE_EDITED:
				case LclDeviceManagerEvent.DME_SLIDE_EDITED:
					psPanel.deviceEdited();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Global key listener tracking the Ctrl, Alt, Shift, D, A, P and T keys
	 * for hidden shortcuts (diagnostics menu, performance marks, select all fields,
	 * cursor reset and the test dialog).
	 */

	private void _addKeyListener() {
		// Global listener for every AWT key event in the application. It tracks held keys so
		// combinations work no matter which component has focus.
		AWTEventListener awtListener	= new AWTEventListener(){
			private IncellTestDialog m_TestDialog;
			private boolean m_PKeyIsOn;
			private boolean m_AKeyIsOn;
			private PythonInterpreter m_Interpreter;
			public void eventDispatched(AWTEvent event){
				if (event instanceof KeyEvent){
					KeyEvent ev = (KeyEvent) event;
					if ( ev.getSource() instanceof JComponent) {
						int ID = ev.getID();
						int key = ev.getKeyCode();
						//ignore all key codes of zero.
						if (key == KeyEvent.VK_UNDEFINED){
							return;
						}
						if ( key == KeyEvent.VK_CONTROL) {
							if (ID == KeyEvent.KEY_PRESSED){
								m_CtrlKeyIsOn = true;
							}
							else if(ID == KeyEvent.KEY_RELEASED){
								m_CtrlKeyIsOn = false;
							}
						}
						if ( key == KeyEvent.VK_ALT){
							if (ID == KeyEvent.KEY_PRESSED){
								m_AltKeyIsOn = true;
							} else if (ID == KeyEvent.KEY_RELEASED){
								m_AltKeyIsOn = false;
							}
						}
						if ( key == KeyEvent.VK_SHIFT){
							if (ID == KeyEvent.KEY_PRESSED){
								m_ShiftKeyIsOn = true;
							} else if (ID == KeyEvent.KEY_RELEASED){
								m_ShiftKeyIsOn = false;
							}
						}
						if ( key == KeyEvent.VK_D){
							if (ID == KeyEvent.KEY_PRESSED){
								m_DKeyIsOn = true;
							} else if(ID == KeyEvent.KEY_RELEASED){
								m_DKeyIsOn = false;
							}

						}
						if ( key == KeyEvent.VK_A){
							if (ID == KeyEvent.KEY_PRESSED){
								m_AKeyIsOn = true;
							} else if(ID == KeyEvent.KEY_RELEASED){
								m_AKeyIsOn = false;
							}

						}
						if (key == KeyEvent.VK_P){
							if (ID == KeyEvent.KEY_PRESSED){
								m_PKeyIsOn = true;
							} else if(ID == KeyEvent.KEY_RELEASED){
								m_PKeyIsOn = false;
							}
						}
						if ( key == KeyEvent.VK_T){
							if (ID == KeyEvent.KEY_PRESSED){
								m_TKeyIsOn = true;
							} else if(ID == KeyEvent.KEY_RELEASED){
								m_TKeyIsOn = false;
							}
						}
						// Ctrl+Shift+D enables the diagnostics menu, and Alt+P toggles performance
						// marks. The checks repeat on each key event while the keys are held.
						if (m_CtrlKeyIsOn && m_ShiftKeyIsOn && m_DKeyIsOn){
							m_BoxerMenuBar.enableDiagnosticsMenu();
						}
						if (m_AltKeyIsOn && m_PKeyIsOn){
							PerfUtil.togglePerfMarks();
						}
						// Ctrl+A selects every field, but only on the Fields page with custom or
						// point-list spacing.
						if (m_CtrlKeyIsOn && m_AKeyIsOn) {
							if (NonProtocolModel.getInstance().getCurrentProtocolPageName().equals("Fields") &&
									(FieldSetupModel.getInstance().getType() == FieldSetupModel.FieldSpacingType.CUSTOM || 
									 FieldSetupModel.getInstance().getType() == FieldSetupModel.FieldSpacingType.POINTLIST)) {
								ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
								for (int i = 0; i < FieldSetupModel.getInstance().getCurrentNumFields(); i++) {
									selectedIndices.add(Integer.valueOf(i));
								}
								FieldSetupModel.getInstance().setSelectedPanelIndices(selectedIndices);
							}
							
						}
						if (key == 121) { // F10
							// Clear the global cursor sentinel and reset a stuck cursor.
							s_CursorSentinel = 1;
							resetCurrentCursor();
						}
						// Alt+T opens the test dialog, created once, only in test mode.
						if ( BaseApplication.isTestMode() ) {
							if ( m_AltKeyIsOn && m_TKeyIsOn) {
								if (m_TestDialog == null ) {
									m_TestDialog = new IncellTestDialog( BoxerAppWindow.this, "Incell Tests" );
								}
								m_TestDialog.setVisible(true);
							}
						}

					}
				}
			}
		};

		Toolkit tk = getToolkit();
		tk.addAWTEventListener(awtListener,8);
		}

	/**
	 * Adds the toolbar and menu bar, creates the shared dialogs, points deconvolution temp files
	 * at the user temp folder and keeps the calibration managers. It has to run before the panels,
	 * which use the menu bar.
	 */
	private void _buildComponents () {
		Container contentPane = getContentPane();
		PerfUtil.PerfMark m = PerfUtil.getMark(this);
		BoxerToolBar _boxerToolBar = new BoxerToolBar( this );
		contentPane.add( _boxerToolBar, BorderLayout.PAGE_START );
		// create menu bar
		m_BoxerMenuBar = new BoxerMenuBar(this,BoxerToolBarData.getInstance());
		setJMenuBar(m_BoxerMenuBar);
		// create acquisition session dialog
		m_AcquisitionSessionDialog = AcquisitionSessionDialog.getSharedInstance(this);
		m_ProcessingQueueInfoDialog = ProcessingQueueInfoDialog.getSharedInstance(this);
		EventNotifier.addIcsScannerStatusEventListener(LaserAutoFocusPowerSetupDialog.getSharedInstance());

		// Set the temporary directory for deconvolution processing queue to be where
		// temporary scan setup files are saved on the local host.
		DeconvolutionManager.getSharedInstance().setDeconvolutionProcessingQueueFolder(
				PreferenceConfigInfo.getSharedInstance().getUserTempFolder());
		m_FlatFieldCalibrationManager = FlatFieldCalibrationManager.getSharedInstance();
		m_ChromaticRegistrationManager = ChromaticRegistrationManager.getSharedInstance();
		m.mark("buildComponents");
	}

	/**
	 * Creates every view, registers each in ComponentRepository under the keys the static getters
	 * read, and builds the mode cards of m_SDIPane keyed by String.valueOf of the display mode.
	 */
	private void _buildPanels () {
		PerfUtil.PerfMark m = PerfUtil.getMark(this);

		BoxerActions.getSharedInstance(this);
		ContinuousAcquisitionDialog.getSharedInstance(this);
		m_JDesktopPane = new JDesktopPane();
		m_ReportManager = ReportManager.getSharedInstance(this);
		m.mark("_buildPanels ReportManager created");
		// create acquisition mode and add it to the card panel
		m_AcquisitionByChannellImageViewerUI = RendererFactory.createAcquisitionByChannelRenderer( this );
		m_AcquisitionByChannellImageViewerUI.setMinimumSize(new Dimension(100, 100));
		m_AcquisitionByChannellImageViewerUI.setName("AcquisitionMultiImageViewer");
		ComponentRepository.getSharedInstance().put("MultiChannelImageView",
				                            m_AcquisitionByChannellImageViewerUI);
		// Listeners get the default plate config before the plate viewer exists, so panels built
		// afterwards start from a known plate.
		EventNotifier.notifyOthPlateViewListeners(null,OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED,BoxerConfigEngine.getSharedInstance().defaultPlate());
		m.mark("_buildPanels Acquisition mode created");
		// create AssayDevelopment mode and add it to the card panel.

		m_PreviewDashboardPanel = new Dashboard(this);
		ComponentRepository.getSharedInstance().put("Dashboard", m_PreviewDashboardPanel);
		m_PreviewProtocolEditorWizardUI = new ProtocolEditorWizardInternalFramePanel(this);
		((JComponent) m_PreviewProtocolEditorWizardUI).setMinimumSize(new Dimension(100, 100));
		ComponentRepository.getSharedInstance().put("ProtocolWizard", (Component) m_PreviewProtocolEditorWizardUI);
		m.mark("_buildPanels ProtocolEditor created");
		m_PreviewPlateViewerUI = new PlateViewerFramePanel(this);
		
		ComponentRepository.getSharedInstance().put("PlateViewer",
				(Component) m_PreviewPlateViewerUI);
		m.mark("_buildPanels PlateViewer created");
		m_ProtocolByChannelImageViewerUI = RendererFactory.createProtocolByChannelRenderer( this );
		ComponentRepository.getSharedInstance().put("PanelViewer",
				                            m_ProtocolByChannelImageViewerUI);
		
		m_PreviewProtocolEditorWizardUI.getAcquisitionOptionCardPanel().setImageViewer( m_ProtocolByChannelImageViewerUI );
		m.mark("_buildPanels SingleChannelViewer created");
		// create dataReview mode and add it to the card panel
		m_DataReviewOverviewUI = RendererFactory.createDataReviewOverviewRenderer ( this );
		m_DataReviewOverviewUI.setMinimumSize(new Dimension(150, m_DataReviewOverviewUI.getPreferredSize().height));
		ComponentRepository.getSharedInstance().put("DataReview", m_DataReviewOverviewUI);
		m.mark("_buildPanels DataReviewOverviewRenderer created");
		m_MiniscanColorRenderer = RendererFactory.createMiniscanColorRenderer ( this );
		ComponentRepository.getSharedInstance().put("PreviewExplorer", m_MiniscanColorRenderer);
    	m.mark("_buildPanels MiniscanRenderer created");
		m_AnalysisUI = new AnalysisInternalFramePanel(this);
		ComponentRepository.getSharedInstance().put("AnalysisReview",
				(Component) m_AnalysisUI);
		m.mark("_buildPanels Analysis mode created");
		//internal frame windows
		m_FlatFieldCorrectionInternalFrame = FlatFieldCorrectionDialog.getSharedInstance(this);
		m_ChromaticRegistrationInternalFrame = ChromaticRegistrationWizardDialog.getSharedInstance(this);
		m_CleanLensInternalFrame = CleanLensDialog.getSharedInstance(this);
		m_ChromaticRegistrationWizard = ChromaticRegistrationWizardDialog.getSharedInstance(this);
    	m.mark("_buildPanels FFC created");
		m_ServiceConsoleUI = ServiceConsoleDialog.getSharedInstance(this);
		m.mark("_buildPanels ServiceConsole created");

		m_SDIPane = new JPanel();
		m_SDIPane.setLayout(new CardLayout());
		m_PreviewCardPanel = new JPanel();
		m_PreviewCardPanel.setLayout(new BorderLayout());
		m_SDIPreviewPlateViewerHolder = new JPanel();
		m_SDIPreviewPlateViewerHolder.setLayout(new BorderLayout());
		m_SDIPreviewPlateViewerHolder.add((Component)m_PreviewPlateViewerUI, BorderLayout.CENTER);
		m_SDIPreviewDashboardHolder = new JPanel();
		m_SDIPreviewDashboardHolder.setLayout(new BorderLayout());
		m_SDIPreviewDashboardHolder.add((JPanel)m_PreviewProtocolEditorWizardUI, BorderLayout.CENTER);
		m_WestSplitPane = new IUISplitPane(JSplitPane.VERTICAL_SPLIT, m_SDIPreviewDashboardHolder, m_SDIPreviewPlateViewerHolder);
		m_SDIPreviewPanelViewerHolder = new JPanel();
		m_SDIPreviewPanelViewerHolder.setLayout(new CardLayout());
		m_SDIPreviewPanelViewerHolder.add(m_ProtocolByChannelImageViewerUI, TAG_PANEL_VIEWER);
		m_ProtocolByChannelImageViewerUI.setMinimumSize
		(new Dimension(150, m_ProtocolByChannelImageViewerUI.getPreferredSize().height));
		m_SDIPreviewPanelViewerHolder.setMinimumSize(new Dimension(100, 100));
		m_WestSplitPane.setMinimumSize(m_SDIPreviewDashboardHolder.getMinimumSize());
		// Orientation is fixed to horizontal here, so the focus finder sits below the east pane in
		// a vertical split.
		m_Orientation = FocusFinderZControl.Orientation.HORIZONTAL;
		m_FocusFinderUI = new FocusFinderPanel(this, m_Orientation);
		m_EastPane = new JPanel();
		m_EastPane.setLayout(new BorderLayout());
		m_EastPane.add(m_SDIPreviewPanelViewerHolder, BorderLayout.CENTER);
		m_FfSplitPane = null;
		if (m_Orientation == FocusFinderZControl.Orientation.VERTICAL) {
			m_FfSplitPane = new IUISplitPane(JSplitPane.HORIZONTAL_SPLIT, m_FocusFinderUI, m_EastPane);
		} else {
			m_FfSplitPane = new IUISplitPane(JSplitPane.VERTICAL_SPLIT, m_EastPane, m_FocusFinderUI);
		}
		m_FocusFinderUI.setVisible(false);
		m_FfSplitPane.setEnabled(false);
		// Weight 1.0 gives all extra space to the first component, so resizing grows the image
		// area and not the focus finder.
		m_FfSplitPane.setResizeWeight(1.0);
		m_SDIPreviewSplitter = new IUISplitPane (JSplitPane.HORIZONTAL_SPLIT,
				m_WestSplitPane, m_FfSplitPane);
		m_PreviewCardPanel.add(m_SDIPreviewSplitter, BorderLayout.CENTER);
		m_SDIPane.add(m_PreviewCardPanel, String.valueOf(DISPLAY_MODE_ASSAY_DEVELOPMENT));

		m_AcquisitionCardPanel = new JPanel();
		m_AcquisitionCardPanel.setLayout(new BorderLayout());

		m_SDIAquisitionPlateViewerHolder = new JPanel();
		m_SDIAquisitionPlateViewerHolder.setLayout(new BorderLayout());
		m_SDIAcquisitionPanelViewerHolder = new JPanel();
		m_SDIAcquisitionPanelViewerHolder.setLayout(new BorderLayout());
		m_AcquisitionHorizontalSplitPane = new IUISplitPane(JSplitPane.HORIZONTAL_SPLIT, m_SDIAquisitionPlateViewerHolder, m_SDIAcquisitionPanelViewerHolder);
		m_AcquisitionCardPanel.add(m_AcquisitionHorizontalSplitPane, BorderLayout.CENTER);
		m_SDIPane.add(m_AcquisitionCardPanel, String.valueOf(DISPLAY_MODE_ACQUISITION));
		m.mark("_buildPanels Acq SplitPane created");

		m_ImageExplorerHolder = new JPanel();
		m_ImageExplorerHolder.setLayout(new BorderLayout());
		DataReviewCompositeRenderer imgExp = null;
		// The holder is the data review pane's right-hand side; the active explorer sits in it. If
		// the pool fails, the holder stays empty and the failure is only logged.
		try {
			// Takes the first explorer from the pool and makes it active. If this fails the holder
			// stays empty and only a warning is logged.
			imgExp = getImageExplorerPoolManager().getImageExplorerInstance(this);
			setActiveImageExplorer(imgExp);
			ComponentRepository.getSharedInstance().put("DataReviewTopLevelPanel", imgExp);
		} catch (Exception ex) {
			Debug.warn("Failed to create image explorer", ex);
		}
		 
		m_DataReviewCardPanel = new JPanel();
		m_DataReviewCardPanel.setLayout(new BorderLayout ());
		m_DataReviewHorizontalSplitPane = new IUISplitPane (JSplitPane.HORIZONTAL_SPLIT,
				m_DataReviewOverviewUI, m_ImageExplorerHolder);
		m_DataReviewCardPanel.add(m_DataReviewHorizontalSplitPane, BorderLayout.CENTER);
		m_SDIPane.add(m_DataReviewCardPanel, String.valueOf(DISPLAY_MODE_DATA_REVIEW));
		m.mark("_buildPanels DataReview SplitPane created");

		m_AnalysisCardPanel = new JPanel ();
		m_AnalysisCardPanel.setLayout(new BorderLayout ());
		m_AnalysisCardPanel.add((Component)m_AnalysisUI, BorderLayout.CENTER);
		m_SDIPane.add(m_AnalysisCardPanel, String.valueOf(DISPLAY_MODE_ANALYSIS));


		// We need to resize the acquisition Horizontal split pane.
		SwingUtilities.invokeLater(new RunnableWithArgs(m_AcquisitionHorizontalSplitPane) { public void run() {
			((JSplitPane) getArgs()[0]).setDividerLocation(0.3);
		}});
		getContentPane().add(m_SDIPane, BorderLayout.CENTER);
		m.mark("_buildPanels done");
	}

	/**
	 * Moves the divider to 0, which hides the plate-viewer side of the acquisition view.
	 */
	public void hideAcquisitionOverview() {
		m_AcquisitionHorizontalSplitPane.setDividerLocation(0);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!painted) {
			painted = true;
		}
	}

	/**
	 * Saves layout, size and position first. Shutdown stops at a declined scan or job prompt, at a
	 * cancelled save, or while a scan is being cancelled, in which case the scan handler exits
	 * later. Otherwise it flushes queues, kills stray deconvolution processes, offers to close the
	 * door and exits.
	 */
	private void _closeApplication () {
		m_InternalFrameLayoutManager.saveLocationsToPreference();

		// Code to store client preferences: size and location
        BoxerPreferences preferences = BoxerPreferences.getSharedInstance();
        Rectangle frameBounds = this.getBounds();
        int width = this.getWidth();
        int height = this.getHeight();
        preferences.setBoxerClientMainFrameWidth (width);
        preferences.setBoxerClientMainFrameHeight (height);
        preferences.setBoxerClientMainFrameLocationX (frameBounds.x);
        preferences.setBoxerClientMainFrameLocationY (frameBounds.y);

        // Only an online scanner can have a running scan to ask about. A confirmed cancel returns
        // here and leaves the exit to the cancel event.
        if (m_ScanManager.isOnLine()) {
			if ( _ifPlateScanShouldBeFinishedBeforeShutDown () ) {
				return;
			} else {
				if ( m_ShouldCancelScanAndShutDownClient ) {
					return;
				}
			}
		}

		if ( _ifBackgroundJobsShouldBeFinishedBeforeShutDown () ) {
			return;
		}

		// Shutdown deconvolution queue.
		int queueSize = DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().getQueueSize();
		boolean hasProcessingJobs = DeconvolutionManager.getSharedInstance().hasProcessingJobs();
		if ( queueSize > 0 || hasProcessingJobs ) {
			displayStatus("Terminating deconvolution processes...");
			Debug.info(this, "Terminating deconvolution processes...");
			// Shutdown the deconvolution Queue.
			DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().flushQueue();
			// Kill any stray deconvolution processes
			BoxerUtil.getSharedInstance().terminateWindowsProcess("decon2d_x86_64_scanner.exe");
			BoxerUtil.getSharedInstance().terminateWindowsProcess("decon3d.exe");
		}

		// Check if the dirty bit is on. Ask the user to save or not to save the
		// current protocol by displaying a dialog.
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		SaveRequest saveRequest = SaveRequest.SAVE_OK;
		if ( currentProtocol != null ) {
			BoxerActions.getSharedInstance(this).getSaveProtocolFileAction().
			applyExcludedFieldsToProtocol(currentProtocol);
			getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
			String message1 = null;
			String message2 = "Save Protocol";
			if ( m_Role.equals("Administrator") == true &&
					m_CurrentProtocolType == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN &&
					isOriginalProtocolLockedByAdmin() == true) {
				message1 = "The original protocol was locked by an administrator.\nDo you want to overwrite the existing file?" ;
				message2 = "Confirm Overwrite";
			}
			saveRequest = _saveProtocolWithConfirmation(currentProtocol, message1, message2);
			if (saveRequest == SaveRequest.SAVE_CANCELLED) {
				return;
			}
		}

		// A scan of type 2 is cancelled here. The exit then happens in evtImgAcqusition when its
		// cancel or finish event arrives.
		if ( m_ScanManager.isScanInProcess() && m_ScanManager.getScanType() == 2 ) {
			m_ShouldCancelScanAndShutDownClient = true;
			m_ScanManager.cancelScan();
			displayWaitingDialog("Canceling run, please wait...");
			return;
		}

		// Shutdown thumbnail queue
		ConcurrencyManager.s_ThumbnailResizingQueue.flushQueue();

        // SAVE_HAD_WARNINGS skips the exit, so the window stays open after a failed or invalid
        // save.
        if (saveRequest == SaveRequest.SAVE_OK|| saveRequest == SaveRequest.SAVE_CANCELLED) {
  		offerToCloseDoorIfExiting();
  		m_ScanManager.stopICSPollingThread();
  		_disConnectToScannerAndShutDown();
        }
	}
	
	/**
	 * Returns at once when the door is closed. OK_OPTION and YES_OPTION share the same value, so
	 * Yes closes the door through loadPlate. Failures are only logged.
	 */
	public void offerToCloseDoorIfExiting() {
	    ICScanner _Scanner = ICScanner.getSharedInstance ();
	    
		if (!_Scanner.getLoadStatus().isDoorOpen ()) {
			return; //no need to offer - door closed.
		}
		
		final int choice = JOptionPane.showConfirmDialog( this, "Close the instrument door before exiting?", "Close Door?", 
				JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (choice == JOptionPane.OK_OPTION) {
			//user pressed OK button; we will close the door.
			try {
	        	    m_ScanManager.getICCommands().loadPlate();
			} catch (Exception e ) {
				Debug.warn(this, e.getMessage());
			}
		}
	}

	/**
	 * Exits even when disconnecting throws; the failure is only logged.
	 */
	private void _disConnectToScannerAndShutDown () {
	    try {
	        m_ScanManager.disconnectScanner();
        } catch (Exception ex) {
		Debug.warn(this, "Failed to disconnect the socket connection", ex);
        }
                
		System.exit(0);
	}

	private void _displayModeChanged(){
		m_BoxerMenuBar.displayModeChanged();
		BoxerToolBarData.getInstance().displayModeChanged();
	}

	/**
	 * Returns true when shutdown should stop. The user is asked only when deconvolution or network
	 * saves are pending or running, or the session save has not succeeded; Yes continues, anything
	 * else stops.
	 */
	private boolean _ifBackgroundJobsShouldBeFinishedBeforeShutDown () {
		boolean abortShutDown = false;

		int queueSize1 = DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().getQueueSize();
		boolean hasProcessingJobs = DeconvolutionManager.getSharedInstance().hasProcessingJobs();
		boolean notSavedSuccessYet = !AcquisitionSessionManager.getSharedInstance().isSavedSuccess();
		Debug.warn("notSavedSuccessYet? " + notSavedSuccessYet);
		int queueSize2 = SavingToNetworkDriveManager.getSharedInstance( this ).getBackgroundJobQueue().getQueueSize();
		// Ask the user whether to shut down while background jobs are still running.
		if ( hasProcessingJobs || queueSize1 > 0 || queueSize2 > 0 || notSavedSuccessYet ) {
			String defaultMessage = "Processing job(s) are currently running in the background.\n\nIf the software is shut down now, the associated image files will be lost.";
			String logMsg = "User requested software shutdown while processing jobs exist.\n ";
			defaultMessage += "\n\nProcessing Queue Status:\n";
			if ( hasProcessingJobs ) {
				defaultMessage += "  " + BoxerConfigEngine.getSharedInstance().getAppConfig().getMaxNumConcurrentJobs() + " deconvolution job(s) currently in process\n";
				logMsg += ", deconvolution job(s) are currently being processed.";
			}
			if ( queueSize1 > 0 ) {
				defaultMessage += "  " + queueSize1 + " deconvolution job(s) waiting in queue\n";
				logMsg += " " + queueSize1 + " deconvolution job(s) are waiting in queue";
			}
			if ( queueSize2 > 0 ) {
				defaultMessage += "  " + queueSize2 + " save to network drive job(s) waiting in queue.";
				logMsg += ", " + queueSize2 + " saving to network drive job(s) waiting in queue.";
			}
			
			if ( notSavedSuccessYet ) {
				defaultMessage += "  " + "\n Save-to-network-drive job is still going on. Perhaps the network is slow.\n";
				logMsg += ", Save-to-network-drive job is still going on. Perhaps the network is slow." ;
			}
			
			defaultMessage += "\nDo you still want to shut down the acquisition software?" ;

			int result = JOptionPane.showConfirmDialog(this, defaultMessage,  BaseApplication.getInstance().getApplicationName() +
					" software shut down confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if ( result == JOptionPane.YES_OPTION ) {
				Debug.warn( this, logMsg );
				abortShutDown = false;
			} else {
				abortShutDown = true;
			}
		}
		return abortShutDown;
	}

	/**
	 * Clears the shutdown flag first. For a running scan of type 3 it asks; on Yes it cancels the
	 * scan, stops review analysis, shows a waiting dialog and sets the flag so the cancel event
	 * finishes the shutdown.
	 */
	private boolean _ifPlateScanShouldBeFinishedBeforeShutDown () {
		boolean abortShutDown = false;
		m_ShouldCancelScanAndShutDownClient = false;

		// Open Message regarding plate scan is still running.
		if ( m_ScanManager.isScanInProcess() && m_ScanManager.getScanType() == 3 ) {
			String defaultMessage = "A plate scan is currently running.\n\n" +
			"If the acquisition software is shut down now, image files may be lost.\n\n";
			int result = JOptionPane.showConfirmDialog(this, defaultMessage +
					"Do you still want to shut down the program and stop the acquisition?",
					BaseApplication.getInstance().getApplicationName() + " shut down confirmation",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if ( result == JOptionPane.YES_OPTION ) {
				Debug.warn( this, "User requested and confirmed software shutdown during a plate scan." );
				abortShutDown = false;
			} else {
				abortShutDown = true;
			}

			if ( m_ScanManager.isScanInProcess() && !abortShutDown ) {
				m_ShouldCancelScanAndShutDownClient = true;
				m_ScanManager.cancelScan();
				ReviewScanManager.getInstance().setAnalysisStopRequested(true);
				displayWaitingDialog("Canceling run, please wait...");
			}
		}
		return abortShutDown;
	}

	/**
	 * Order matters: glass pane and background loaders first, then the config, scanner and
	 * ScanManager, frame bounds, toolbar data, components, status bar and panels. Listeners are
	 * added only after the panels exist, and the first protocol is created last.
	 */
	private void _init () {
		m_GlassPane = new BoxerGlassPane();
		m_GlassPane.setOpaque( false );
		m_GlassPane.setVisible(true);
		setGlassPane(m_GlassPane);

		PerformanceManager.getSharedInstance();
		PerfUtil.PerfMark m = PerfUtil.getMark(this);
		PerfUtil.PerfMark m1 = PerfUtil.getMark(this);

		// Initialize review scan manager in the background.
		ReviewScanManager.initReviewScanManagerInBackground(this);

		// Init the devices
		DeviceCache.initDeviceCacheInBackground();

		ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);
		PreferenceConfigInfo.getSharedInstance().setColorScheme(this, PreferenceConfigInfo.getSharedInstance().getColorScheme(), true);
		UIManager.getDefaults().put("Tree.leftChildIndent", new Integer(5));

		setTitle("");
		// Closing is handled by the window listener added below, so the window only closes through
		// _closeApplication's checks.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		m_App = BaseApplication.getInstance();
		m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
		m_IsYAxisInverted = m_AppInfo.isYAxisInverted ();

                NumberFormat dec = new DecimalFormat ("###########0.000");
                m_TimePointFormatter = new NumberFormatter (dec);
                m_TimePointFormatter.setValueClass(double.class);

		m_Scanner = ICScanner.getSharedInstance ();
		EventNotifier.addIcsScannerFaultEventListener(BoxerAppWindow.this);
		m_ScanManager = ScanManager.getSharedInstance(this);
		m.mark("_init: Created ScanManager");
		TimeSeriesInfoDialog.initInstance(this);
		m.mark("_init: Created TimeInfoDialog");
		m_ImageExplorerPoolManager = new ImageExplorerPoolManager();

		m_InternalFrameLayoutManager = InternalFrameLayoutManager.getSharedInstance(this);

        String appName = m_App.getApplicationName();
        String frameIconPath = null;

        if (BaseApplication.isLynx()) {
        	frameIconPath = "/images/cytell_utility_app_32.gif";
        }else if (BaseApplication.isBearCub()) {
        	frameIconPath = "/images/cytell_analyzer_app_32.gif";
        }
        else {
        	frameIconPath = "/images/" + appName + " icon 64.gif";
        }
        m_FrameIcon = SimpleImageIcon.loadImageIcon (frameIconPath);

        if (m_FrameIcon == null) {
            m_FrameIcon = SimpleImageIcon.loadImageIcon ("/images/app_fallback_icon.gif");
        }
        if (m_FrameIcon != null) {
    		setIconImage(m_FrameIcon.getImage());
        }

    	m.mark("_init: Set up images");
        //Set up preferences
        BoxerPreferences preferences = BoxerPreferences.getSharedInstance();
        int prefWidth = preferences.getBoxerClientMainFrameWidth();
        int prefHeight = preferences.getBoxerClientMainFrameHeight();
        final int initX = preferences.getBoxerClientMainFrameLocationX();
        final int initY = preferences.getBoxerClientMainFrameLocationY();
        int destWidth;
        int destHeight;
        // A stored width or height of -1 means none was saved, so the default size is used.
        if ((prefWidth != -1) && (prefHeight != -1)) {
            destWidth = prefWidth;
            destHeight = prefHeight;
        } else {
            destWidth = PREFERRED_WIDTH;
            destHeight = PREFERRED_HEIGHT;
        }
        
        // Determine the virtual display used by the software.
        Rectangle userScreenSizeBounds = _calcVirtualDisplaySize();
        
        // The following is the rectangle we want to use for the Boxer program.
        Rectangle appBoundsOnVirtualDisplay = new Rectangle(initX, initY, destWidth, destHeight);
        
        // Stored bounds are reused only if they overlap the combined screens and a position was
        // stored. Example: after a second monitor is removed, bounds at x=2500 on a 1920-wide
        // screen do not overlap, so the window is centered and maximized.
        if (userScreenSizeBounds.intersects(appBoundsOnVirtualDisplay) && (initX != -1) && (initY != -1)) {
        	// Our location is on the active virtual display.
        	setBounds(initX, initY, destWidth, destHeight);
        	setPreferredSize(new Dimension(destWidth, destHeight));
        } else {
        	GuiUtil.centerWindow(this, destWidth, destHeight);
        	setExtendedState(MAXIMIZED_BOTH);
        }
        
		m.mark("_init: Created Frame");

		BoxerToolBarData.initInstance(this);
		m.mark("_init: Created ToolBarData");
		// build components to work with
		_buildComponents();
		m.mark("_init: Create components");
		_createStatusBarAndSystemTray ();
		m.mark("_init: Create StatusBar");
		// build primary panels
		_buildPanels();
		m.mark("_init: Create Panels");
		addWindowListener( new WindowAdapter() {
			public void  windowClosing (WindowEvent e) {
				_closeApplication();
			}
		});
		// add key listener for ctrl, alt and shift
		_addKeyListener();
		EventNotifier.addIcsScannerStatusEventListener(this);
		EventNotifier.addImgAcquisitionEventListener(this);
		EventNotifier.addPclNameEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclDeviceEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);
		EventNotifier.addOthMainFrameRequestEventListener(this);
		EventNotifier.addPclLockStateEventListener(this,0);
		setCursor(Cursors.DEFAULT_CURSOR);
		m.mark("_init: Set up events");
		createNewProtocol();
		m.mark("_init: Created new protocol");
		m1.mark("_init: Total");
	}

	/**
	 * Status label on the left, progress bar and icon tray on the right. License icons appear only
	 * when licensed, the heater icon only with a heater, and the CO2 icon only when gas flow may
	 * exist without the EC option. The icons start in the off or open state until status events
	 * arrive.
	 */
	private void _createStatusBarAndSystemTray () {
	  m_Status = new IUIStatusLabel ("    ",SwingConstants.LEFT);
		JPanel panel = new JPanel ();
		panel.setBorder(new CompoundBorder(GuiUtil.etchedBorder, new EmptyBorder(-4, 0, -4, 0)));
		panel.setLayout(new BorderLayout ());
		panel.add(m_Status, BorderLayout.CENTER);

		m_StatusExtras = new JPanel ();
		m_StatusExtras.setBorder(BorderFactory.createEmptyBorder(-4, 0, -4, 0));

		m_ProgressBar = new JProgressBar (0, 100);
		m_ProgressBar.setPreferredSize(new Dimension(250, m_ProgressBar.getPreferredSize().height));
		m_ProgressBar.setStringPainted(true);
		m_ProgressBar.setVisible(false);
		m_StatusExtras.add(m_ProgressBar);

        m_IconTray = new JPanel ();
        CompoundBorder recipeBorder = new CompoundBorder(BorderFactory.createLoweredBevelBorder(), new EmptyBorder(-4, 0, -4, 0));
        m_IconTray.setBorder(recipeBorder);

        ImageIcon image = new ImageIcon ();
        image.setImage(s_PlateHeaterOffStatusImage);
        m_HeaterStatusIcon = new JLabel (image);
        m_HeaterStatusIcon.setToolTipText(PLATE_HEATER_OFF);
        image = new ImageIcon ();
        image.setImage(s_DoorOpenUnlockedStatusImage);
        m_DoorStatusIcon = new JLabel (image);
        m_DoorStatusIcon.setToolTipText(SCANNER_DOOR_IS_OPEN);
        image = new ImageIcon ();
        image.setImage(s_Co2OffStatusImage);
        m_Co2StatusIcon = new JLabel (image);
        m_Co2StatusIcon.setToolTipText(CO2_OFF);

        if (ScanManager.getSharedInstance().is3DDeconvolutionFeatureLicensed()) {
        	image = new ImageIcon ();
        	image.setImage(s_3DDLicenseImage);
        	m_3DDLicenseIcon = new JLabel(image);
        	m_3DDLicenseIcon.setToolTipText("You have a valid license for the 3D deconvolution feature.");
        	m_IconTray.add(m_3DDLicenseIcon);
        }
        if (ScanManager.getSharedInstance().isIatia_QPI_Licensed()) {
        	image = new ImageIcon ();
        	image.setImage(s_TledLicenseImage);
        	m_TledLicenseIcon = new JLabel(image);
        	m_TledLicenseIcon.setToolTipText("You have a valid license for BrightField imaging based on Iatia image processing (DIC & Phase Contrast)");
        	m_IconTray.add(m_TledLicenseIcon);
        }
        if (ScanManager.getSharedInstance().isPlateHeatingLicensed()) {
        	image = new ImageIcon ();
        	image.setImage(s_PlateHeatingLicenseImage);
        	m_PlateHeatingLicenseIcon = new JLabel(image);
        	m_PlateHeatingLicenseIcon.setToolTipText("You have a valid license for the Environmental Control feature.");
        	m_IconTray.add(m_PlateHeatingLicenseIcon);
        }
        m_IconTray.add(m_DoorStatusIcon);
        if(BaseApplication.getInstance().hasPlateHeater()){
			m_IconTray.add(m_HeaterStatusIcon);
		}
        if (BaseApplication.getInstance().mayHaveGasFlowControl() && !m_AppInfo.isIncellECInstalled()) {
        	m_IconTray.add(m_Co2StatusIcon);
        }
        
		m_StatusExtras.add(m_IconTray);
		panel.add(m_StatusExtras, BorderLayout.EAST);
		getContentPane().add(panel, BorderLayout.SOUTH);
		m_StatusTipStyle = new BoxerBalloonTipRoundedStyle(10, 10, 3, new Color(254, 255, 221), Color.BLACK);
		m_StatusTip = new BoxerBalloonTip (m_Status, "", "", m_StatusTipStyle,
				BoxerBalloonTip.Orientation.ABOVE_RIGHT, BoxerBalloonTip.AttachLocation.ALIGNED, 10, 15, false);
		m_StatusTip.setIcon(SimpleImageIcon.loadImageIcon("/images/info.png"));
		m_StatusTip.setIconTextGap(10);
	}
	
	/**
	 * Checks if a protocol has been changed and prompts the user to save it.
	 * @param protocol to save
	 * @param saveMessageText - message text to display (if null, generates default message)
	 * @param saveTitle - title to display on the dialog (if null, defaults to "Message")
	 * @return - Returns whether saving should continue for upper-level calling code
	 */
	private SaveRequest _saveProtocolWithConfirmation (AcquisitionProtocol protocol, String saveMessageText, String saveTitle) {
		SaveRequest status = SaveRequest.SAVE_OK;
		if (protocol == null) {
			return status;
		}
		
		final String msg;
		if ((saveMessageText == null) || (saveMessageText.trim().equals(""))) {
			if ((protocol.getNameP() == null) || (protocol.getNameP().length() < 1)) {
				msg = "Save the current protocol before exiting?";
			} else {
				msg = "Save the current protocol (\"" + protocol.getNameP() +"\") before exiting?";
			}
		} else {
			msg = saveMessageText;
		}
		
		String title = "Message";
		if ((saveTitle != null) && (!saveTitle.trim().equals(""))) {
			title = saveTitle;
		}

		// The first change code is logged. At debug mode 4 all change codes are listed as well.
		if (protocol.hasChangeCode()) {
			// We have changes in the current protocol.
			Debug.info("Protocol change code " + protocol.getChangeCodes(false).get(0).m_Name + " while saving before exit.");
			if (Debug.getDebugMode() == 4) {
				for (ProtocolChange c: protocol.getChangeCodes(true)) {
					Debug.debug("   Additional change code: " + c.m_Name);
				}
			}
			int answer = SaveConfirmWithDetailsDialog.showDialog(this, title, msg, protocol.getChangeCodeDetailsText(), 
					JOptionPane.YES_NO_CANCEL_OPTION);
			if(answer == JOptionPane.CANCEL_OPTION) {
				return SaveRequest.SAVE_CANCELLED;
			} else if(answer == JOptionPane.YES_OPTION)  {
				// Yes
				int status2 = BoxerActions.getSharedInstance(this).getSaveProtocolFileAction().
					validateProtocol(protocol, SaveProtocolFileAction.Reason.SAVE_PROTOCOL);
				if (status2 == 0) {
					if (BoxerActions.getSharedInstance(this).getSaveProtocolFileAction().saveProtocolToFile(protocol, false, false)) {
						status = SaveRequest.SAVE_OK;
					} else {
						status = SaveRequest.SAVE_HAD_WARNINGS;
					}
				} else {
					status = SaveRequest.SAVE_HAD_WARNINGS;
					JOptionPane.showMessageDialog(this, BoxerActions.getSharedInstance(this).getSaveProtocolFileAction().getReport().toString(),
							((status2 == 1) ? "The protocol is incomplete." : "The protocol is invalid."),
									JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		
		return status;
	}

	/**
	 * Granting access also restores the stashed preview protocol as current.
	 */
	public void setProtocolAccessed(boolean accessed) {
		m_ProtocolAccess = accessed;
		if (accessed) {
			resetPreviewProtocol();
		}
		m_ProtocolAccess = accessed;
	}

	/**
	 * A state not listed leaves an empty icon and a blank tooltip.
	 */
	public void updateDoorIcon (BoxerConfigConstants.DoorState doorState) {
		ImageIcon doorIconImage = new ImageIcon ();
		String tooltueText = "";
		switch (doorState) {
		case DOOR_OPEN_UNLOCKED:
			doorIconImage.setImage(s_DoorOpenUnlockedStatusImage);
			tooltueText = SCANNER_DOOR_IS_OPEN;
			break;
		case DOOR_CLOSED_LOCKED:
			doorIconImage.setImage(s_DoorClosedLockedStatusImage);
			tooltueText = SCANNER_DOOR_IS_CLOSED;
			break;
		case DOOR_CLOSED_UNLOCKED:
			doorIconImage.setImage(s_DoorClosedUnlockedStatusImage);
			tooltueText = SCANNER_DOOR_IS_CLOSED;
			break;
        default:
            break;
		}
		m_DoorStatusIcon.setIcon(doorIconImage);
		m_DoorStatusIcon.setToolTipText(tooltueText);
	}

	/**
	 * The Boolean is unboxed, so a null status would throw instead of choosing an image.
	 */
	public void updateHeaterIcon(Boolean heaterStatus) {
		ImageIcon heaterIconImage = new ImageIcon ();
		heaterIconImage.setImage(heaterStatus ?
				s_PlateHeaterOnStatusImage : s_PlateHeaterOffStatusImage);
		m_HeaterStatusIcon.setIcon(heaterIconImage);
		m_HeaterStatusIcon.setToolTipText(heaterStatus?
				PLATE_HEATER_ON : PLATE_HEATER_OFF);
	}
	
	public void updateCo2Icon (Boolean CO2Status) {
		ImageIcon co2Icon = new ImageIcon ();
		co2Icon.setImage(CO2Status.booleanValue() ? 
				s_Co2OnStatusImage : s_Co2OffStatusImage);
		m_Co2StatusIcon.setIcon(co2Icon);
		m_Co2StatusIcon.setToolTipText(CO2Status.booleanValue() ?
				CO2_ON : CO2_OFF);
	}

	// Updates the CO2, heater and door status icons.
	@Override
	public void evtIcsScannerStatus(IcsScannerStatusEvent evt){
		// Only ids 7, 5 and 15 are handled; each re-reads the live state from the scanner. The
		// door icon here is never shown as locked; only updateDoorIcon callers can pass the locked
		// state.
		int id = evt.getEventID ();
		if ( id== 7 ) {
			updateCo2Icon (m_Scanner.getCO2().isCO2On ());
		} else if ( id== 5 ) {
			updateHeaterIcon (m_Scanner.getPlateHeater().isPlateHeaterOn ());
		} else if ( id== 15 ) {
			updateDoorIcon (m_Scanner.getLoadStatus().isDoorOpen () ?
					BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED : BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED);
        }
	}

    /**
     * Union of the bounds of every configuration of every screen. Example: two 1920x1080 screens
     * side by side give (0, 0, 3840, 1080).
     */
    Rectangle _calcVirtualDisplaySize() {
        Rectangle userScreenSizeBounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        for (int j = 0; j < gs.length; j++) { 
            GraphicsConfiguration[] gc = gs[j].getConfigurations();
            for (int i = 0; i < gc.length; i++) {
            	userScreenSizeBounds = userScreenSizeBounds.union(gc[i].getBounds());
            }
        }
        return userScreenSizeBounds;
	}
    
	/**
	 * Result of the exit save prompt, read by _closeApplication.
	 */
	private enum SaveRequest {
		SAVE_OK,
		SAVE_HAD_WARNINGS,
		SAVE_CANCELLED;
	}

	/**
	 * Claims every point that lies over one of the frame's components, so the glass pane receives
	 * mouse events everywhere there. That lets the busy cursor show over all panels and the empty
	 * listener swallow clicks.
	 */
	private class BoxerGlassPane extends JPanel {
		public boolean contains(int x, int y) {
			Component [] cmps = BoxerAppWindow.this.getComponents();
			for (int i = 0; i < cmps.length ; i++) {
				Component cmp = cmps [i];
				Point np = SwingUtilities.convertPoint(this, x, y, cmp);
				if (cmp.contains(np)){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Counts down a time-series wait in the status bar about once per second, and keeps the
	 * progress estimate moving while no images arrive.
	 */
	private class DisplayTimeSeriesWaitingTimeThread extends Thread {
		private long m_EndWaitTime_ms;
		private boolean m_Abort;
		private ImgAcquisitionEvent m_Event;
		private String m_WaitStatusString;

		public DisplayTimeSeriesWaitingTimeThread (ImgAcquisitionEvent evt) {
			m_EndWaitTime_ms = 0;
			m_Abort = false;
			m_Event = evt;
			m_WaitStatusString = "";
			// Builds the end time and text only when time point and well are known; otherwise the
			// end time stays 0 and run exits at once. An exception blanks the text.
			if ( m_Event.getTimePoint() != null && m_Event.getCurrentWellInfo() != null) {
				try {
					m_EndWaitTime_ms = System.currentTimeMillis() + m_Event.getTimeSeriesWaitTime_ms();
					m_WaitStatusString = "Waiting until time " + (m_Event.getTimePointIndex() + 1) + " (" + String.format("%.1f", m_Event.getTimePoint().getPlannedAcqTime_sec()) +
					" secs) at well " + m_Event.getCurrentWellInfo().getWellID() ;
					if ( evt.getTimeSeriesWellGroupNum() > 0 ) {
						m_WaitStatusString += " (scan group " + evt.getTimeSeriesWellGroupNum() + ")";
					}
				} catch ( Exception ex ) {
					m_WaitStatusString = "";
				}
			}
		}

		public void abort() {
			m_Abort = true;
		}

		public void run () {
			long timeRemaining = m_EndWaitTime_ms - System.currentTimeMillis();
			// Stops once about a second is left or on abort. Example: 5500 ms remaining shows 5,
			// 4, 3, 2 and 1 second before the final blank.
			while ( timeRemaining > 1015 && !m_Abort ) {
				long numSecondsRemaining = timeRemaining / 1000;
				// if less than 10 seconds left, show every second, otherwise, show only time every 10 seconds.
				boolean updateToolTip = true;
				// Above 9 seconds, only multiples of 10 reach the tooltip history. Example: 25 is
				// skipped, 20 is recorded and 7 is recorded.
				if (numSecondsRemaining > 9 && numSecondsRemaining % 10 != 0) {
					updateToolTip = false;
				}
				displayStatus(m_WaitStatusString + "  " + numSecondsRemaining + "...", updateToolTip);
				_updateProgressBar();
				try{
					sleep(1000);
				} catch ( Exception ex ) {
				}
				timeRemaining = m_EndWaitTime_ms - System.currentTimeMillis();
			}
			// Clears the countdown text after the loop.
			displayStatus("  ");
		}
	}

 /**
  * Applies a classified lock state to the UI. updateUI runs it on the event dispatch thread.
  */
 private class UpdateUIRunnable implements Runnable {
	 	private final int protocolType;
	 	private final AcquisitionProtocol protocol;

	 	private UpdateUIRunnable(int protoType, AcquisitionProtocol protocol) {
	 		this.protocolType = protoType;
	 		this.protocol = protocol;
	 	}

	 	public void run() {
	 		// Type 1 (admin locked) locks the wizard, dashboard, analysis and ocular chooser and
	 		// disables save. A password lock does almost the same, leaves analysis unlocked and
	 		// fires PASSWORD_ADDED. Otherwise everything is unlocked, save is enabled and
	 		// PASSWORD_REMOVED is fired.
	 		if ( protocolType == 1 ) {
                getProtocolEditorWizardUI().lockUI();
				getDashboardUI().lockUI();
        	BoxerToolBarData.getInstance().setEnableSaveProtocolButton(false);
				getAnalysisUI().lockUI();
				FullScreenOcularViewWindow ocularWindow = BoxerToolBarData.getInstance().getFullScreenOcularViewWindow();
                if (ocularWindow != null) {
                	ocularWindow.getWavelengthChooserPanel().lockUI();
                }
	 	    } else if (PasswordManager.getSharedInstance().protocolPasswordExists(protocol.getEncryptedPassword()) == true) {
	 	    	getDashboardUI().lockUI();
				getProtocolEditorWizardUI().lockUI();
                FullScreenOcularViewWindow ocularWindow = BoxerToolBarData.getInstance().getFullScreenOcularViewWindow();
                if (ocularWindow != null) {
                	ocularWindow.getWavelengthChooserPanel().lockUI();
                }
	 			BoxerToolBarData.getInstance().setEnableSaveProtocolButton(false);
	 			EventNotifier.notifyPclLockStateListeners(protocol,PclLockStateEvent.Reason.PASSWORD_ADDED);
	 		} else {
	 			getProtocolEditorWizardUI().unlockUI();
	 			BoxerToolBarData.getInstance().setEnableSaveProtocolButton(true);
	 			getAnalysisUI().unlockUI();
				FullScreenOcularViewWindow ocularWindow = BoxerToolBarData.getInstance().getFullScreenOcularViewWindow();
                if (ocularWindow != null) {
                	ocularWindow.getWavelengthChooserPanel().unlockUI();
                }
	 			BoxerToolBarData.getInstance().setEnableSaveProtocolButton(true);
	 			EventNotifier.notifyPclLockStateListeners(protocol, PclLockStateEvent.Reason.PASSWORD_REMOVED);
	 		}

	 		// After the lock state, all protocol views are refreshed, the preview image is
	 		// cleared, the scan setup is rebuilt and the title is updated from the protocol.
	 		m_PreviewProtocolEditorWizardUI.updateGUI();
	 		updateMultiChannelImageViewerWavelengthInfo(m_AcquisitionByChannellImageViewerUI);
	 		AcquisitionSessionDialog.getSharedInstance ( BoxerAppWindow.this ).clearAnnotation();
	 		AcquisitionSessionDialog.getSharedInstance(BoxerAppWindow.this).setReviewScanProtocol(protocol.getReviewScanProtocol().isUseReviewScanProtocol());
	 		LaserAutoFocusSetupDialog.getSharedInstance(BoxerAppWindow.this).refresh();
	 		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PLATE_VIEW_REDRAW_REQUEST, null, true);

	 		getProtocolByChannelRenderer().set5DImage(null);
	 		updateScanSetupInfo(null);
	 		getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
	 		setTitle(protocol.getNameP(), protocol.getFileP());

	 	}
	}
}
