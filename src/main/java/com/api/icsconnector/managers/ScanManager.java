/*
 * Single shared controller between the application and the instrument control server.
 * getSharedInstance creates it, connects, fills the ICScanner model and starts a daemon thread
 * that polls the instrument every two seconds; exceptions passed to recoverFromException can take
 * it offline, and offline the instrument is described from the configuration instead. Scans run on
 * threads of their own and share volatile flags with the polling thread and with the UI. Every
 * image goes through _setupChannel and then _acquire, which replaces m_ScannerImage, and listeners
 * receive each image synchronously on the event thread before the next one is acquired.
 */
package com.api.icsconnector.managers;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingDispenseEvent;
import com.api.applications.boxer.data.LiquidHandlingEvent;
import com.api.applications.boxer.data.LiquidHandlingOperation;
import com.api.applications.boxer.data.LiquidHandlingPrimeEvent;
import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.dialogs.TimeSeriesInfoDialog;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICScannerToolInterface;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.PanelScanResponseMetaInfo;
import com.api.icsconnector.data.ScanArea;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.TimeSeriesPoint;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.data.result.ActionResult;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.FailedToGetDataBlockException;
import com.api.icsconnector.exception.LaserAutofocusIncompatibleException;
import com.api.icsconnector.exception.LaserAutofocusPeakDetectionException;
import com.api.icsconnector.exception.ScanAreaHasNotBeenDefined;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.filters.FlatFieldCorrectionFilter;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.utils.ICSCommonUtil;
import com.api.image.FiveDImageConstants;
import com.api.image.analysis.MinMaxMean;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.processing.readers.MemoryImageReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * <b>Title:</b> ScanManager
 * <p>
 * <b>Description:</b> Holds the connection to the instrument control server (online, or offline
 * when the server cannot be reached), keeps the scanner model (ICScanner) in step with the
 * instrument through a polling thread that fires IcsScannerStatusEvents, and runs the acquisitions:
 * snapshots into getScannerImage(), plate and preview scans, autofocus, load and eject. Each image
 * and each step of a scan is announced with an ImgAcquisitionEvent on the event dispatch thread.
 */
public class ScanManager
{
	// scan types of the acquisition events
	private static final int SCAN_TYPE_SNAPSHOT = 1;
	private static final int SCAN_TYPE_PREVIEW = 2;
	private static final int SCAN_TYPE_PLATE = 3;

	// scanner status event ids
	private static final int EID_LAF_POWER = 3;
	private static final int EID_POLYCHROIC = 4;
	private static final int EID_LENS = 10;

	// polling period of the scanner state
	private static final long POLLING_PERIOD_MS = 2000;

	// licence fields of the instrument configuration
	private static final String LICENSE_3D_DECONVOLUTION = "LICENSE_3D_DECONVOLUTION";
	private static final String LICENSE_EDGE_CONFOCAL = "LICENSE_EDGE_CONFOCAL";
	private static final String LICENSE_QPI = "LICENSE_QPI";
	private static final String LICENSE_PLATE_HEATING = "LICENSE_PLATE_HEATING";
	private static final String LICENSE_PLATE_HEATING_FILE = "LICENSE_PLATE_HEATING_FILE";
	private static final String CONFIG_MIXING_ALLOWED = "MIXING_ALLOWED";

	// reason of the laser autofocus event of a field in a plate scan: its trace belongs to the
	// field's image (LaserAutoFocusDiagnosticsUtil writes it next to that image)
	private static final int LAF_REASON_PLATE_SCAN_FIELD = 6;

	// steps of an image based autofocus sweep
	private static final int AUTOFOCUS_STEPS = 11;

	// a time point that starts later than planned by more than this is reported in the time
	// series log
	private static final long TIME_POINT_LATE_MS = 1000;

	// the OTF file of the deconvolution when the lens names none: the one that ships
	private static final String DEFAULT_OTF_FILE_NAME = "default.otf";

	/**
	 * Set by the first getSharedInstance call and never reset in this class, so a failed first
	 * connection leaves an offline instance for later callers.
	 */
	private static ScanManager s_Instance = null;

	/** Set while the lens is being changed; the polling thread then leaves the instrument alone. */
	public static volatile boolean s_LensChangeInProgress = false;

	/**
	 * May be null until a window calls getSharedInstance with itself; until then, offline notices
	 * are held in m_UntoldOffLineDetails.
	 */
	private ICScannerToolInterface m_ToolInterface = null;
	private final ICScanner m_Scanner;
	private final ICCommands m_ICCommands;
	private final String m_ScannerHostname;
	/**
	 * Volatile because the polling loop and the scan threads read it while other threads change
	 * it.
	 */
	private volatile boolean m_OnLine = false;
	/** Why the manager went offline while no window was there to be told, else null. */
	private String m_UntoldOffLineDetails = null;

	/**
	 * Built lazily by getScanSetupInfo and replaced whole by updateProtocol. A running scan keeps
	 * the instance it started with.
	 */
	private ScanSetupInfo m_ScanSetupInfo = null;
	/**
	 * Replaced by each _acquire call; listeners read it through getScannerImage while an event is
	 * delivered.
	 */
	private ScannerImage m_ScannerImage = null;
	private final ByteArrayIOSwapped m_ByteArrayIO = new ByteArrayIOSwapped();

	/**
	 * Volatile flags shared across threads. _poll skips its reads while m_ScanInProcess is set,
	 * and the scan loops check the cancel and jump flags between steps.
	 */
	private volatile boolean m_ScanInProcess = false;
	private volatile boolean m_CancelRequested = false;
	private volatile boolean m_JumpToNextWell = false;
	/**
	 * Stored and returned only; no scan step here reads it.
	 */
	private int m_ScanMode = 0;
	/**
	 * Set by psSnapShot and _startScan so that getScanType tells listeners which kind of
	 * acquisition is running.
	 */
	private int m_ScanType = 0;
	/**
	 * True by default. While true, _plateScan switches an unlit lamp on and waits for it to warm
	 * up before imaging.
	 */
	private boolean m_ShouldProcessPlateScanWithLampOn = true;
	// see isHighPerformanceProcessing
	private final boolean m_HighPerformanceProcessing = false;

	// the software autofocus of a plate scan: the corrections of each channel's field Z (laser
	// autofocus or base Z) found last, and those each field was imaged with at the first time point
	private double[] m_FocusCorrections = null;
	/**
	 * Keyed by well ID and field index joined with "/"; filled only at time point 0 and cleared
	 * when each plate scan starts.
	 */
	private final HashMap<String, double[]> m_FieldFocusCorrections = new HashMap<String, double[]>();

	/**
	 * Both are null until the model is read or described, and the snapshot code accepts a null
	 * lens, using zero shifts and magnification 1.
	 */
	private ICLen m_CurrentLens = null;
	private ICPolychroicMirror m_CurrentPolychroicMirror = null;
	/**
	 * One entry per lens ID, created alongside the lens; it supplies the per-lens laser power,
	 * immersion volume and OTF file name.
	 */
	private final HashMap<Integer, LensIdMap> m_LensIdMapList = new HashMap<Integer, LensIdMap>();
	/**
	 * Filled by refreshGalvoCoordMap and used as its own lock while it is replaced.
	 */
	private final List<String> m_GalvoCoords = new ArrayList<String>();
	/**
	 * Read once at connect, then overwritten by each _measureSurfaces call, so it holds the last
	 * power used.
	 */
	private float m_LaserAutoFocusPower_frac = 0;

	/**
	 * These stay empty strings offline, because only _readScannerModel sets them.
	 */
	private String m_ICVersion = "";
	private String m_CameraVersion = "";
	private String m_IOBoardVersion = "";
	private String m_NanoVersion = "";
	private String m_InstSerialNum = "";

	/**
	 * m_PollingStopped starts true, so nothing polls until startICSPollingThread runs.
	 */
	private Thread m_PollingThread = null;
	private volatile boolean m_PollingStopped = true;

	//==========================================================================
	// Construction
	//==========================================================================
	/**
	 * Returns the scan manager, created and connected at the first call. A tool interface given
	 * later replaces the one it was created with.
	 */
	public static synchronized ScanManager getSharedInstance(ICScannerToolInterface toolInterface)
	{
		// The method is synchronized, so concurrent first callers wait for the connection attempt
		// and only one instance is ever made.
		if (s_Instance == null)
		{
			s_Instance = new ScanManager(toolInterface);
			s_Instance._connect();
		}
		else if (toolInterface != null)
		{
			// A later window takes over the notices from whichever window or job got the instance
			// first.
			s_Instance.m_ToolInterface = toolInterface;
			// created offline by a background job before the window came: tell the window now
			if (s_Instance.m_UntoldOffLineDetails != null)
			{
				// Runs the offline transition again now that a window exists: it clears the held
				// text and posts switchToOffLineMode to the window.
				s_Instance._goOffLine(true, s_Instance.m_UntoldOffLineDetails);
			}
		}
		return s_Instance;
	}

	public static synchronized ScanManager getSharedInstance()
	{
		// A null tool interface leaves the current one in place.
		return getSharedInstance(null);
	}

	private ScanManager(ICScannerToolInterface toolInterface)
	{
		m_ToolInterface = toolInterface;
		m_Scanner = ICScanner.getSharedInstance();
		BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
		m_ScannerHostname = appConfig.getScannerHostName();
		// Only constructed here; _connect opens the connection after the instance is stored.
		m_ICCommands = new ICCommands(m_ScannerHostname, appConfig.getScannerPort());
		// registers the cell counting manager for the plate scan's cell counting requests
		CellCountingManager.getSharedInstance();
	}

	/**
	 * Connects and reads the instrument into the scanner model; when the server cannot be reached
	 * the application goes offline.
	 */
	private void _connect()
	{
		try
		{
			// Order matters: m_OnLine must be true before startICSPollingThread, which returns at
			// once when offline, and the model is read first so the first poll uses the lens found
			// by _readScannerModel.
			m_ICCommands.connect();
			m_OnLine = true;
			_readScannerModel();
			startICSPollingThread();
		}
		catch (Exception e)
		{
			// Any exception ends up here, including parse errors while reading the model after a
			// successful connect.
			Debug.warn(this, "Cannot connect to the instrument at " + m_ScannerHostname + ":" + m_ICCommands.getPort(), e);
			// Fills the model from the configuration only if no lens has been read yet; see its
			// early return.
			_describeOffLineInstrument();
			_goOffLine(true, "Cannot connect to the instrument " + m_ScannerHostname + ": " + e.getMessage());
		}
	}

	private void _goOffLine(boolean isError, String details)
	{
		// Setting m_PollingStopped makes the polling loop exit at its next check. The thread is
		// not interrupted here, so it may finish its current sleep first.
		m_OnLine = false;
		m_PollingStopped = true;
		m_ICCommands.disconnect();
		final ICScannerToolInterface toolInterface = m_ToolInterface;
		// The details are held only for an error that no window can be told about; any other call
		// clears them.
		m_UntoldOffLineDetails = (toolInterface == null && isError) ? details : null;
		if (toolInterface != null)
		{
			// the window may still be building itself (it creates the scan manager in its
			// constructor): tell it once the event thread is free
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					toolInterface.switchToOffLineMode(isError, details);
				}
			});
		}
	}

	/**
	 * Reads the hardware of the instrument into the scanner model: versions, lenses, filters,
	 * polychroic mirrors, camera, stage limits, lamp, heaters, CO2, liquid handling and door.
	 */
	private void _readScannerModel() throws Exception
	{
		// Each reply string is stored as returned; the getters below expose these strings.
		m_ICVersion = m_ICCommands.getInfoString(ICCommandStrings.GET_IC_VERSION);
		m_CameraVersion = m_ICCommands.getInfoString(ICCommandStrings.GET_CAM_VERSION);
		m_IOBoardVersion = m_ICCommands.getInfoString(ICCommandStrings.GET_IOB_FW_VERSION);
		m_NanoVersion = m_ICCommands.getInfoString(ICCommandStrings.GET_NANO_VERSION);
		m_InstSerialNum = m_ICCommands.getInfoString(ICCommandStrings.GET_SERNUM);

		// lenses
		m_Scanner.getICLenList().cleanLensList();
		// Both lists are cleared first, so reading the model a second time does not duplicate
		// lenses.
		m_LensIdMapList.clear();
		// Each lens record is read by position: ID, name, magnification, NA, immersion type,
		// working distance, changer index, then the X, Y and Z shifts. A short record or a bad
		// number throws, and _connect goes offline.
		for (String[] l : m_ICCommands.getLenses())
		{
			ICLen lens = new ICLen();
			lens.setId(Integer.parseInt(l[0]));
			lens.setName(l[1]);
			lens.setMagnification(Float.parseFloat(l[2]));
			lens.setNA(Float.parseFloat(l[3]));
			lens.setImmersionType(l[4]);
			lens.setWorkingDistance_um(Double.parseDouble(l[5]));
			lens.setLensChangerIndex(Integer.parseInt(l[6]));
			lens.setXShift(Float.parseFloat(l[7]));
			lens.setYShift(Float.parseFloat(l[8]));
			lens.setZShift(Float.parseFloat(l[9]));
			m_Scanner.getICLenList().addLens(lens);
			// Adds a lens ID map with only the ID set, so per-lens lookups find an entry for every
			// lens read.
			LensIdMap map = new LensIdMap();
			map.setLensId(lens.getId());
			m_LensIdMapList.put(Integer.valueOf(lens.getId()), map);
		}
		// The lens in place is found by the changer position the instrument reports, not by ID,
		// and ICCommands is given the same lens.
		m_CurrentLens = m_Scanner.getICLenList().getLensByChangerIndex(m_ICCommands.getLensPosition());
		m_ICCommands.setCurrentLens(m_CurrentLens);

		// filters
		_readFilterWheel(m_Scanner.getFilterSet().getExFilterWheel(), true);
		_readFilterWheel(m_Scanner.getFilterSet().getEmFilterWheel(), false);

		// polychroic mirrors
		m_Scanner.getICPolychroicMirrorList().cleanPolychroicMirrorList();
		// A mirror's index is its position in this reply, and setPolychroic later sends that index
		// back.
		String[] polychroics = m_ICCommands.getPolychroics();
		for (int i = 0; i < polychroics.length; i++)
		{
			ICPolychroicMirror mirror = new ICPolychroicMirror();
			mirror.setName(polychroics[i]);
			mirror.setIndex(i);
			m_Scanner.getICPolychroicMirrorList().addPolychroicMirror(mirror);
		}
		// getPolychroicMirrorAt returns null for a position outside the list.
		m_CurrentPolychroicMirror = m_Scanner.getICPolychroicMirrorList().getPolychroicMirrorAt(m_ICCommands.getPolychroicPosition());

		// camera
		double[] cam = m_ICCommands.getCameraInfo();
		// The reply holds columns, rows, bits per pixel, then the pixel sizes in X and Y. The full
		// frame is also set as the current size, and pixels are always two bytes.
		ICCamera camera = m_Scanner.getCamera();
		camera.setMaxCCDCols((int) cam[0]);
		camera.setMaxCCDRows((int) cam[1]);
		camera.setColumns((int) cam[0]);
		camera.setRows((int) cam[1]);
		camera.setBitsPerPixel((int) cam[2]);
		camera.setBytesPerPixel(2);
		camera.setCCDPixelSizeX_um(cam[3]);
		camera.setCCDPixelSizeY_um(cam[4]);
		// A binning below 1 is raised to 1, so divisions by the binning later on are safe.
		if (camera.getBinning() < 1)
		{
			camera.setBinning(1);
		}

		// stage, position and filters
		m_ICCommands.getScanLimits(m_Scanner.getSlide());
		// Reads the stage position through the lens in place, which sets the model's camera
		// position.
		m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
		int[] filters = m_ICCommands.getCurrentFilterIndices();
		// Entries 1 and 2 of the reply are taken as the excitation and emission indexes; entry 0
		// is not used here.
		m_Scanner.setFilters(filters[1], filters[2]);

		// the rest of the instrument
		m_ICCommands.getLampStatus(true);
		m_ICCommands.getPlateHeaterInfo(true, true);
		m_ICCommands.getCO2Status(true);
		m_ICCommands.getLiquidHandlingStatus();
		// Bottle volumes are read only when liquid handling is reported: bottle 0 is the wash
		// bottle and bottle 1 the reagent bottle.
		if (m_Scanner.getICLiquidHandling().hasLiquidHandling())
		{
			m_ICCommands.liquidHandlingGetVolume(0, true, false);
			m_ICCommands.liquidHandlingGetVolume(1, true, false);
		}
		m_ICCommands.getLoadStatus(true);
		// Read last. getDefaultLaserPowerLevel_frac falls back to this value for a lens without a
		// map.
		m_LaserAutoFocusPower_frac = m_ICCommands.getLaserAutoFocusPower();
	}

	/**
	 * Offline with no instrument read, the windows still need an instrument to show: it is
	 * described from the configuration. The lenses of the objective lens table (the first in
	 * place), the Brightfield excitation position and the filters that the target types name, the
	 * polychroic mirrors, the largest camera region and a stage the size of the default plate.
	 */
	private void _describeOffLineInstrument()
	{
		// A lens already in the model means the instrument was read or described before, so the
		// model is left as it is.
		if (!m_Scanner.getICLenList().getLensList().isEmpty())
		{
			return;
		}
		// Changer indexes are given in configuration order from 0, so the first lens in the table
		// is the one treated as in place.
		int position = 0;
		for (DeltaVisionObjectiveLensConfigInfo info : BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDVObjectiveLensConfigList())
		{
			ICLen lens = new ICLen();
			lens.setId(info.getId());
			lens.setName(info.getDescription());
			lens.setMagnification((float) info.getMagnification());
			lens.setNA((float) info.getNumericalAperture());
			lens.setImmersionType(info.immersionType);
			// The configuration gives millimetres; 0.17 mm becomes 170 um.
			lens.setWorkingDistance_um(info.getWorkingDistance_mm() * 1000.0);
			lens.setLensChangerIndex(position++);
			m_Scanner.getICLenList().addLens(lens);
			LensIdMap map = new LensIdMap();
			map.setLensId(lens.getId());
			m_LensIdMapList.put(Integer.valueOf(lens.getId()), map);
		}
		m_CurrentLens = m_Scanner.getICLenList().getLensByChangerIndex(0);
		BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
		// the transmitted light position, first on the instrument's excitation wheel
		_addOffLineFilter(m_Scanner.getFilterSet().getExFilterWheel(), "Brightfield");
		for (TargetType target : appConfig.getTargetTypes())
		{
			// _addOffLineFilter skips names already on the wheel, so filters shared by several
			// target types appear once.
			_addOffLineFilter(m_Scanner.getFilterSet().getExFilterWheel(), target.getExFilter());
			_addOffLineFilter(m_Scanner.getFilterSet().getEmFilterWheel(), target.getEmFilter());
		}
		// the mirror codes that every platform has (see ICPolychroicMirror)
		String[] mirrors = { "Y", "X", "Z" };
		for (int i = 0; i < mirrors.length; i++)
		{
			ICPolychroicMirror mirror = new ICPolychroicMirror();
			mirror.setName(mirrors[i]);
			mirror.setIndex(i);
			m_Scanner.getICPolychroicMirrorList().addPolychroicMirror(mirror);
		}
		m_CurrentPolychroicMirror = m_Scanner.getICPolychroicMirrorList().getPolychroicMirrorAt(0);
		ICCamera camera = m_Scanner.getCamera();
		for (CameraRoiSettings roi : appConfig.getROIList())
		{
			// Keeps the region with the most pixels, comparing against whatever the camera already
			// holds. For example, 2048 x 2048 (4194304 pixels) beats 2560 x 1080 (2764800 pixels).
			if (roi.getRows() * roi.getColumns() > camera.getMaxCCDRows() * camera.getMaxCCDCols())
			{
				camera.setMaxCCDRows(roi.getRows());
				camera.setMaxCCDCols(roi.getColumns());
				camera.setRows(roi.getRows());
				camera.setColumns(roi.getColumns());
			}
		}
		camera.setBinning(1);
		PlateTypeConfigInfo plate = BoxerConfigEngine.getSharedInstance().defaultPlate();
		// The holder spans two well origins plus the spacing between the first and last well.
		// Example: origin 14000 um, 12 columns, spacing 9000 um gives 28000 + 99000 = 127000 um.
		double width_um = 2 * plate.getWellOriginX_um() + (plate.getColumns() - 1) * plate.getWellSpacingX_um();
		double height_um = 2 * plate.getWellOriginY_um() + (plate.getRows() - 1) * plate.getWellSpacingY_um();
		m_Scanner.getSlide().setSlideSize_um(width_um, height_um);
		// Both Z bounds are 0, so the Z range offline is 0 and the focus searches cannot move Z.
		m_Scanner.getSlide().setScanBounds_sc(0, width_um, 0, height_um, 0, 0);
	}

	private static void _addOffLineFilter(ICFilterWheel wheel, String name)
	{
		// Null names, empty names and names already on the wheel are skipped. Wavelength 0 keeps
		// the nm part out of the tooltip.
		if (name != null && !name.isEmpty() && wheel.getFilterByName(name) == null)
		{
			wheel.addFilter(new ICFilter(name, 0));
		}
	}

	private void _readFilterWheel(ICFilterWheel wheel, boolean bExcitation) throws Exception
	{
		wheel.cleanFilterList();
		// Each record is a name and a wavelength; a bad number throws and _connect goes offline.
		for (String[] f : m_ICCommands.getFilters(bExcitation))
		{
			wheel.addFilter(new ICFilter(f[0], Double.parseDouble(f[1])));
		}
	}

	//==========================================================================
	// Connection and polling
	//==========================================================================
	public ICCommands getICCommands()
	{
		return m_ICCommands;
	}

	public boolean isOnLine()
	{
		return m_OnLine;
	}

	public String getScannerHostname()
	{
		return m_ScannerHostname;
	}

	/**
	 * Stops polling and closes the connection; the application is then offline.
	 */
	public void disconnectScanner()
	{
		// Polling is stopped first, and the interrupt wakes the thread from its sleep, before the
		// connection closes.
		stopICSPollingThread();
		m_ICCommands.disconnect();
		// Unlike _goOffLine, this does not tell the window and leaves m_UntoldOffLineDetails as it
		// was.
		m_OnLine = false;
	}

	/**
	 * Checks that the instrument answers; a lost connection takes the application offline.
	 */
	public void ping()
	{
		try
		{
			// The reply is discarded; only whether the command succeeds matters.
			m_ICCommands.sendCommand(false, ICCommandStrings.VERSION);
		}
		catch (Exception e)
		{
			recoverFromException(e);
		}
	}

	/**
	 * A lost connection takes the application offline; other failures are only logged.
	 */
	public void recoverFromException(Exception e)
	{
		// A lost socket, a failed data block or any IOException counts as a lost connection; every
		// other exception only gets logged.
		if (e instanceof SocketConnectionLostException || e instanceof FailedToGetDataBlockException || e instanceof IOException)
		{
			// Only the first loss while online takes the application offline. Later failures while
			// offline are dropped without a log.
			if (m_OnLine)
			{
				Debug.warn(this, "Lost the connection to the instrument", e);
				_goOffLine(true, e.getMessage());
			}
		}
		else
		{
			Debug.warn(this, "Instrument command failed: " + e.getMessage());
		}
	}

	/**
	 * Starts the thread that reads the instrument state every few seconds (while no scan runs) and
	 * tells the listeners of each change.
	 */
	public synchronized void startICSPollingThread()
	{
		// Refused while offline, or while a live thread that has not been stopped exists. A
		// stopped thread still alive is replaced, and it exits at its next check.
		if (!m_OnLine || (m_PollingThread != null && m_PollingThread.isAlive() && !m_PollingStopped))
		{
			return;
		}
		m_PollingStopped = false;
		m_PollingThread = new Thread(new Runnable()
		{
			public void run()
			{
				_poll();
			}
		}, "ICSPollingThread");
		// A daemon thread, so polling never keeps the JVM running.
		m_PollingThread.setDaemon(true);
		m_PollingThread.start();
	}

	public synchronized void stopICSPollingThread()
	{
		m_PollingStopped = true;
		if (m_PollingThread != null)
		{
			// The interrupt ends the sleep at once, and _poll returns on the InterruptedException.
			m_PollingThread.interrupt();
			m_PollingThread = null;
		}
	}

	private void _poll()
	{
		// Ends when polling is stopped or the application goes offline, which _goOffLine and
		// recoverFromException both cause.
		while (!m_PollingStopped && m_OnLine)
		{
			try
			{
				Thread.sleep(POLLING_PERIOD_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
			// A cycle is skipped, not ended, while a scan or a lens change runs, so polling
			// resumes by itself afterwards.
			if (m_PollingStopped || m_ScanInProcess || s_LensChangeInProgress)
			{
				continue;
			}
			try
			{
				m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
				// The door flag is saved before the load status request, and event 15 is sent only
				// if the request changed it.
				boolean doorOpen = m_Scanner.getLoadStatus().isDoorOpen();
				m_ICCommands.getLoadStatus(false);
				if (doorOpen != m_Scanner.getLoadStatus().isDoorOpen())
				{
					EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(15));
				}
				m_ICCommands.getLampStatus(true);
				m_ICCommands.getPlateHeaterInfo(true, true);
				m_ICCommands.getCO2Status(true);
			}
			catch (Exception e)
			{
				// A failure skips the rest of this cycle's reads. A lost connection goes offline,
				// which ends the loop.
				recoverFromException(e);
			}
		}
	}

	//==========================================================================
	// Instrument information and licences
	//==========================================================================
	public String getICVersion()
	{
		return m_ICVersion;
	}

	public String getCameraVersion()
	{
		return m_CameraVersion;
	}

	public String getIOBoardVersion()
	{
		return m_IOBoardVersion;
	}

	public String getNanoVersion()
	{
		return m_NanoVersion;
	}

	public String getInstSerialNum()
	{
		return m_InstSerialNum;
	}

	/**
	 * The offset of the local time zone from UTC now, in ms.
	 */
	public long getTimeZoneOffset_ms()
	{
		// Includes daylight saving time for the current instant; UTC+1 in summer time gives
		// 7200000.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	// asks the instrument for a field of its configuration; offline or on failure: not set
	private boolean _isConfigFieldSet(String field)
	{
		// Offline, every licence and configuration flag reads as not set.
		if (!m_OnLine)
		{
			return false;
		}
		try
		{
			String[] v = m_ICCommands.sendCommand(false, ICCommandStrings.GET_CONFIG_FIELD, field);
			// Only a reply that is exactly "1" after trimming counts; "0", "true" or an empty
			// reply count as not set.
			return v.length > 0 && v[0].trim().equals("1");
		}
		catch (Exception e)
		{
			recoverFromException(e);
			return false;
		}
	}

	public boolean is3DDeconvolutionFeatureLicensed()
	{
		return _isConfigFieldSet(LICENSE_3D_DECONVOLUTION);
	}

	public boolean isEdgeConfocalLicensed()
	{
		return _isConfigFieldSet(LICENSE_EDGE_CONFOCAL);
	}

	public boolean isIatia_QPI_Licensed()
	{
		return _isConfigFieldSet(LICENSE_QPI);
	}

	public boolean isPlateHeatingLicensed()
	{
		return _isConfigFieldSet(LICENSE_PLATE_HEATING);
	}

	public boolean isPlateHeatingLicenseFileValid()
	{
		return _isConfigFieldSet(LICENSE_PLATE_HEATING_FILE);
	}

	public boolean isMixingAllowed()
	{
		return _isConfigFieldSet(CONFIG_MIXING_ALLOWED);
	}

	//==========================================================================
	// Log
	//==========================================================================
	public void addLogNote(String note)
	{
		// Notes are dropped without a trace while offline.
		if (m_OnLine)
		{
			try
			{
				m_ICCommands.addLogNote(note);
			}
			catch (Exception e)
			{
				recoverFromException(e);
			}
		}
	}

	public void addLogTimeStamp(String text)
	{
		if (m_OnLine)
		{
			try
			{
				m_ICCommands.addLogTimeStamp(text);
			}
			catch (Exception e)
			{
				recoverFromException(e);
			}
		}
	}

	//==========================================================================
	// Scan state
	//==========================================================================
	public ScanSetupInfo getScanSetupInfo()
	{
		// Built from the current protocol on first use; later calls return the same object until
		// updateProtocol runs.
		if (m_ScanSetupInfo == null)
		{
			updateProtocol();
		}
		return m_ScanSetupInfo;
	}

	/**
	 * Rebuilds the scan setup from the current protocol.
	 */
	public ScanSetupInfo updateProtocol()
	{
		// Replaces the setup whole. A scan thread that captured the previous setup keeps using it.
		m_ScanSetupInfo = new ScanSetupInfo(ProtocolConfig.getCurrentProtocol());
		return m_ScanSetupInfo;
	}

	/**
	 * Rebuilds the scan setup from the current protocol and lets the tool fill in its settings.
	 */
	public void updateScanSetupInfo()
	{
		ScanSetupInfo setup = updateProtocol();
		// The tool fills in its settings only when a window is attached.
		if (m_ToolInterface != null)
		{
			m_ToolInterface.updateScanSetupInfo(setup);
		}
	}

	public ScannerImage getScannerImage()
	{
		return m_ScannerImage;
	}

	public boolean isScanInProcess()
	{
		return m_ScanInProcess;
	}

	public void setScanInProcess(boolean scanInProcess)
	{
		m_ScanInProcess = scanInProcess;
	}

	public int getScanMode()
	{
		return m_ScanMode;
	}

	public void setScanMode(int scanMode)
	{
		m_ScanMode = scanMode;
	}

	public int getScanType()
	{
		return m_ScanType;
	}

	public void setShouldProcessPlateScanWithLampOn(boolean b)
	{
		m_ShouldProcessPlateScanWithLampOn = b;
	}

	public void cancelScan()
	{
		// Ignored when nothing runs, so an early request cannot cancel a later scan; _startScan
		// also clears the flag.
		if (m_ScanInProcess)
		{
			m_CancelRequested = true;
		}
	}

	/**
	 * The running plate scan leaves the current well and goes on with the next one.
	 */
	public void jumpToNextWellDirectly()
	{
		// Set unconditionally; _scanWells clears it at the start of each well, so it only ends the
		// well in progress.
		m_JumpToNextWell = true;
	}

	/**
	 * Scan responses (positions and images) are processed on the scan thread itself, which reads
	 * the camera position; there is no separate response thread, so this mode is never on.
	 */
	public boolean isHighPerformanceProcessing()
	{
		return m_HighPerformanceProcessing;
	}

	/**
	 * Commands are sent from the thread that asks for them; no command is handed to a separate
	 * sending thread, so this mode is never on.
	 */
	public boolean isHighPerformanceThreading()
	{
		return m_HighPerformanceProcessing;
	}

	public DeconvolutionManager getDeconvolutionManager()
	{
		return DeconvolutionManager.getSharedInstance();
	}

	/**
	 * Hands the event to the image acquisition listeners on the event dispatch thread; the caller
	 * waits until they are done, so getScannerImage() is the event's image meanwhile.
	 */
	public void notifyImageAcquisitionEvent(final ImgAcquisitionEvent event)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				// Listeners are fetched when the event is delivered, so a listener added during
				// the scan receives the following events.
				for (EventListener listener : EventNotifier.getPropertyListeners(EventNotifier.IMG_ACQUISITION_PROPERTY))
				{
					// Each listener is isolated: one that throws is logged, and the others still
					// receive the event.
					try
					{
						((ImgAcquisitionListener) listener).evtImgAcqusition(event);
					}
					catch (Exception e)
					{
						Debug.warn(ScanManager.this, "Failed to notify an image acquisition listener", e);
					}
				}
			}
		};
		// On the event thread the listeners run directly, because SwingUtilities.invokeAndWait
		// throws when it is called from that thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			try
			{
				// The scan thread waits here, which keeps m_ScannerImage unchanged until every
				// listener has handled this event.
				SwingUtilities.invokeAndWait(r);
			}
			catch (Exception e)
			{
				// A failed handover, such as an interrupted wait, is logged, and the caller
				// carries on.
				Debug.warn(this, "Failed to deliver an image acquisition event", e);
			}
		}
	}

	/**
	 * Announces the failure of a scan with the exception and its message.
	 */
	private void _notifyFailed(int eventID, int scanType, Exception e)
	{
		ImgAcquisitionEvent failed = _event(eventID, scanType);
		// The message becomes the event value, and the exception goes along for listeners that
		// need the exception type.
		failed.setValue(e.getMessage());
		failed.setLastException(e);
		notifyImageAcquisitionEvent(failed);
	}

	private ImgAcquisitionEvent _event(int eventID, int scanType)
	{
		return new ImgAcquisitionEvent(eventID, scanType);
	}

	//==========================================================================
	// Optics
	//==========================================================================
	public ICLen getCurrentLens()
	{
		return m_CurrentLens;
	}

	public ICPolychroicMirror getCurrentPolychroicMirror()
	{
		return m_CurrentPolychroicMirror;
	}

	public HashMap<Integer, LensIdMap> getLensIdMapList()
	{
		return m_LensIdMapList;
	}

	public float getDefaultLaserPowerLevel_frac(int lensId)
	{
		LensIdMap map = m_LensIdMapList.get(Integer.valueOf(lensId));
		// Example: a known lens ID gives the power from its map, while ID -1 from a missing lens
		// usually finds no map and gives the last power used.
		return map != null ? (float) map.getLaserAutoFocusPower_frac() : m_LaserAutoFocusPower_frac;
	}

	public float getLaserAutoFocusPower_frac()
	{
		return m_LaserAutoFocusPower_frac;
	}

	/**
	 * The immersion fluid volume of the current lens.
	 */
	public int getImmersionFluidVol_ul()
	{
		// Returns 0 with no lens in place or with no map for it.
		LensIdMap map = m_CurrentLens != null ? m_LensIdMapList.get(Integer.valueOf(m_CurrentLens.getId())) : null;
		return map != null ? map.getImmersionFluidVol_ul() : 0;
	}

	/**
	 * Moves the lens with this id into place. An unknown id changes nothing; a failed command is
	 * logged and recovered from.
	 */
	public void setLensPosByID(int lensId)
	{
		ICLen lens = m_Scanner.getICLenList().getLensById(lensId);
		if (lens == null)
		{
			Debug.warn(this, "No lens with id " + lensId);
			return;
		}
		try
		{
			// Offline, only the model changes, so lens choices stay possible without an
			// instrument.
			if (m_OnLine)
			{
				m_ICCommands.changeLens(lens);
			}
			// The model changes only after changeLens returns. On failure the previous lens stays
			// current and the exception goes to recoverFromException.
			m_CurrentLens = lens;
			m_ICCommands.setCurrentLens(lens);
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_LENS, this, lens));
		}
		catch (Exception e)
		{
			recoverFromException(e);
		}
	}

	/**
	 * Sets the correction collar value of the lens; with bMoveNow the collar moves to it at once.
	 */
	public void setCorrectionCollarPosition(int lensId, float value, boolean bMoveNow)
	{
		ICLen lens = m_Scanner.getICLenList().getLensById(lensId);
		if (lens == null)
		{
			Debug.warn(this, "No lens with id " + lensId);
			return;
		}
		// The value is stored on the lens even offline or when not moved; it is sent to the lens's
		// changer index only with bMoveNow while online.
		lens.setCurrentSACValue(value);
		if (bMoveNow && m_OnLine)
		{
			try
			{
				m_ICCommands.setCorrectionCollar(lens.getLensChangerIndex(), value);
			}
			catch (Exception e)
			{
				recoverFromException(e);
			}
		}
	}

	/**
	 * Moves the polychroic mirror of this name (or displayed name) into place.
	 */
	public void setPolychroic(String name)
	{
		ICPolychroicMirror mirror = m_Scanner.getICPolychroicMirrorList().getPolychroicMirrorByName(name);
		if (mirror == null)
		{
			// Falls back to the displayed name; when neither name matches, null makes
			// setPolychroic(mirror) do nothing.
			mirror = m_Scanner.getICPolychroicMirrorList().getPolychroicMirrorByDisplayedName(name);
		}
		setPolychroic(mirror);
	}

	/**
	 * Moves the mirror into place; null changes nothing.
	 */
	public void setPolychroic(ICPolychroicMirror mirror)
	{
		if (mirror == null)
		{
			return;
		}
		try
		{
			if (m_OnLine)
			{
				// Sends the mirror's index, which is its position in the list read from the
				// instrument.
				m_ICCommands.setPolychroic(mirror.getIndex());
			}
			// Set only after the command succeeds, like the lens; the status event carries the
			// mirror.
			m_CurrentPolychroicMirror = mirror;
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_POLYCHROIC, this, mirror));
		}
		catch (Exception e)
		{
			recoverFromException(e);
		}
	}

	/**
	 * Moves the filter wheels to the named filters.
	 */
	public void setFilterSetOnScanner(String exFilterName, String emFilterName) throws Exception
	{
		int ex = m_Scanner.getFilterSet().getExFilterWheel().getFilterIndexByName(exFilterName);
		int em = m_Scanner.getFilterSet().getEmFilterWheel().getFilterIndexByName(emFilterName);
		// Unknown names are refused before any command is sent, so the wheels never get half of a
		// pair.
		if (ex < 0 || em < 0)
		{
			throw new IllegalArgumentException("Unknown filter pair " + exFilterName + " / " + emFilterName);
		}
		if (m_OnLine)
		{
			m_ICCommands.setFilterSet(ex, em);
		}
		// The model is updated even offline, as with lenses and mirrors.
		m_Scanner.setFilters(ex, em);
	}

	/**
	 * Reads the camera bias for the binning into the camera model; false when it cannot be read.
	 */
	public boolean getBiasFromIC(int binning)
	{
		if (!m_OnLine)
		{
			return false;
		}
		try
		{
			// The bias is read for the binning given and stored on the camera model; failures
			// leave the previous bias.
			m_Scanner.getCamera().setBiasLevel(m_ICCommands.getCameraBias(binning));
			return true;
		}
		catch (Exception e)
		{
			recoverFromException(e);
			return false;
		}
	}

	/**
	 * Reads the aperture (galvo) coordinates the instrument holds.
	 */
	public void refreshGalvoCoordMap() throws Exception
	{
		String[] coords = m_ICCommands.sendCommand(false, ICCommandStrings.GALVO_GET_AGS_COORDS);
		// The list is replaced under its own lock. Readers holding the lock see either the old
		// coordinates or the new ones, never a partly filled list.
		synchronized (m_GalvoCoords)
		{
			m_GalvoCoords.clear();
			for (String c : coords)
			{
				m_GalvoCoords.add(c);
			}
		}
		Debug.info(this, "Aperture coordinates: " + m_GalvoCoords);
	}

	//==========================================================================
	// Lamp, load and eject
	//==========================================================================
	/**
	 * Only instruments whose scanner model has a lamp can have it off; the others always light.
	 */
	public boolean isLampOn()
	{
		// A scanner model without a lamp counts as always lit.
		return m_Scanner.getLamp() == null || m_Scanner.getLamp().isLampOn();
	}

	public void turnOnLamp() throws Exception
	{
		// Switches the lamp, then reads its status back into the model; _plateScan reads the
		// lamp's seconds until ready right after this returns.
		m_ICCommands.setLampStatus(true);
		m_ICCommands.getLampStatus(true);
		m_ICCommands.getScanGetReadyTime(false);
	}

	public void turnOffLamp() throws Exception
	{
		m_ICCommands.setLampStatus(false);
		m_ICCommands.getLampStatus(true);
	}

	/**
	 * Loads the plate and closes the door; with bMove the camera then goes to (x, y, z).
	 */
	public void loadPlate(boolean bMove, double x_cc, double y_cc, double z_cc) throws Exception
	{
		// The plate is loaded before any move; with bMove, the stage position is read afterwards
		// so the model shows where the camera now is.
		m_ICCommands.loadPlate();
		if (bMove)
		{
			m_ICCommands.moveXYZTo(x_cc, y_cc, z_cc, m_CurrentLens);
			m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
		}
	}

	public void eject() throws Exception
	{
		// The stage position is read afterwards because ejecting moves the stage.
		m_ICCommands.ejectPlate();
		m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
	}

	/**
	 * Reads the door state into the scanner model and tells the listeners.
	 */
	public void loadStatus()
	{
		if (!m_OnLine)
		{
			return;
		}
		try
		{
			// Reads the door flag into the model. Unlike _poll, this sends no change event itself.
			m_ICCommands.getLoadStatus(true);
		}
		catch (Exception e)
		{
			recoverFromException(e);
		}
	}

	//==========================================================================
	// Image acquisition
	//==========================================================================
	// sets up the channel on the instrument: filters, laser power, exposure, camera
	private void _setupChannel(ChannelSetupInfo channel, int binX) throws Exception
	{
		// Unknown filter names are refused before any command, so a channel is never half set up.
		int ex = m_Scanner.getFilterSet().getExFilterWheel().getFilterIndexByName(channel.getExFilterName());
		int em = m_Scanner.getFilterSet().getEmFilterWheel().getFilterIndexByName(channel.getEmFilterName());
		if (ex < 0 || em < 0)
		{
			throw new IllegalArgumentException("Unknown filter pair " + channel.getExFilterName() + " / " + channel.getEmFilterName());
		}
		// The laser power is sent for the excitation filter's index.
		m_ICCommands.setLaserPower(ex, channel.getLaserPower_frac());
		// The camera is set with the X binning only.
		m_ICCommands.psCam(0, 0, binX, 0, true);
		m_ICCommands.psChannel(ex, em, channel.getExposure_sec(), channel.getFramesToAvg());
		// The model is updated only after every command has succeeded.
		m_Scanner.setFilters(ex, em);
		m_Scanner.setBinning(binX);
		m_Scanner.setExposureTime_sec(channel.getExposure_sec());
	}

	/**
	 * Acquires one image at the camera position (x, y, z) into getScannerImage(), cut to the ROI
	 * (centred) when it is not full size, with its channel's minimum, maximum and mean intensities
	 * and its label "excitation | emission".
	 */
	private void _acquire(ChannelSetupInfo channel, CameraRoiSettings roi, int binX, int binY, double x_cc, double y_cc, double z_cc) throws Exception
	{
		// Start and end are the same point, so one image is taken; the reply header holds columns,
		// rows and stage X, Y and Z.
		ICCommands.DataBlock block = m_ICCommands.psScan(x_cc, y_cc, z_cc, x_cc, y_cc, z_cc, m_CurrentLens);
		String[] h = block.getValues();
		int cols = Integer.parseInt(h[0].trim());
		int rows = Integer.parseInt(h[1].trim());
		float xs = m_CurrentLens != null ? m_CurrentLens.getXShift() : 0;
		float ys = m_CurrentLens != null ? m_CurrentLens.getYShift() : 0;
		float zs = m_CurrentLens != null ? m_CurrentLens.getZShift() : 0;
		// The reported stage position minus the lens shifts gives camera coordinates. Stage Z 1520
		// with a Z shift of 20 gives camera Z 1500.
		double x = Double.parseDouble(h[2].trim()) - xs;
		double y = Double.parseDouble(h[3].trim()) - ys;
		double z = Double.parseDouble(h[4].trim()) - zs;
		// The model takes the position the instrument reports, not the one requested.
		m_Scanner.setStagePosition_cc(x, y, z);

		int outCols = cols;
		int outRows = rows;
		// ROI sizes are unbinned pixels, so they are divided by the binning and clamped between 1
		// and the frame size. An ROI of 1024 columns at binning 2 in a 1024 column frame gives
		// 512.
		if (roi != null && !roi.isFullSize())
		{
			outCols = Math.min(cols, Math.max(1, roi.getColumns() / Math.max(1, binX)));
			outRows = Math.min(rows, Math.max(1, roi.getRows() / Math.max(1, binY)));
		}
		// Centres the cut. With 1024 columns cut to 512, the first column kept is (1024 - 512) / 2
		// = 256.
		int col0 = (cols - outCols) / 2;
		int row0 = (rows - outRows) / 2;

		ScannerImage image = new ScannerImage(outCols, outRows, 1, 1, 1, 4);
		image.setImageInvertedAlongY(false);
		image.setImageWidth(outCols);
		image.setImageHeight(outRows);
		ICCamera camera = m_Scanner.getCamera();
		// No lens, or a magnification of 0, counts as magnification 1, so the pixel size is never
		// divided by zero.
		double magnification = m_CurrentLens != null && m_CurrentLens.getMagnification() > 0 ? m_CurrentLens.getMagnification() : 1;
		// Sample-plane pixel size: a 6.5 um pixel at binning 2 through a 20x lens gives 0.65 um.
		image.setPixelDimension_um(0, camera.getCCDPixelSizeX_um() * binX / magnification);
		image.setPixelDimension_um(1, camera.getCCDPixelSizeY_um() * binY / magnification);
		image.setStagePositionX_cc((float) x);
		image.setStagePositionY_cc((float) y);
		image.setStagePositionZ_cc((float) z);
		// Single-image defaults; the plate and preview scans overwrite the indexes after this
		// returns.
		image.setFieldIndex(0);
		image.setTimePointIndex(0);
		image.setZSectionIndex(0);
		image.setDeconvolved(false);
		image.setIsCenterZ(true);
		image.setLaserPower_frac(channel.getLaserPower_frac());
		image.setApertureRows(channel.getAperture_rows());
		image.setChannelIndex(channel.getIndex());
		image.setExposureTime_sec((float) channel.getExposure_sec());
		image.setExFilterName(channel.getExFilterName());
		image.setEmFilterName(channel.getEmFilterName());
		image.setImageType(ImageModeConfig.IMAGE_TYPE_2D);

		// the block holds unsigned 16 bit pixels, little-endian
		byte[] data = block.getData();
		// The image's own buffer is written directly; no copy is handed back.
		MemoryImageReader reader = (MemoryImageReader) image.getDataReaderObject();
		byte[] buffer = reader.getDataBuffer(0, 0, 0);
		int index = 0;
		for (int r = 0; r < outRows; r++)
		{
			// Byte offset of the cut row's first pixel. With row0 256, 1024 columns and col0 256,
			// the first row starts at 2 * (256 * 1024 + 256) = 524800.
			int src = 2 * ((row0 + r) * cols + col0);
			for (int c = 0; c < outCols; c++, src += 2)
			{
				// Source pixels are read low byte first, as two bytes per pixel.
				int pixel = (data[src] & 0xff) | ((data[src + 1] & 0xff) << 8);
				m_ByteArrayIO.writeUShort((short) pixel, index, buffer);
				index += 2;
			}
		}
		MinMaxMean mmm = new MinMaxMean(1, 1, 1);
		mmm.computeMinMaxMeanValues(image);
		image.setChannelMinInten(0, mmm.getChannelMin(0));
		image.setChannelMaxInten(0, mmm.getChannelMax(0));
		image.setChannelMeanInten(0, mmm.getChannelMean(0));
		image.setChannelLabel(0, channel.getExFilterName() + " | " + channel.getEmFilterName());
		// The shared image is replaced only when complete, so a failure above leaves the previous
		// image in place.
		m_ScannerImage = image;
	}

	/**
	 * Corrects the scanner image in place with a flat field calibration, and its intensities with
	 * it; an image the calibration does not fit is left as it is.
	 */
	private void _flatFieldCorrect(FlatFieldCorrectionFilter filter) throws Exception
	{
		ScannerImage image = m_ScannerImage;
		byte[] data = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		// filter uses the binning last given to its setBinning, which is not set here; a frame of
		// another size is left uncorrected.
		if (filter.filter(data, image.getImageWidth() * image.getImageHeight() * 2, image.getImageWidth(), image.getImageHeight()))
		{
			// Intensities are recomputed only when the pixels changed.
			image.setDataTransformed(true);
			_updateIntensities(image);
		}
	}

	/**
	 * "Apply Chromatic Correction": registers the scanner image with the chromatic correction
	 * measured for the protocol's objective lens and polychroic mirror and the channel's emission
	 * filter, over the camera's full frame at the binning; a channel with none measured is left as
	 * it is.
	 */
	private void _chromaticCorrect(ChannelSetupInfo channel, int binX, int binY) throws Exception
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// The mirror name is null when the protocol has no polychroic.
		String polychroic = protocol.getPolychroic() != null ? protocol.getPolychroic().getName() : null;
		double[] m = ChromaticRegistrationManager.getSharedInstance().getFilter(
				new ChromaticRegistrationManagerKey(protocol.getObjectiveLensInfo().getId(), polychroic), "", channel.getEmFilterName());
		ICCamera camera = m_Scanner.getCamera();
		// Full-frame size at this binning, for example 2048 / 2 = 1024. A null result from
		// applying the correction counts as not applied.
		if (m != null && ChromaticRegistrationManager.ApplyChromaticRegistrationFile(m_ScannerImage, camera.getMaxCCDCols() / binX,
				camera.getMaxCCDRows() / binY, m) != null)
		{
			m_ScannerImage.setDataTransformed(true);
			_updateIntensities(m_ScannerImage);
		}
	}

	/** The image's channel 0 minimum, maximum and mean intensities from its pixels. */
	private void _updateIntensities(ScannerImage image) throws Exception
	{
		MinMaxMean mmm = new MinMaxMean(1, 1, 1);
		mmm.computeMinMaxMeanValues(image);
		image.setChannelMinInten(0, mmm.getChannelMin(0));
		image.setChannelMaxInten(0, mmm.getChannelMax(0));
		image.setChannelMeanInten(0, mmm.getChannelMean(0));
	}

	private double[] _cameraPosition()
	{
		ICCamera camera = m_Scanner.getCamera();
		// Taken from the model as last read or set; no instrument command is sent.
		return new double[] {camera.getCameraPositionX_cc(), camera.getCameraPositionY_cc(), camera.getCameraPositionZ_cc()};
	}

	/**
	 * Acquires an image at the camera position with the channel, binning and ROI given; the image
	 * listeners receive it.
	 */
	public void justPsSnapShot(ChannelSetupInfo channel, CameraRoiSettings roi, int binX, int binY) throws Exception
	{
		double[] pos = _scannableCameraPosition();
		// The channel's focus offset is added to the current Z, so each channel images its own
		// plane.
		_snapShot(channel, roi, binX, binY, pos[0], pos[1], pos[2] + channel.getFocusOffset_um());
	}

	/**
	 * Reads the stage position and returns the camera position, refusing a plate outside the
	 * scannable area.
	 */
	private double[] _scannableCameraPosition() throws Exception
	{
		// Checked against the model before the stage position is read, so the check judges the
		// last known position.
		if (!m_Scanner.isStageInScannableArea())
		{
			throw new CameraOutsideScanableAreaException("The plate is not within the scannable area.");
		}
		m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
		return _cameraPosition();
	}

	/**
	 * Acquires an image with the channel at the camera position (x, y, z); the image listeners
	 * receive it.
	 */
	private void _snapShot(ChannelSetupInfo channel, CameraRoiSettings roi, int binX, int binY, double x_cc, double y_cc, double z_cc)
			throws Exception
	{
		// Order: set up the channel, acquire, then announce; listeners take the image from
		// getScannerImage.
		_setupChannel(channel, binX);
		_acquire(channel, roi, binX, binY, x_cc, y_cc, z_cc);
		ImgAcquisitionEvent event = _event(ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED, SCAN_TYPE_SNAPSHOT);
		event.setCurrentChannelSetupInfo(channel);
		notifyImageAcquisitionEvent(event);
	}

	/**
	 * As above; with bLiquidHandlingBrightfield the brightfield pair is used instead of the
	 * channel's filters, and with bFirstImage the stage position is read before the image.
	 */
	public void justPsSnapShot(ChannelSetupInfo channel, CameraRoiSettings roi, int binX, int binY,
			boolean bLiquidHandlingBrightfield, boolean bFirstImage) throws Exception
	{
		ChannelSetupInfo used = channel;
		if (bLiquidHandlingBrightfield)
		{
			// A copy, so the caller's channel keeps its own filters.
			used = new ChannelSetupInfo(channel);
			used.setExFilterName("Brightfield");
			used.setEmFilterName("Brightfield");
		}
		// Only a first image reads the stage and checks the scannable area; later images reuse the
		// model position without a check.
		if (bFirstImage)
		{
			justPsSnapShot(used, roi, binX, binY);
		}
		else
		{
			double[] pos = _cameraPosition();
			_snapShot(used, roi, binX, binY, pos[0], pos[1], pos[2] + used.getFocusOffset_um());
		}
	}

	/**
	 * Takes an image again at a position given before: (x, y, z), or where given the next
	 * position (xn, yn, zn).
	 */
	public void justRetakePsSnapShot(ChannelSetupInfo channel, int binX, int binY, Double x_cc, Double y_cc, Double z_cc,
			Double xn_cc, Double yn_cc, Double zn_cc) throws Exception
	{
		double[] pos = _cameraPosition();
		// Precedence is the next position, then the given one, then the current one. With x given
		// as 100 and no xn, x is 100.
		double x = xn_cc != null ? xn_cc.doubleValue() : (x_cc != null ? x_cc.doubleValue() : pos[0]);
		double y = yn_cc != null ? yn_cc.doubleValue() : (y_cc != null ? y_cc.doubleValue() : pos[1]);
		double z = zn_cc != null ? zn_cc.doubleValue() : (z_cc != null ? z_cc.doubleValue() : pos[2]);
		// Only X and Y are checked; Z is taken as given.
		if (!m_Scanner.isInScannableArea(x, y))
		{
			throw new CameraOutsideScanableAreaException("The plate is not within the scannable area.");
		}
		// A null ROI means the full frame.
		_snapShot(channel, null, binX, binY, x, y, z);
	}

	/**
	 * A snapshot with the binning of the scan setup and the image size (ROI) of the current
	 * protocol, which the scan setup holds only as it was when last rebuilt, announced by snapshot
	 * started and finished (or failed) events.
	 */
	public void psSnapShot(ChannelSetupInfo channel) throws Exception
	{
		ScanSetupInfo setup = getScanSetupInfo();
		m_ScanType = SCAN_TYPE_SNAPSHOT;
		notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_SNAP_SHOT_STARTED, SCAN_TYPE_SNAPSHOT));
		try
		{
			justPsSnapShot(channel, ProtocolConfig.getCurrentProtocol().getCamera().getRoiValue(), setup.getBinningX(), setup.getBinningY());
			notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_SNAP_SHOT_FINISHED, SCAN_TYPE_SNAPSHOT));
		}
		catch (Exception e)
		{
			_notifyFailed(ImgAcquisitionEvent.EID_SNAP_SHOT_FAILED, SCAN_TYPE_SNAPSHOT, e);
			// Rethrown after the failed event, so both listeners and the caller learn of the
			// failure.
			throw e;
		}
	}

	//==========================================================================
	// Autofocus
	//==========================================================================
	// the smallest Z step of a software autofocus: the min_stepping that protocols hold (1 um)
	private static final double AUTOFOCUS_MIN_STEP_UM = 1.0;

	// the Z positions the focus searches image at lie on this grid (um): the Z fields show them
	// exactly, and the stage position read back as a float keeps them (the Z field's echo of a
	// position it rounds would move the stage and take a snapshot during the search)
	private static final double FOCUS_Z_GRID_UM = 0.5;

	// far from focus the focus measure varies by this factor from plane to plane without any
	// plane being sharper: a search shows nothing until a plane is sharper by more
	private static final double AUTOFOCUS_PEAK_FACTOR = 1.5;

	/**
	 * The focus measure of the focus searches: the normalized variance of the image, less the
	 * variance that rounding the pixels to whole counts can give (a quarter count squared), so
	 * that planes far out of focus all measure 0.
	 */
	public static double getSharpness(ScannerImage image) throws Exception
	{
		// Pixels are read low byte first, two bytes each.
		byte[] buffer = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		int n = image.getImageWidth() * image.getImageHeight();
		double sum = 0;
		double sum2 = 0;
		for (int i = 0; i < n; i++)
		{
			int v = (buffer[2 * i] & 0xff) | ((buffer[2 * i + 1] & 0xff) << 8);
			sum += v;
			sum2 += (double) v * v;
		}
		double mean = sum / n;
		// Example: pixels alternating 100 and 102 give mean 101 and variance 1, so (1 - 0.25) /
		// 101 is about 0.0074. A uniform image gives 0, and a mean of 0 returns 0 instead of
		// dividing by zero.
		return mean > 0 ? Math.max(0, sum2 / n - mean * mean - 0.25) / mean : 0;
	}

	/**
	 * Images the channel from Z lo to hi (camera coordinates, within the scan bounds and maxZ) in
	 * the number of steps given, then around the sharpest plane again, one step either side, in
	 * steps a fifth as long, until the step is the minimum step; moves Z to the sharpest plane and
	 * returns its Z. With tracking, while the sharpest plane lies at an end of the range that the
	 * bounds leave open, or no plane is sharper than another, the range first doubles around it;
	 * else, while no plane is sharper than another, the range is searched again in half steps. Each
	 * plane lies on the focus Z grid and is imaged with the channel set anew.
	 */
	private double _imageAutoFocus(ChannelSetupInfo channel, double lo, double hi, int steps, boolean tracking, double maxZ, int binX, int binY)
			throws Exception
	{
		// X and Y stay at the current camera position for the whole search; only Z moves.
		double[] pos = _scannableCameraPosition();
		double minZ = m_Scanner.getSlide().getScanBoundMinZ_cc(m_CurrentLens);
		// The caller's maximum is capped by the stage's upper Z bound for this lens.
		maxZ = Math.min(maxZ, m_Scanner.getSlide().getScanBoundMaxZ_cc(m_CurrentLens));
		// Example: a 20 um range in 11 steps gives a 2 um step; a range shorter than 10 um still
		// uses the 1 um minimum step.
		double step = Math.max(AUTOFOCUS_MIN_STEP_UM, (hi - lo) / Math.max(1, steps - 1));
		double bestZ;
		while (true)
		{
			// The range is clipped to the bounds again in every round, including after it has been
			// doubled.
			lo = Math.max(minZ, lo);
			hi = Math.min(maxZ, hi);
			double best = -1;
			double least = Double.MAX_VALUE;
			bestZ = lo;
			// The step / 100 tolerance keeps the last plane despite rounding; lo 0, hi 20 and step
			// 2 image the 11 planes 0, 2, ..., 20.
			for (int i = 0; lo + i * step <= hi + step / 100; i++)
			{
				// the last plane no further than hi, which the bounds may have lowered after the step was set
				double z = onFocusZGrid(Math.min(hi, lo + i * step));
				_setupChannel(channel, binX);
				_acquire(channel, null, binX, binY, pos[0], pos[1], z);
				double s = getSharpness(m_ScannerImage);
				// The least sharpness is kept so that a search over a flat profile can be
				// recognised.
				least = Math.min(least, s);
				// Strictly greater, so equal sharpness keeps the lower plane.
				if (s > best)
				{
					best = s;
					bestZ = z;
				}
			}
			// Flat when the best plane is at most 1.5 times the least; for example, best 0.03 and
			// least 0.025 is flat.
			boolean flat = best <= AUTOFOCUS_PEAK_FACTOR * least;
			// Example: lo 0, hi 20, step 2, best at 0 and minZ -50: the best plane lies at the low
			// end, which is still open, so the range doubles to -20 to 20 with step 4, keeping 11
			// planes.
			if (tracking && ((flat || bestZ - step < lo) && lo > minZ || (flat || bestZ + step > hi) && hi < maxZ))
			{
				double center = flat ? (lo + hi) / 2 : bestZ;
				double range = 2 * (hi - lo);
				lo = center - range / 2;
				hi = center + range / 2;
				step *= 2;
				continue;
			}
			// With a flat profile and no open end to grow into, the same range is searched again
			// at half the step; 2 becomes 1.
			if (flat && step > AUTOFOCUS_MIN_STEP_UM)
			{
				step = Math.max(AUTOFOCUS_MIN_STEP_UM, step / 2);
				continue;
			}
			// Once refining starts, tracking stays off, so the range never grows again.
			tracking = false;
			// A round at the minimum step is the last one.
			if (step <= AUTOFOCUS_MIN_STEP_UM)
			{
				break;
			}
			// Refines to one step either side of the best plane with a step a fifth as long. From
			// step 2 this is best +/- 2 at max(1, 0.4) = 1, which is 5 planes, then stops.
			lo = bestZ - step;
			hi = bestZ + step;
			step = Math.max(AUTOFOCUS_MIN_STEP_UM, step * 2 / (AUTOFOCUS_STEPS - 1));
		}
		// The best Z is already on the focus grid, so the stage moves exactly to an imaged plane.
		m_ICCommands.moveZTo(bestZ, m_CurrentLens, true);
		m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
		return bestZ;
	}

	/**
	 * The point of the focus Z grid nearest to Z.
	 */
	public static double onFocusZGrid(double z)
	{
		// Example: 10.3 becomes round(20.6) = 21 and then 10.5; 10.2 becomes 10.0.
		return Math.round(z / FOCUS_Z_GRID_UM) * FOCUS_Z_GRID_UM;
	}

	/**
	 * Software autofocus with the channel over the range (um) centred on the present Z.
	 */
	public void psAutoFocus(ChannelSetupInfo channel, double range_um) throws Exception
	{
		// Uses the binning of the shared setup and the current XY. No tracking is done, and Z is
		// limited only by the scan bounds.
		int bin = getScanSetupInfo().getBinningX();
		double z = _scannableCameraPosition()[2];
		// Example: a 10 um range at Z 100 searches 95 to 105 in 1 um steps.
		_imageAutoFocus(channel, z - range_um / 2, z + range_um / 2, AUTOFOCUS_STEPS, false, Double.MAX_VALUE, bin, getScanSetupInfo().getBinningY());
	}

	/**
	 * Short range software autofocus with the exposure given, over the range (um) centred on the
	 * present Z.
	 */
	public void justPsImageAF(ChannelSetupInfo channel, double range_um, float exposure_sec, int binX, int binY) throws Exception
	{
		// A copy, so the caller's channel keeps its exposure.
		ChannelSetupInfo used = new ChannelSetupInfo(channel);
		used.setExposure_sec(exposure_sec);
		double z = _scannableCameraPosition()[2];
		_imageAutoFocus(used, z - range_um / 2, z + range_um / 2, AUTOFOCUS_STEPS, false, Double.MAX_VALUE, binX, binY);
	}

	/**
	 * Software autofocus of the protocol with its first channel. Static: the protocol's number of
	 * steps over its whole search range (from the lowest Z to its maximum); adaptive: the tracking
	 * range (small, medium or large, from the configuration) centred on the present Z, followed
	 * while the sharpest plane lies at its end. Either is refined to the minimum step. With
	 * bUseOffsets the channel's focus offset is added to the Z found (to the focus Z grid).
	 */
	public ActionResult performSoftwareAutoFocus(AcquisitionProtocol protocol, boolean bUseOffsets)
	{
		try
		{
			// The setup is built from the protocol given, not from the shared setup.
			ScanSetupInfo setup = new ScanSetupInfo(protocol);
			Vector<ChannelSetupInfo> channels = setup.getChannelSetupInfoList();
			if (channels == null || channels.isEmpty())
			{
				return new ActionResult(false, "The protocol has no channel to focus with.");
			}
			ChannelSetupInfo channel = channels.firstElement();
			// The current Z is the centre of an adaptive search.
			double z = _softwareAutoFocus(protocol, channel, _scannableCameraPosition()[2], setup.getBinningX(), setup.getBinningY());
			if (bUseOffsets && channel.getFocusOffset_um() != 0)
			{
				// The offset is added after the search. Z 100 with an offset of 1.3 goes to 101.3,
				// and then to the grid point 101.5.
				m_ICCommands.moveZTo(onFocusZGrid(z + channel.getFocusOffset_um()), m_CurrentLens, true);
				m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
			}
			return new ActionResult(true, null);
		}
		catch (Exception e)
		{
			// Every failure becomes a false result carrying the message, and a lost connection
			// also goes offline.
			recoverFromException(e);
			return new ActionResult(false, e.getMessage());
		}
	}

	/**
	 * The software autofocus search of the protocol with the channel (see
	 * performSoftwareAutoFocus), adaptive around Z z; returns the Z found, where Z then is.
	 */
	private double _softwareAutoFocus(AcquisitionProtocol protocol, ChannelSetupInfo channel, double z, int binX, int binY) throws Exception
	{
		SoftwareAutoFocus swaf = protocol.getSoftwareAutofocus();
		// Static: searches from the lowest Z bound up to the protocol's maximum in the plane count
		// given by the mode value. A mode value that is not a number throws NumberFormatException.
		if ("Static".equalsIgnoreCase(swaf.getMode_type()))
		{
			return _imageAutoFocus(channel, m_Scanner.getSlide().getScanBoundMinZ_cc(m_CurrentLens), swaf.getMax_search_range_cc(),
					Integer.parseInt(swaf.getMode_value().trim()), false, swaf.getMax_search_range_cc(), binX, binY);
		}
		BoxerApplicationConfigInfo config = BoxerConfigEngine.getSharedInstance().getAppConfig();
		// Adaptive: the mode value chooses the range, ignoring case; any value other than Large or
		// Medium uses the small range.
		double range = "Large".equalsIgnoreCase(swaf.getMode_value()) ? config.getAdaptiveLargeFirstChannelRange()
				: "Medium".equalsIgnoreCase(swaf.getMode_value()) ? config.getAdaptiveMediumFirstChannelRange()
						: config.getAdaptiveSmallFirstChannelRange();
		// Tracking is on, so the range can follow the focus up to the protocol's maximum.
		return _imageAutoFocus(channel, z - range / 2, z + range / 2, AUTOFOCUS_STEPS, true, swaf.getMax_search_range_cc(), binX, binY);
	}

	/**
	 * Measures the plate bottom with the autofocus laser; returns the Z (camera coordinates) of
	 * the surfaces found.
	 */
	private double[] _measureSurfaces(double power_frac) throws Exception
	{
		// Power and its event are recorded only after a measurement succeeds.
		double[] surfaces = m_ICCommands.laserAutoFocus(power_frac);
		m_LaserAutoFocusPower_frac = (float) power_frac;
		EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_LAF_POWER));
		float zs = m_CurrentLens != null ? m_CurrentLens.getZShift() : 0;
		for (int i = 0; i < surfaces.length; i++)
		{
			// Converts stage Z to camera Z in place; a surface at 1520 with a Z shift of 20
			// becomes 1500.
			surfaces[i] -= zs;
		}
		return surfaces;
	}

	/**
	 * Laser autofocus with the power of LaserAutoFocusSetupUtil (the Autofocus card's, or the one
	 * the tool bar's drop-down or the diagnostics chose since): Z goes to the surface of the plate
	 * bottom that it chooses (its peak used for auto-lock, 0 the lowest), moved by its Z offset and
	 * by the first of its channel offsets, if any.
	 */
	public ActionResult performLaserAutoFocus(AcquisitionProtocol protocol)
	{
		try
		{
			ImgAcquisitionEvent done = _event(ImgAcquisitionEvent.EID_FINISH_LASER_AUTO_FOCUS, SCAN_TYPE_SNAPSHOT);
			LaserAutoFocusSetupUtil laf = LaserAutoFocusSetupUtil.getSharedInstance();
			double[] surfaces = _measureSurfaces(laf.getPower_frac());
			// The expected peak is a 0-based index, so peak 1 needs at least two surfaces.
			if (surfaces.length <= laf.getExpectedPeakNum())
			{
				return new ActionResult(false, "Laser autofocus found " + surfaces.length + " surface(s), too few for peak " + laf.getExpectedPeakNum() + ".");
			}
			// Example: surfaces 1500 and 1670, peak 1, Z offset 5 and first channel offset -2 give
			// 1673.
			double z = surfaces[laf.getExpectedPeakNum()] + laf.getZOffset_um() + (laf.getChannelOffsets().isEmpty() ? 0 : laf.getChannelOffsets().get(0));
			m_ICCommands.moveZTo(z, m_CurrentLens, true);
			m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
			// The Z reached is reported as the event value.
			done.setValue(Double.valueOf(z));
			notifyImageAcquisitionEvent(done);
			return new ActionResult(true, null);
		}
		catch (Exception e)
		{
			recoverFromException(e);
			return new ActionResult(false, e.getMessage());
		}
	}

	/**
	 * Laser autofocus, then Z moves by the substrate thickness, as the lens sees it through the
	 * substrate's refractive index, above the focused surface.
	 */
	public void psLaserAutoFocus(ChannelSetupInfo channel, int binX, int binY, float exposure_sec, double substrateThickness_um) throws Exception
	{
		// Uses the power of the lens in place; with no lens, ID -1 is looked up and usually falls
		// back to the last power used.
		double[] surfaces = _measureSurfaces(getDefaultLaserPowerLevel_frac(m_CurrentLens != null ? m_CurrentLens.getId() : -1));
		if (surfaces.length == 0)
		{
			throw new LaserAutofocusPeakDetectionException("Laser autofocus found no surface.");
		}
		IDevice device = ProtocolConfig.getCurrentProtocol() != null ? ProtocolConfig.getCurrentProtocol().getDevice() : null;
		// The device's refractive index is used when it is at least 0.1, otherwise 1.5914.
		double index = device != null && device.getRefractiveIndex() >= 0.1 ? device.getRefractiveIndex() : 1.5914;
		double immersion = m_CurrentLens != null ? m_CurrentLens.getImmersionIndex() : 1;
		// Example: surface 1500, thickness 170, immersion index 1.0 and substrate index 1.5914
		// give 1500 + 106.8 = 1606.8.
		m_ICCommands.moveZTo(surfaces[0] + substrateThickness_um * immersion / index, m_CurrentLens, true);
		m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
	}

	/**
	 * Checks the plate definition against a laser autofocus measurement: refuses lens and plate
	 * pairs the lens cannot image through, and raises LaserAutofocusPeakDetectionException when
	 * the number of surfaces differs from the two faces of the plate bottom. Returns the expected
	 * heights of the well bottom faces.
	 */
	public double[] verifyLaserAutoFocus(IDevice device, double laserPower_frac)
			throws IOException, SocketConnectionLostException, ErrorMessageException, LaserAutofocusPeakDetectionException,
			UnknownResponseException, LaserAutofocusIncompatibleException
	{
		// Checked before any measurement. A working distance of 100 with a bottom 300 thick gives
		// 270, which is less than 300, so the pair is refused.
		if (m_CurrentLens != null && m_CurrentLens.getWorkingDistance_um() + 170.0 < device.getOpticalBottomThickness_um())
		{
			throw new LaserAutofocusIncompatibleException("The lens " + m_CurrentLens.getName() + " cannot image through " + device.getName());
		}
		// Two faces: the bottom height, and the bottom height plus the substrate thickness.
		double[] expected = {device.getBottomHeight_um(), device.getBottomHeight_um() + device.getSubstrateThickness_um()};
		double[] surfaces;
		try
		{
			surfaces = _measureSurfaces(laserPower_frac);
		}
		catch (SocketConnectionLostException | ErrorMessageException | UnknownResponseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
		// Only the count is compared. The heights returned are the expected ones, not the measured
		// ones.
		if (surfaces.length != expected.length)
		{
			throw new LaserAutofocusPeakDetectionException("Found " + surfaces.length + " surfaces, expected " + expected.length);
		}
		return expected;
	}

	//==========================================================================
	// Plate and preview scans
	//==========================================================================
	/**
	 * Runs the plate scan of the scan setup in its own thread: for each time point, each selected
	 * well (in a Single Well or Burst time series, for each well each time point), each field and
	 * each valid channel an image, announced by the acquisition events.
	 */
	public void psPlateScanInThread()
	{
		// The setup is captured before the thread starts, so a later updateProtocol does not
		// change a running scan.
		final ScanSetupInfo setup = getScanSetupInfo();
		_startScan(SCAN_TYPE_PLATE, "Incell Plate Scan", new Runnable()
		{
			public void run()
			{
				_plateScan(setup);
			}
		});
	}

	/**
	 * Marks a scan of the type as running and starts it in a thread of that name.
	 */
	private void _startScan(int scanType, String threadName, Runnable scan)
	{
		m_ScanType = scanType;
		// The flags are set on the calling thread before the start, so isScanInProcess is true as
		// soon as this returns and polling pauses.
		m_ScanInProcess = true;
		m_CancelRequested = false;
		new Thread(scan, threadName).start();
	}

	private void _plateScan(ScanSetupInfo setup)
	{
		notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED, SCAN_TYPE_PLATE));
		try
		{
			// Offline, the scan fails at once; recoverFromException then does nothing, since the
			// application is already offline.
			if (!m_OnLine)
			{
				throw new SocketConnectionLostException("The instrument is not connected.");
			}
			// The lamp is switched on only when the model has one, it is off, and the option is
			// set.
			if (m_ShouldProcessPlateScanWithLampOn && m_Scanner.getLamp() != null && !isLampOn())
			{
				// the lamp is switched on and the scan waits until it is warmed up
				turnOnLamp();
				// The wait is checked every 100 ms, so a cancel ends it within about 0.1 s.
				long until = System.currentTimeMillis() + 1000L * m_Scanner.getLamp().getSecondsUntilReady();
				while (!m_CancelRequested && System.currentTimeMillis() < until)
				{
					Thread.sleep(100);
				}
			}
			// the chromatic corrections as measured now, which the protocol editor reads only
			// when its box is ticked
			if (setup.shouldApplyChromaticRegistration())
			{
				ChromaticRegistrationManager.getSharedInstance().ReadAllChromaticRegistrationFiles();
			}
			// the time points: in Burst mode the burst's image count of indexes (no times); else the
			// robotics override, else those of the protocol's time series (its selected points, as
			// the Time Series card gives them); none: one pass
			Vector<TimePoint> timePoints = setup.getTimePoints();
			Vector<TimeSeriesPoint> series = setup.getTimeSeriesList();
			boolean burst = setup.isBurstMode();
			boolean override = timePoints != null && !timePoints.isEmpty();
			// The passes come from the Burst image count, else the override's size, else the
			// series size, else 0; a five point series gives five passes.
			int passes = burst ? setup.getBurstImageCount()
					: override ? timePoints.size() : (series != null && !series.isEmpty() ? series.size() : 0);
			// A time series exists only when one of those gave points; either way, at least one
			// pass runs.
			boolean timeSeries = passes > 0;
			passes = Math.max(1, passes);
			Vector<WellInfo> wells = setup.getSelectedWellInfoList();
			WellInfo firstWell = wells != null && !wells.isEmpty() ? wells.firstElement() : null;
			// each field's base Z: where the scan starts, unless the laser autofocus finds it (the
			// software autofocus corrects either)
			m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
			double baseZ = _cameraPosition()[2];
			// Focus found in a previous scan is not carried into this one.
			m_FocusCorrections = null;
			m_FieldFocusCorrections.clear();
			// The pre-experiment operation runs before t0, so its duration is not counted in the
			// time points.
			_runSequencingOperation(setup, true);
			long t0_ms = System.currentTimeMillis();
			if (timeSeries)
			{
				ImgAcquisitionEvent t0 = _event(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0, SCAN_TYPE_PLATE);
				// t0 is the event's own time, so listeners and the scan count time from the same
				// instant.
				t0_ms = t0.getEventGenerationTime_ms();
				notifyImageAcquisitionEvent(t0);
			}
			// Single Well and Burst: each well's time series in turn, its time points counted from its
			// own start; else each pass images every well. As Fast As Possible and Burst do not wait
			boolean singleWell = timeSeries && firstWell != null
					&& (setup.getTimeSeriesScanMode() == ScanSetupInfo.TIME_SERIES_SCAN_MODE_SINGLE_WELL || burst);
			// Single Well needs a time series and a well. Example: 3 wells and 4 points give 12
			// runs; run 5 is pass 1 of the second well.
			boolean fast = setup.getTimeSeriesScanMode() == ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE;
			long wellT0_ms = t0_ms;
			for (int run = 0; run < (singleWell ? wells.size() * passes : passes) && !m_CancelRequested; run++)
			{
				int pass = run % passes;
				WellInfo well = singleWell ? wells.elementAt(run / passes) : null;
				// Each well after the first restarts the clock at its first pass.
				if (singleWell && pass == 0 && run > 0)
				{
					wellT0_ms = System.currentTimeMillis();
				}
				// Null in Burst mode and for an override pass beyond the series.
				TimeSeriesPoint point = !burst && series != null && pass < series.size() ? series.elementAt(pass) : null;
				if (timeSeries && !burst)
				{
					TimePoint tp = override ? timePoints.elementAt(pass) : null;
					// The override gives milliseconds; the series gives seconds, rounded to ms, so
					// 90.5 s becomes 90500.
					long planned_ms = tp != null ? tp.getPlannedAcqTime_ms() : Math.round(1000 * point.getPlannedAcqTime_sec());
					// The wait is measured from the well's own start.
					long wait_ms = wellT0_ms + planned_ms - System.currentTimeMillis();
					if (wait_ms > 0 && !fast && !m_CancelRequested)
					{
						// the window counts the wait down
						ImgAcquisitionEvent waiting = _event(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING, SCAN_TYPE_PLATE);
						waiting.setTimePointIndex(pass);
						waiting.setTimePoint(point);
						waiting.setCurrentWellInfo(singleWell ? well : firstWell);
						waiting.setTimeSeriesWaitTime_ms(wait_ms);
						notifyImageAcquisitionEvent(waiting);
					}
					// Sleeps in 100 ms slices so a cancel ends the wait quickly; As Fast As
					// Possible never waits.
					while (!fast && !m_CancelRequested && System.currentTimeMillis() < wellT0_ms + planned_ms)
					{
						Thread.sleep(100);
					}
					// The actual offset is recorded on the override time point for its caller.
					long actual_ms = System.currentTimeMillis() - wellT0_ms;
					if (tp != null)
					{
						tp.setActualAcqTime_ms(actual_ms);
					}
					// Example: planned 60000 ms, started at 61500 ms, logs "Time point 2 started
					// at 61.5 s, 1.5 s later than planned."
					if (!fast && actual_ms - planned_ms > TIME_POINT_LATE_MS)
					{
						_logTimeSeriesWarning(String.format("Time point %d started at %.1f s, %.1f s later than planned.", pass + 1,
								actual_ms / 1000.0, (actual_ms - planned_ms) / 1000.0));
					}
				}
				ImgAcquisitionEvent start = _event(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_START, SCAN_TYPE_PLATE);
				// the pass's time point and the well it starts with; the wells are not split into scan
				// groups, so the group number stays 0
				start.setTimePointIndex(pass);
				start.setTimePoint(point);
				start.setCurrentWellInfo(singleWell ? well : firstWell);
				notifyImageAcquisitionEvent(start);
				// dt_ms is how long after the well's t0 this pass started.
				_scanWells(setup, well, pass, point, wellT0_ms, start.getEventGenerationTime_ms() - wellT0_ms, baseZ);
			}
			// back at the base Z, where the next scan starts from
			m_ICCommands.moveZTo(baseZ, m_CurrentLens, false);
			m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
			// The post-experiment operation is skipped after a cancel.
			if (!m_CancelRequested)
			{
				_runSequencingOperation(setup, false);
			}
			notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED_PERFORMANCE_EVENT, SCAN_TYPE_PLATE));
			notifyImageAcquisitionEvent(_event(m_CancelRequested ? ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED
					: ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED, SCAN_TYPE_PLATE));
			_queueEndOfDeconvolutionScan(setup, m_CancelRequested ? DeconvolutionJob.SCAN_STATUS_PLATE_SCAN_CANCELLED
					: DeconvolutionJob.SCAN_STATUS_PLATE_SCAN_FINISHED);
		}
		catch (Exception e)
		{
			Debug.warn(this, "Plate scan failed", e);
			// A failed data block gets its own event before the general failed event.
			if (e instanceof FailedToGetDataBlockException)
			{
				notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_FAILED_TO_RECEIVE_FIELD_IMAGE, SCAN_TYPE_PLATE));
			}
			_notifyFailed(ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED, SCAN_TYPE_PLATE, e);
			_queueEndOfDeconvolutionScan(setup, DeconvolutionJob.SCAN_STATUS_PLATE_SCAN_FAILED);
			// Called after the failure events, so listeners hear of the failure before any offline
			// notice.
			recoverFromException(e);
		}
		finally
		{
			// Cleared whatever happened, so polling resumes and the next scan starts clean.
			m_ScanInProcess = false;
			m_CancelRequested = false;
			try
			{
				// Tells the instrument the scan ended; the argument says whether it is now
				// offline.
				m_ICCommands.psScanFinished(!m_OnLine);
			}
			catch (Exception e)
			{
				recoverFromException(e);
			}
		}
	}

	/**
	 * With deconvolution channels the image stack is finished by the deconvolution queue: a job
	 * telling how the scan ended, which waits for the scan's deconvolution jobs, then copies the
	 * XDCE file into the destination folder.
	 */
	private void _queueEndOfDeconvolutionScan(ScanSetupInfo setup, int scanStatus)
	{
		if (!setup.containsDeconvolutionJobs())
		{
			return;
		}
		DeconvolutionJob job = new DeconvolutionJob();
		job.setJobType(DeconvolutionJob.JOB_TYPE_INFORMATION);
		job.setScanStatus(scanStatus);
		job.setExperiment(getDeconvolutionManager().getCurrentExperiment());
		// The title is the experiment's file name with every "~" removed, or "Image stack" without
		// an experiment.
		job.setJobTitle(job.getExperiment() != null ? job.getExperiment().getXdceName().replace("~", "") : "Image stack");
		getDeconvolutionManager().getDeconvolutionQueue().put(job);
	}

	/**
	 * Writes a warning of the running time series into the Time Series Scan Log.
	 */
	private void _logTimeSeriesWarning(String message)
	{
		Debug.warn(this, message);
		// The message goes to the dialog only when it is open; it is always logged.
		if (TimeSeriesInfoDialog.getInstance() != null)
		{
			TimeSeriesInfoDialog.getInstance().addMessage(message);
		}
	}

	/**
	 * Runs the liquid handling operation of the setup that is to run before the experiment
	 * (bPre) or after it, if there is one.
	 */
	private void _runSequencingOperation(ScanSetupInfo setup, boolean bPre) throws Exception
	{
		if (setup.getLiquidHandlingOperationList() == null)
		{
			return;
		}
		for (LiquidHandlingOperation operation : setup.getLiquidHandlingOperationList())
		{
			// Only the first operation marked for this phase runs.
			if (bPre ? operation.isPreExperimentSelected() : operation.isPostExperimentSelected())
			{
				// Without a well, a dispense happens where the stage stands, and the time point
				// index is -1.
				_runLiquidHandlingOperation(operation, null, null, -1);
				return;
			}
		}
	}

	/**
	 * Runs a liquid handling operation on the instrument, its events in order, each announced by
	 * start and end events; a dispense goes into the well (at its centre), without a well where the
	 * stage stands. The needle then goes to its safe position and the bottle volumes are read.
	 */
	private void _runLiquidHandlingOperation(LiquidHandlingOperation operation, WellInfo well, TimeSeriesPoint point,
			int timePointIndex) throws Exception
	{
		notifyImageAcquisitionEvent(_liquidHandlingEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_START,
				operation, null, well, point, timePointIndex));
		for (LiquidHandlingEvent step : operation.getEventList())
		{
			// A cancel is checked between steps, so a step that has started always finishes.
			if (m_CancelRequested)
			{
				break;
			}
			notifyImageAcquisitionEvent(_liquidHandlingEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_START,
					operation, step, well, point, timePointIndex));
			int delay_sec = 0;
			if (step instanceof LiquidHandlingAspirateEvent)
			{
				LiquidHandlingAspirateEvent aspirate = (LiquidHandlingAspirateEvent) step;
				m_ICCommands.sendCommand(true, ICCommandStrings.ASPIRATE, aspirate.getVolume_ul(), aspirate.getFlowRate());
				delay_sec = aspirate.getDelay_sec();
			}
			else if (step instanceof LiquidHandlingDispenseEvent)
			{
				LiquidHandlingDispenseEvent dispense = (LiquidHandlingDispenseEvent) step;
				if (well != null)
				{
					// The stage moves to the well's centre before any mixing or dispensing.
					m_ICCommands.moveXYTo(well.getCenterPositionX_um(), well.getCenterPositionY_um(), m_CurrentLens);
				}
				if (dispense.isMixingSelected())
				{
					// Mixing parameters are sent before the dispense they apply to.
					m_ICCommands.sendCommand(true, ICCommandStrings.SET_DISPENSE_MIX_PARAMS, dispense.getMixingCycles(),
							dispense.getMixingVolume_ul());
				}
				// Announced after the move and mixing setup, right before the dispense command.
				notifyImageAcquisitionEvent(_liquidHandlingEvent(
						ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_DISPENSE_EVENT_START, operation, step, well, point,
						timePointIndex));
				m_ICCommands.sendCommand(true, ICCommandStrings.DISPENSE, dispense.getVolume_ul(), dispense.getFlowRate(),
						dispense.getDispenseDepth_mm());
				delay_sec = dispense.getDelay_sec();
			}
			else if (step instanceof LiquidHandlingWashEvent)
			{
				// a tip wash: at the wash station with the wash bottle's fluid
				m_ICCommands.liquidHandlingMoveWash(false);
				m_ICCommands.liquidHandlingPrime(0, ((LiquidHandlingWashEvent) step).getVolume_ul(), false);
			}
			else if (step instanceof LiquidHandlingPrimeEvent)
			{
				m_ICCommands.liquidHandlingMoveFlush(false);
				m_ICCommands.liquidHandlingPrime(0, 0, false);
			}
			else
			{
				// flush
				m_ICCommands.liquidHandlingMoveFlush(false);
				// Any step that is not one of the four types above is run as a flush.
				m_ICCommands.liquidHandlingPump(0, 0, false);
			}
			// Only aspirate and dispense steps have a delay; for the others it stays 0 and no wait
			// happens.
			long until = System.currentTimeMillis() + 1000L * delay_sec;
			while (!m_CancelRequested && System.currentTimeMillis() < until)
			{
				Thread.sleep(100);
			}
			notifyImageAcquisitionEvent(_liquidHandlingEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_END,
					operation, step, well, point, timePointIndex));
		}
		// Runs after the loop even after a cancel, so the needle is always put away and the
		// volumes are read.
		m_ICCommands.moveLiquidHandlingNeedleToSafePosition(false);
		m_ICCommands.liquidHandlingGetVolume(0, true, false);
		m_ICCommands.liquidHandlingGetVolume(1, true, false);
		notifyImageAcquisitionEvent(_liquidHandlingEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_END,
				operation, null, well, point, timePointIndex));
	}

	private ImgAcquisitionEvent _liquidHandlingEvent(int eventID, LiquidHandlingOperation operation, LiquidHandlingEvent step,
			WellInfo well, TimeSeriesPoint point, int timePointIndex)
	{
		ImgAcquisitionEvent event = _event(eventID, SCAN_TYPE_PLATE);
		event.setLiquidHandlingOperationName(operation.getOperationName());
		if (step != null)
		{
			// Only step events carry a step name; operation start and end events do not.
			event.setLiquidHandlingEventName(step.getEventName());
		}
		event.setCurrentWellInfo(well);
		event.setTimePoint(point);
		event.setTimePointIndex(timePointIndex);
		return event;
	}

	// only: the one selected well to image (Single Well or Burst time series), null for all; point:
	// the time point of the pass (null without a time series or in Burst); t0_ms: the start of the
	// scan (in Single Well and Burst mode, of the well's time series), from which each image's
	// measurement time is counted; dt_ms: the start of the pass after t0_ms; baseZ: each field's Z
	// unless the laser autofocus finds it, before the software autofocus' correction
	private void _scanWells(ScanSetupInfo setup, WellInfo only, int timePointIndex, TimeSeriesPoint point, long t0_ms, long dt_ms,
			double baseZ) throws Exception
	{
		// Invalid channels are dropped. A channel's position in this list, not its own index,
		// selects its focus correction.
		Vector<ChannelSetupInfo> channels = new Vector<ChannelSetupInfo>();
		for (ChannelSetupInfo c : setup.getChannelSetupInfoList())
		{
			if (c.isValid())
			{
				channels.add(c);
			}
		}
		// The X and Y binning of the setup serve every channel and every field of the scan.
		int binX = setup.getBinningX();
		int binY = setup.getBinningY();
		// no list: no well is selected
		if (setup.getSelectedWellInfoList() == null)
		{
			return;
		}
		// Counts every selected well, even wells skipped in Single Well mode, so with N = 2 focus
		// runs in the first, third, fifth well and so on of the full list; the count advances only
		// while software autofocus is on.
		int wells = 0;
		for (WellInfo well : setup.getSelectedWellInfoList())
		{
			if (m_CancelRequested)
			{
				return;
			}
			// software autofocus at each Nth field imaged of each Nth well
			boolean focusWell = setup.shouldUseSoftwareAutoFocus() && wells++ % setup.getAutoFocusOnNthWell() == 0;
			// Wells are compared by identity, so only the setup's own instance matches.
			if (only != null && well != only)
			{
				continue;
			}
			int fields = 0;
			// Cleared per well, so a jump only ends the well in progress.
			m_JumpToNextWell = false;
			ImgAcquisitionEvent wellStart = _event(ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL, SCAN_TYPE_PLATE);
			wellStart.setValue(well);
			wellStart.setCurrentWellInfo(well);
			notifyImageAcquisitionEvent(wellStart);
			// the liquid handling operation of the time point goes into each well before it is imaged
			if (point != null && point.containsLiquidHandlingOperation())
			{
				// A name that matches no operation skips liquid handling for this well.
				LiquidHandlingOperation operation = setup.getLiquidHandlingOperationByName(point.getLiquidHandlingOperationName());
				if (operation != null)
				{
					_runLiquidHandlingOperation(operation, well, point, timePointIndex);
				}
			}

			Vector<CCDPanelInfo> panels = well.getCCDPanelVector();
			// f is the panel's position, counted even for fields that are not selected, so field
			// indexes match the panel list.
			for (int f = 0; panels != null && f < panels.size() && !m_CancelRequested && !m_JumpToNextWell; f++)
			{
				CCDPanelInfo panel = panels.elementAt(f);
				if (!well.isFieldSelected(f))
				{
					continue;
				}
				ImgAcquisitionEvent fieldStart = _event(ImgAcquisitionEvent.EID_START_SCAN_NEW_FIELD, SCAN_TYPE_PLATE);
				fieldStart.setCurrentWellInfo(well);
				fieldStart.setCurrentFieldIndex(f);
				notifyImageAcquisitionEvent(fieldStart);

				// After each move the position is read back, so the model and the images use the
				// reported position.
				m_ICCommands.moveXYTo(panel.getPanelCenterPositionX(), panel.getPanelCenterPositionY(), m_CurrentLens);
				m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
				ImgAcquisitionEvent laf = null;
				if (setup.shouldUseLaserAutoFocus())
				{
					// The surface is measured for each field, with the power of the setup.
					double[] surfaces = _measureSurfaces(setup.getLaserAutoFocus().getPowerLevel_frac());
					// the peak and Z offset of the laser autofocus setup
					LaserAutoFocusSetupUtil lafSetup = LaserAutoFocusSetupUtil.getSharedInstance();
					// With too few surfaces the stage is not moved, laf stays null, and the field
					// uses baseZ.
					if (surfaces.length > lafSetup.getExpectedPeakNum())
					{
						// Unlike performLaserAutoFocus, no channel offset is added here.
						double lafZ = surfaces[lafSetup.getExpectedPeakNum()] + lafSetup.getZOffset_um();
						m_ICCommands.moveZTo(lafZ, m_CurrentLens, true);
						m_ICCommands.getCurrentStagePosition(m_CurrentLens, true);
						// announced with the field's first image, whose name its trace takes
						laf = _event(ImgAcquisitionEvent.EID_FINISH_LASER_AUTO_FOCUS, SCAN_TYPE_PLATE);
						laf.setReason(LAF_REASON_PLATE_SCAN_FIELD);
						laf.setValue(Double.valueOf(lafZ));
						laf.setCurrentWellInfo(well);
						laf.setCurrentFieldIndex(f);
						laf.setTimePointIndex(timePointIndex);
					}
				}
				// After a successful laser autofocus this is the Z reached as read back; otherwise
				// it is the scan's starting Z.
				double surfaceZ = laf != null ? _cameraPosition()[2] : baseZ;
				// Counts only the fields imaged, so with N = 3 the first, fourth and seventh
				// selected fields of a focus well are focused.
				double[] focus = _focusCorrections(setup, channels, well.getWellID() + "/" + f, focusWell
						&& fields++ % setup.getAutoFocusOnNthField() == 0, timePointIndex, surfaceZ, binX, binY);
				for (ChannelSetupInfo channel : channels)
				{
					if (m_CancelRequested || m_JumpToNextWell)
					{
						break;
					}
					// The channel's correction is added to the field's Z.
					double fieldZ = surfaceZ + focus[channels.indexOf(channel)];
					_setupChannel(channel, binX);
					// a Z stack (3D modes): a slice at each step from the start index on, around the
					// field's Z plus the channel's focus offset
					int slices = Math.max(1, channel.getNumZ_steps(true));
					// firstStep applies only to stacks. Example: 5 slices, start index -2 and step
					// 0.5 give offsets -1 to +1, and the third slice, at index 0, is the centre.
					int firstStep = slices > 1 ? channel.getZ_start_index() : 0;
					// a deconvolution channel's slices go to the deconvolution queue, which writes
					// the deconvolved images into the stack
					DeconvolutionJob decon = null;
					// Both deconvolution image types send their slices to the queue instead of
					// being saved by listeners.
					if (channel.getImageType() == ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue()
							|| channel.getImageType() == ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue())
					{
						decon = _deconvolutionJob(channel, well, f, panel, slices, timePointIndex, dt_ms);
					}
					// "Save 3D images in DV format": the slices of a 3D channel are also written
					// into a folder of their own, which the acquisition session makes a DV file of
					File dvFolder = null;
					// A separate folder is made only for stacks that are not deconvolved, when the
					// setup asks for it.
					if (decon == null && slices > 1 && setup.shouldSave3DImageAsDeltaVisionFormat())
					{
						// The folder is in the system temp directory; the prefix names well, field
						// and channel (for example B03_f2_w1_), and a random suffix keeps it
						// unique.
						dvFolder = Files.createTempDirectory(well.getWellID() + "_f" + (f + 1) + "_w" + (channel.getIndex() + 1) + "_").toFile();
					}
					for (int z = 0; z < slices && !m_CancelRequested && !m_JumpToNextWell; z++)
					{
						_acquire(channel, setup.getRoiValue(), binX, binY, panel.getPanelCenterPositionX(), panel.getPanelCenterPositionY(),
								fieldZ + channel.getFocusOffset_um() + (firstStep + z) * channel.getZ_step_um());
						m_ScannerImage.setFieldIndex(f);
						m_ScannerImage.setTimePointIndex(timePointIndex);
						m_ScannerImage.setZSectionIndex(z);
						m_ScannerImage.setIsCenterZ(firstStep + z == 0);
						// Counted from t0_ms, the scan's start or the well's start.
						m_ScannerImage.setMeasurementTime_ms(System.currentTimeMillis() - t0_ms);
						// "Apply Flat-field Correction": the channel carries the filter of its calibration
						if (channel.getPossibleFlatFieldCorrectionFilter() != null)
						{
							// Flat field runs before the chromatic correction, and both run before
							// the slice is saved or announced, so every consumer sees the
							// corrected pixels.
							_flatFieldCorrect(channel.getPossibleFlatFieldCorrectionFilter());
						}
						if (setup.shouldApplyChromaticRegistration())
						{
							_chromaticCorrect(channel, binX, binY);
						}
						if (decon != null)
						{
							_addDeconvolutionSlice(decon, z);
						}
						if (dvFolder != null)
						{
							_saveSlice(new File(dvFolder, String.format("z%03d.tif", z)));
						}

						// Clock time in seconds and the exposure, for the image's metadata.
						PanelScanResponseMetaInfo meta = new PanelScanResponseMetaInfo(System.currentTimeMillis() / 1000.0,
								channel.getExposure_sec());
						// the cell counting manager counts the image before its entry in the stack takes the count
						ImgAcquisitionEvent count = _event(ImgAcquisitionEvent.EID_CELL_COUNTING_REQUEST, SCAN_TYPE_PLATE);
						count.setCurrentWellInfo(well);
						notifyImageAcquisitionEvent(count);
						ImgAcquisitionEvent image = _event(ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED, SCAN_TYPE_PLATE);
						// Deconvolution images are not saved by listeners, because the queue
						// writes them.
						image.setShouldImageFileBeSaved(decon == null);
						image.setCurrentWellInfo(well);
						image.setCurrentFieldIndex(f);
						image.setCurrentChannelSetupInfo(channel);
						image.setPanelScanMetaInfo(meta);
						image.setTimePointIndex(timePointIndex);
						notifyImageAcquisitionEvent(image);
						// The laser autofocus event follows the field's first image and is then
						// cleared, so it is sent once per field.
						if (laf != null)
						{
							notifyImageAcquisitionEvent(laf);
							laf = null;
						}
						// Handed to the queue after the last slice, so a stack cut short by cancel
						// or jump is not started.
						if (decon != null && z == slices - 1)
						{
							getDeconvolutionManager().startDeconvolutionInQueue(decon);
						}
						if (dvFolder != null && z == slices - 1)
						{
							ImgAcquisitionEvent dv = _event(ImgAcquisitionEvent.EID_FINISH_3D_SCAN_FOR_SAVING_DV_IMAGE, SCAN_TYPE_PLATE);
							// The value is the path of slice 0 in a three-level array, the same
							// form the deconvolution job's file names use.
							dv.setValue(new String[][][] {{{new File(dvFolder, String.format("z%03d.tif", 0)).getPath()}}});
							dv.setCurrentWellInfo(well);
							dv.setCurrentFieldIndex(f);
							dv.setCurrentChannelSetupInfo(channel);
							dv.setTimePointIndex(timePointIndex);
							notifyImageAcquisitionEvent(dv);
						}
					}
				}
				// Sent even after a cancel or a jump, so every field start has an end.
				ImgAcquisitionEvent fieldEnd = _event(ImgAcquisitionEvent.EID_FINISH_SCAN_NEW_FIELD, SCAN_TYPE_PLATE);
				fieldEnd.setCurrentWellInfo(well);
				fieldEnd.setCurrentFieldIndex(f);
				notifyImageAcquisitionEvent(fieldEnd);
			}
			ImgAcquisitionEvent wellEnd = _event(ImgAcquisitionEvent.EID_FINISH_SCAN_NEW_WELL, SCAN_TYPE_PLATE);
			wellEnd.setValue(well);
			wellEnd.setCurrentWellInfo(well);
			notifyImageAcquisitionEvent(wellEnd);
		}
	}

	/**
	 * The software autofocus of a plate scan field (key: well and field): the corrections of each
	 * channel's field Z. Where bFocus, and at a time point other than the first only where the
	 * protocol refocuses at each, the protocol's search finds them (with the first channel for all
	 * where it focuses on the first channel only); else the field keeps those found last, or at a
	 * time point that does not refocus, its own from the first time point.
	 */
	private double[] _focusCorrections(ScanSetupInfo setup, Vector<ChannelSetupInfo> channels, String field, boolean bFocus,
			int timePointIndex, double fieldZ, int binX, int binY) throws Exception
	{
		// Refocus happens at the first time point, or at every time point when the protocol asks
		// for it.
		boolean refocus = timePointIndex == 0 || setup.shouldRefocusAtEachTimePoint();
		// Later time points without refocus reuse this field's own corrections from time point 0.
		if (!refocus && m_FieldFocusCorrections.containsKey(field))
		{
			return m_FieldFocusCorrections.get(field);
		}
		// Starts from a copy of the corrections found last, so fields not focused inherit them;
		// with none yet, all corrections are 0.
		double[] corrections = m_FocusCorrections != null ? m_FocusCorrections.clone() : new double[channels.size()];
		for (int c = 0; bFocus && refocus && c < channels.size(); c++)
		{
			boolean search = c == 0 || !setup.shouldSoftwareAutoFocusFirstWavelengthOnly();
			// Searches around field Z plus the previous correction and keeps the difference. Field
			// Z 1500, correction 2, found 1503 gives 3; channels not searched copy the first
			// channel's correction.
			corrections[c] = search ? _softwareAutoFocus(setup, channels.elementAt(c), fieldZ + corrections[c], binX, binY) - fieldZ
					: corrections[0];
		}
		// Kept for the next fields, even when no search ran.
		m_FocusCorrections = corrections;
		if (timePointIndex == 0)
		{
			// Only corrections from time point 0 are kept per field, as the later time points
			// without refocus need.
			m_FieldFocusCorrections.put(field, corrections);
		}
		return corrections;
	}

	/**
	 * The deconvolution job of a field's channel: its slices are written into a folder of the
	 * deconvolution processing queue's, named after the well, field, channel and time point.
	 */
	private DeconvolutionJob _deconvolutionJob(ChannelSetupInfo channel, WellInfo well, int fieldIndex, CCDPanelInfo panel, int slices,
			int timePointIndex, long dt_ms) throws IOException
	{
		DeconvolutionJob job = new DeconvolutionJob();
		// The name uses 1-based numbers: well B03, field index 1, channel index 0, time point 0
		// give B03_f2_w1_t1.
		String name = well.getWellID() + "_f" + (fieldIndex + 1) + "_w" + (channel.getIndex() + 1) + "_t" + (timePointIndex + 1);
		// Made in the queue's folder, with a random suffix after the name.
		File folder = Files.createTempDirectory(getDeconvolutionManager().getDeconvolutionProcessingQueueFolder().toPath(), name + "_").toFile();
		job.setTempName(name);
		job.setSourceDataTempFolder(folder.getPath());
		job.setSourceDVImageFilePath(new File(folder, name + ".dv").getPath());
		// Only the path of slice 0 is given; the other slices follow the same z%03d naming.
		job.setFilenames(new String[][][] {{{new File(folder, String.format("z%03d.tif", 0)).getPath()}}});
		job.setImageType(channel.getImageType());
		job.setNumZSteps(slices);
		// The arrays are sized for every slice and filled by _addDeconvolutionSlice, one slice at
		// a time.
		job.setImageZList_cc(new float[slices]);
		job.setAcquisitionTimeList(new float[slices]);
		job.setTimestampList(new double[slices]);
		job.setCurrentChannelSetupInfo(channel);
		job.setCurrentWavelength_nm(channel.getEmFilterWavelength_nm());
		job.setExFilterName(channel.getExFilterName());
		job.setEmFilterName(channel.getEmFilterName());
		job.setWellId(well.getWellID());
		job.setWellRow(well.getWellRow());
		job.setWellCol(well.getWellCol());
		job.setWellRowLabel(well.getWellRowLabel());
		job.setWellColLabel(well.getWellColLabel());
		job.setNumberOfFieldsInWell(well.getCCDPanelVector().size());
		job.setChannelIndex(channel.getIndex());
		job.setFieldIndex(fieldIndex);
		job.setTimePointIndex(timePointIndex);
		job.setPlateScanDT(dt_ms);
		job.setPlatePositionX_cc(panel.getPanelCenterPositionX());
		job.setPlatePositionY_cc(panel.getPanelCenterPositionY());
		if (m_CurrentLens != null)
		{
			job.setLensID(m_CurrentLens.getId());
			job.setObjectiveMagnification(m_CurrentLens.getMagnification());
			job.setNumericalAperture(m_CurrentLens.getNA());
			job.setZShift(m_CurrentLens.getZShift());
		}
		LensIdMap map = m_CurrentLens != null ? m_LensIdMapList.get(Integer.valueOf(m_CurrentLens.getId())) : null;
		// The lens map's OTF file, or the default file when there is no lens, no map or no name.
		job.setOtfFileName(map != null && map.getOtfFileName() != null ? map.getOtfFileName() : DEFAULT_OTF_FILE_NAME);
		return job;
	}

	/**
	 * Writes the scanner image as the job's slice z and keeps its Z, acquisition time and clock
	 * time for the deconvolved image; the first slice gives the job its image size and measurement
	 * time.
	 */
	private void _addDeconvolutionSlice(DeconvolutionJob job, int z) throws Exception
	{
		ScannerImage image = m_ScannerImage;
		// The first slice gives the job its size and its measurement time.
		if (z == 0)
		{
			job.setImageWidth(image.getImageWidth());
			job.setImageHeight(image.getImageHeight());
			job.setPixelSizeX_um(image.getPixelDimension_um(0));
			job.setPixelSizeY_um(image.getPixelDimension_um(1));
			job.setMeasurementTime_ms(image.getMeasurementTime_ms());
		}
		// Per-slice values are written at index z; z must be below the slice count given to
		// _deconvolutionJob.
		job.getImageZList_cc()[z] = image.getStagePositionZ_cc();
		job.getAcquisitionTimeList()[z] = image.getExposureTime_sec();
		job.getTimestampList()[z] = System.currentTimeMillis() / 1000.0;
		// Files are named z000.tif, z001.tif and so on, the names the job's file list starts with.
		_saveSlice(new File(job.getSourceDataTempFolder(), String.format("z%03d.tif", z)));
	}

	/** Writes the scanner image as a monochrome TIFF file of its own. */
	private void _saveSlice(File file) throws Exception
	{
		ScannerImage image = m_ScannerImage;
		TiffImage tiff = new TiffImage();
		tiff.copy(image);
		TiffFileAttributesModel attributes = new TiffFileAttributesModel();
		attributes.setTransformPixelType(4);
		attributes.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
		tiff.save5DImage(image, null, file.getPath(), attributes);
		// Closed after saving, so each slice's file is complete before the next slice is acquired.
		tiff.close();
	}

	/**
	 * Runs the preview scan of the scan setup in its own thread: the preview channel over a grid
	 * of panels covering the preview scan area. The tool fills in the preview channel and area.
	 */
	public void psPreviewScanInThread()
	{
		// Rebuilt and filled in by the tool before capture, so the thread sees the current preview
		// settings.
		updateScanSetupInfo();
		final ScanSetupInfo setup = getScanSetupInfo();
		_startScan(SCAN_TYPE_PREVIEW, "PreviewScanThread", new Runnable()
		{
			public void run()
			{
				_previewScan(setup);
			}
		});
	}

	private void _previewScan(ScanSetupInfo setup)
	{
		notifyImageAcquisitionEvent(_event(ImgAcquisitionEvent.EID_PREVIEW_SCAN_STARTED, SCAN_TYPE_PREVIEW));
		try
		{
			ScanArea area = setup.getPreviewScanArea();
			if (area == null)
			{
				throw new ScanAreaHasNotBeenDefined("No preview scan area has been defined.");
			}
			ChannelSetupInfo channel = new ChannelSetupInfo(setup.getPreviewEmissionFilterName(), setup.getPreviewExcitationFilterName(),
					setup.getPreviewScanExposureTime());
			channel.setLaserPower_frac(setup.getPreviewScanLaserPower_frac());
			int binX = Math.max(1, setup.getPreviewScanBinningX());
			int binY = Math.max(1, setup.getPreviewScanBinningY());
			ICCamera camera = m_Scanner.getCamera();
			double magnification = m_CurrentLens != null && m_CurrentLens.getMagnification() > 0 ? m_CurrentLens.getMagnification() : 1;
			// Full-frame panel size in the sample plane: 2048 pixels of 6.5 um through 20x give
			// 665.6 um.
			double panelWidth = camera.getMaxCCDCols() * camera.getCCDPixelSizeX_um() / magnification;
			double panelHeight = camera.getMaxCCDRows() * camera.getCCDPixelSizeY_um() / magnification;
			// Rounded up to cover the area: a width of 2000 um with 665.6 um panels gives 4
			// columns.
			int columns = Math.max(1, (int) Math.ceil(area.getScannedWidth() / panelWidth));
			int rows = Math.max(1, (int) Math.ceil(area.getScannedHeight() / panelHeight));
			CCDPanelInfo[] panels = ICSCommonUtil.getPreviewPanelInfoList(area, rows, columns, panelHeight, panelWidth, false);
			// All panels are imaged at the Z from the model; no focus search is made.
			double z = _cameraPosition()[2];
			for (int i = 0; i < panels.length && !m_CancelRequested; i++)
			{
				_setupChannel(channel, binX);
				_acquire(channel, null, binX, binY, panels[i].getPanelCenterPositionX(), panels[i].getPanelCenterPositionY(), z);
				// The field index is the panel number, so listeners can place each image in the
				// grid.
				m_ScannerImage.setFieldIndex(i);
				ImgAcquisitionEvent image = _event(ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED, SCAN_TYPE_PREVIEW);
				image.setCurrentChannelSetupInfo(channel);
				image.setCurrentFieldIndex(i);
				notifyImageAcquisitionEvent(image);
			}
			notifyImageAcquisitionEvent(_event(m_CancelRequested ? ImgAcquisitionEvent.EID_PREVIEW_SCAN_CANCELLED
					: ImgAcquisitionEvent.EID_PREVIEW_SCAN_FINISHED, SCAN_TYPE_PREVIEW));
		}
		catch (Exception e)
		{
			Debug.warn(this, "Preview scan failed", e);
			_notifyFailed(ImgAcquisitionEvent.EID_PREVIEW_SCAN_FAILED, SCAN_TYPE_PREVIEW, e);
			recoverFromException(e);
		}
		finally
		{
			// Cleared whatever happened, as in the plate scan, so polling resumes.
			m_ScanInProcess = false;
			m_CancelRequested = false;
		}
	}
}// end ScanManager class
