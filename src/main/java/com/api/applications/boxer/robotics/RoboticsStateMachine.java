/*
 * Runs the imager side of a remote-control session with a plate-handling robot as one shared state
 * machine. Its integer state cycles through waiting for a plate, load delay, waiting for
 * StartScan, lamp warm-up and scanning, then returns to waiting for a plate. Robot messages arrive
 * through messageReceivedFromRobot, which answers queries at once and triggers transitions. Slow
 * steps such as unloading, the load delay and scan setup run on their own threads or a
 * SwingWorker. Each transition updates the status table through EventNotifier and, unless
 * unsolicited messages are suppressed, sends an ImagerState to the robot. The robot state lock
 * guards message handling and outgoing messages, and the scan access lock guards scanner commands.
 */
package com.api.applications.boxer.robotics;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NetworkDriveMapItem;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CountDownTimerEvent;
import com.api.applications.boxer.events.CountDownTimerListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.NetworkDriveManager;
import com.api.applications.boxer.managers.SavingToNetworkDriveManager;
import com.api.applications.boxer.robotics.messages.Abort;
import com.api.applications.boxer.robotics.messages.Cancel;
import com.api.applications.boxer.robotics.messages.ClientMessage;
import com.api.applications.boxer.robotics.messages.Configure;
import com.api.applications.boxer.robotics.messages.ConfiguredState;
import com.api.applications.boxer.robotics.messages.GetAppName;
import com.api.applications.boxer.robotics.messages.GetImagerState;
import com.api.applications.boxer.robotics.messages.GetImagerStatus;
import com.api.applications.boxer.robotics.messages.GetLampStatus;
import com.api.applications.boxer.robotics.messages.GetLastImageStack;
import com.api.applications.boxer.robotics.messages.GetPlateHeaterStatus;
import com.api.applications.boxer.robotics.messages.GetPlateSensorStatus;
import com.api.applications.boxer.robotics.messages.GetPlateStatus;
import com.api.applications.boxer.robotics.messages.GetProtocolList;
import com.api.applications.boxer.robotics.messages.GetSerialNumber;
import com.api.applications.boxer.robotics.messages.GetVersionNumber;
import com.api.applications.boxer.robotics.messages.ImageStack;
import com.api.applications.boxer.robotics.messages.ImagerMessage;
import com.api.applications.boxer.robotics.messages.ImagerState;
import com.api.applications.boxer.robotics.messages.ImagerStatus;
import com.api.applications.boxer.robotics.messages.Lamp;
import com.api.applications.boxer.robotics.messages.LastImageStack;
import com.api.applications.boxer.robotics.messages.Loaded;
import com.api.applications.boxer.robotics.messages.Plate;
import com.api.applications.boxer.robotics.messages.PlateHeater;
import com.api.applications.boxer.robotics.messages.PlateInserted;
import com.api.applications.boxer.robotics.messages.PlateNotDetected;
import com.api.applications.boxer.robotics.messages.PlateSensors;
import com.api.applications.boxer.robotics.messages.Protocol;
import com.api.applications.boxer.robotics.messages.ProtocolCreationExt;
import com.api.applications.boxer.robotics.messages.ProtocolList;
import com.api.applications.boxer.robotics.messages.ProtocolStatusResponse;
import com.api.applications.boxer.robotics.messages.Ready;
import com.api.applications.boxer.robotics.messages.RoboticsMessage;
import com.api.applications.boxer.robotics.messages.ScanComplete;
import com.api.applications.boxer.robotics.messages.SerialNumber;
import com.api.applications.boxer.robotics.messages.StartScan;
import com.api.applications.boxer.robotics.messages.VersionNumber;
import com.api.applications.boxer.robotics.messages.jaxb.Errors;
import com.api.applications.boxer.robotics.messages.jaxb.ProtocolStatus;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.ui.dialogs.CountDownTimerDialog;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * One instance holds the state shared by the socket message thread, the worker threads started
 * here, the SwingWorker and the Swing event thread.
 */
public class RoboticsStateMachine {
	
	/**
	 * Lazily creates the singleton on first call; every later call returns that same instance.
	 */
	public static RoboticsStateMachine getSharedInstance() {
		if (s_RoboticsStateMachine == null) {
			s_RoboticsStateMachine = new RoboticsStateMachine();
		}
		return s_RoboticsStateMachine; 		
	}
	
	private RoboticsStateMachine() {}
	
	private ScanManager getScanManager() {
		return ScanManager.getSharedInstance();
	}

	/**
	 * Starts idle, which getStateDescriptionFromState labels as state 0 with remote control
	 * disabled.
	 */
	private int m_CurrentState = RoboticsMessage.IMAGER_STATE_IDLE;
	private boolean m_ProtocolValid = false;
	/**
	 * Read once at construction, so changing this config value later has no effect on a running
	 * instance.
	 */
	private boolean m_AutoGenMessageIDs = BoxerConfigEngine.getSharedInstance().getAppConfig().getAutoGenRCMessageIDs();
	/**
	 * Separate counters for query replies and unsolicited state changes; both are
	 * post-incremented, so the first IDs are RC_Q_0 and RC_S_0.
	 */
	private int m_MessageID_query = 0;
	private int m_MessageID_state_change = 0;
	
	private static RoboticsStateMachine s_RoboticsStateMachine = null;
	/**
	 * Kept so a Cancel during lamp warm-up can detach the dialog's listener and stop startScanning
	 * from firing when the countdown ends.
	 */
	private CountDownTimerDialog m_CountDownTimerDialog = null;
	
	private RoboticsControlDialog getControlDialog() {
		return RoboticsControlDialog.getRoboticsControlDialog();
	}
	
	public int getCurrentState() {
		return m_CurrentState;
	}
	
	public void setCurrentState(int state) {
		m_CurrentState = state;
	}
	
	/**
	 * Returns an ImagerStatus with no state set when validation reports false; otherwise it
	 * carries the current state.
	 */
	private ImagerStatus _getCurrentImagerStatus() {
		int currentState = getCurrentState();
		
		ImagerStatus imagerStatus = new ImagerStatus();
		if (!_validateConnection(currentState)) {
			return imagerStatus;
		}
		
		imagerStatus.setImagerState(currentState);
		return imagerStatus;
	}

	/**
	 * Pings the scanner under the scan access lock unless a scan is running or the
	 * disconnect_on_error delta is disabled. The flag is true on every normal return, so a ping
	 * failure reaches the caller as an exception rather than as false.
	 */
	private boolean _validateConnection(int currentState) {
		boolean ret = true;
		if (currentState != RoboticsMessage.IMAGER_STATE_SCANNING && 
				!BoxerConfigEngine.getSharedInstance().getAppConfig().isRoboticsDeltaDisabled("disconnect_on_error")) {
			try {
				ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + ".validateConnection");
				ScanManager.getSharedInstance().ping();			
			}
			finally {
				ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + ".validateConnection");
			}
		}
		return ret;
	}
	
	/**
	 * Unloads the plate and announces the wait for the next one; robot handlers normally reach
	 * this through waitingForNextPlateInThread.
	 */
	public void waitingForNextPlate() {
		try {
			ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + ".waitingForNextPlate");
			// For a water-immersion lens the configured fluid volume is removed before the eject,
			// and both commands run under one hold of the scan access lock so no other scanner
			// command can interleave.
			if (getScanManager().getCurrentLens().getImmersionType().equals("water")) {
				Debug.info("Automatically removing " + getScanManager().getImmersionFluidVol_ul() + " ul immersion fluid before loading a plate in RC mode...");
				getScanManager().getICCommands().liquidHandlingRemoveImmersion(1, getScanManager().getImmersionFluidVol_ul(), getScanManager().isHighPerformanceThreading());
			}
			getScanManager().getICCommands().ejectPlate();
		}
		catch (Exception e) {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("WARN ", "IC command UNLOAD failed."), null);
			Debug.warn(this, "IC command UNLOAD failed.", e);
		}
		finally {
			ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + ".waitingForNextPlate");
		}
		
		// The robot receives the ImagerState for this state first, and the unsolicited Ready
		// follows it.
		setCurrentState(RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE);
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
		_sendCurrentStateMessageToRobot();
		
		ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".waitingForNextPlate");
		try {
			if (!BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
				sendResponseToRobot(new Ready());
			}
		}
		finally {
			ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".waitingForNextPlate");
		}
	}
	
	/**
	 * Returns at once; the scanner commands and robot messages run on a new thread named
	 * waitingForNextPlate.
	 */
	public void waitingForNextPlateInThread() {
		new waitingForNextPlateThread().start();
	}
	
	/**
	 * Runs after a plate is inserted: it announces the load delay, waits, loads the plate and ends
	 * in either waiting for StartScan or waiting for the next plate.
	 */
	public void loadDelay() {
		// Update the state stuff
		m_CurrentState = RoboticsMessage.IMAGER_STATE_LOAD_DELAY;
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
		_sendCurrentStateMessageToRobot();
		
		// Wait
		try {
			// With a configured delay of 3000 ms the thread sleeps 3 s before the load command; an
			// interrupted sleep is only printed and loading goes ahead.
			int msec = BoxerConfigEngine.getSharedInstance().getAppConfig().getLoadDelay_msec();
			Debug.rc("Waiting for RC load delay: " + msec + " ms...");
			Thread.sleep(msec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Becomes true only after the load and, for water lenses, the immersion apply have both
		// succeeded; a failure in either leaves it false.
		boolean pickedUpSuccessfully = false;
		try {
			try {
				ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + ".loadDelay");
				getScanManager().getICCommands().loadPlate();
				if (getScanManager().getCurrentLens().getImmersionType().equals("water")) {
					int vol_ul = getScanManager().getImmersionFluidVol_ul();
					Debug.info(String.format("Automatically applying %d ul immersion fluid after loading a plate in RC mode...", vol_ul));
					getScanManager().getICCommands().liquidHandlingApplyImmersion(1, vol_ul, getScanManager().isHighPerformanceThreading());
				}
				pickedUpSuccessfully = true;
			} catch (Exception e) {
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("ERROR", "Failed to load plate. See log for details"), null );
				Debug.warn(this, "IC command LOAD failed.", e);
			}
		}
		finally {
			ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + ".loadDelay");
		}
		// On success the robot gets Loaded, and only then does the state move to waiting for
		// StartScan, so a StartScan is still refused until Loaded has gone out.
		if (pickedUpSuccessfully) {
			ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".loadDelay");
			try {
				sendResponseToRobot(new Loaded());
			}
			finally {
				ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".loadDelay");
			}
			
			// Update the other state stuff
			m_CurrentState = RoboticsMessage.IMAGER_STATE_WAITING_FOR_START_SCAN;
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
			_sendCurrentStateMessageToRobot();
		} else {
			// PlateNotDetected is sent only when unsolicited messages are suppressed, the reverse
			// of the Ready and ScanComplete checks, and the state falls back to waiting for the
			// next plate.
			if (BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
				ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".loadDelay");
				try {
					sendResponseToRobot(new PlateNotDetected());
				}
				finally {
					ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".loadDelay");
				}
			}
			m_CurrentState = RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE;
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
			_sendCurrentStateMessageToRobot();
		}
	}
	
	/**
	 * Returns at once; loadDelay runs on a new thread named loadDelayThread, which lets the
	 * PlateInserted handler release the robot state lock quickly.
	 */
	public void loadDelayInThread() {
		new loadDelayThread().start();
	}
	
	/**
	 * Runs startScan, and through it _processScan, on a new thread named startScanThread.
	 */
	public void startScanInThread() {
		new startScanThread().start();
	}

	/**
	 * Prepares the acquisition session for a robot-requested scan on a SwingWorker thread; it does
	 * not itself call _processScan.
	 */
	public void startScanning() {
		SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				try {
					final BoxerAppWindow appWindow = BoxerAppWindow.getSharedInstance();
					
					// Start scan
					final RoboticsControlDialog controlDialog = getControlDialog();
					Debug.rc(this, "Starting scan by request from RC client...");
					// Renames the worker thread so log lines from this setup can be told apart.
					Thread.currentThread().setName("RoboticsScanStartBThread");
					
					// The session is configured against the acquisition UI, so that mode is shown
					// first when another one is active.
					if (appWindow.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ACQUISITION) {
						appWindow.displayAcquisitionModeUI();
					}
					
					// Configure the acquisition session
					final AcquisitionSessionManager sessManager = AcquisitionSessionManager.getSharedInstance();
					sessManager.setTimePoints(null); // Reset the time points
					sessManager.setAnnotation(controlDialog.getAnnotation());
					final ImageStack imageStack = controlDialog.getImageStack();
					sessManager.setRunScanSource(new _RoboticsTiffNamingOptions(controlDialog.getAnnotation(), controlDialog.isPrependAnnotation()));
					// If the image stack folder cannot be initialised, the robot is told the drive
					// is unavailable but setup still continues with the steps below.
					if (!sessManager.initializeImageStack(imageStack.getBaseFolderPathWithReviewScan(), imageStack.getReviewScanFolder(), imageStack.getFolderNaming(),
									"ROBOTICS", controlDialog.getAnnotation(), controlDialog.isAutoDisplayMode())) {
						Debug.warn(this, imageStack.getBaseFolderPathWithReviewScan() + " is not available on the network.\nPlease check the network connection.");
						try {
							sendImagerMessage("Remote network drive is not available on network");
						} catch (Exception e) {
							Debug.warn(this, "Failed to send response to robot: " + e.getMessage());
						}
					}
					
					// Refresh the UI.
					controlDialog.refreshUI(imageStack);	
					
					// Update the query UI
					controlDialog.setCurrentImageStackDestinationFolder(AcquisitionSessionManager.getSharedInstance().getImageStackDestinationFolder());
					
					
					final NetworkDriveManager networkDriveMapManager = NetworkDriveManager.getSharedInstance();
					SavingToNetworkDriveTask currentSavingToNetworkDriveTask = null;
					String remoteNetworkDrivePath = null;
					boolean shouldSaveToNetworkDrive = false;
					
					// Refreshes the drive map so the network-drive check below sees the current
					// mappings.
					networkDriveMapManager.retrieveNetworkDriveMap(); // Update the Map.
					
					//Check if caching is required or not
					
					if (BoxerConfigEngine.getSharedInstance().getAppConfig().shouldCacheFilesLocally() && networkDriveMapManager.isNetworkDrive(imageStack.getBaseFolderPathWithReviewScan()) ) {
						NetworkDriveMapItem item = networkDriveMapManager.findNetworkDriveMapItemByPath( imageStack.getBaseFolderPathWithReviewScan());
						if (item == null || !item.isConnected()) {
							Debug.warn(this, imageStack.getBaseFolderPathWithReviewScan() + " is not available on the network.\nPlease check the network connection.");
							try {
								sendImagerMessage("Remote network drive is not available on network");
							}
							catch (Exception e) {
								Debug.warn(this, "Failed to send response to robot: " + e.getMessage());
							}
						}
						else {
							shouldSaveToNetworkDrive = true;
							remoteNetworkDrivePath = imageStack.getBaseFolderPathWithReviewScan();
							// Redirects the scanner output to the temp folder; the image stack,
							// XDCE file and this folder are captured next so the copy task knows
							// what to move and where.
							sessManager.setImageStackDestinationFolder(sessManager.getImageStackTempFolder()); // Configure the scanner to write to the temp directory
						}
					} 
					
					
					// When caching locally, the scan writes to the temp folder and a task copies the image stack to the network drive.
					// The task is registered with the deconvolution experiment, which exists only once the acquisition session has started.
					final SavingToNetworkDriveManager saveNetManager = SavingToNetworkDriveManager.getSharedInstance(appWindow);
					// Clears settings left from any earlier scan before this scan's values are
					// applied.
					saveNetManager.reset();
					com.api.applications.boxer.data.imagestack.ImageStack currentImageStack = null;
					File currentImageStackDestinationFolder = null;
					File currentXDCEFile = null;
					if (shouldSaveToNetworkDrive) {
						currentImageStack = sessManager.getImageStack();
						currentXDCEFile = sessManager.getXdceFile();
						currentImageStackDestinationFolder = sessManager.getImageStackDestinationFolder();
						
						saveNetManager.setShouldSavingToNetworkDrive(shouldSaveToNetworkDrive);
						saveNetManager.setImageStack(currentImageStack);
						saveNetManager.setLocalImageStackDestinationFolder(currentImageStackDestinationFolder);
						saveNetManager.setXdceFile(currentXDCEFile);
						saveNetManager.setRemoteNetworkDrivePath(remoteNetworkDrivePath);
						currentSavingToNetworkDriveTask = saveNetManager.createTask();
					}
					
					// The session is started with the original base folder even when caching,
					// while the destination folder set above still points to the temp folder.
					AcquisitionSessionManager.getSharedInstance().startAcquisitionSession(imageStack.getBaseFolderPathWithReviewScan(), imageStack.getFolderNaming(), "ROBOTICS");

					// The copy task is attached only if the deconvolution manager has a current
					// experiment after the session starts; otherwise it is created but never
					// registered.
					if (shouldSaveToNetworkDrive && currentSavingToNetworkDriveTask != null) { 
						Experiment expt = appWindow.getScanManager().getDeconvolutionManager().getCurrentExperiment();
						if (expt != null) {
							expt.setPossibleSavingToNetworkDriveTask(currentSavingToNetworkDriveTask); // Register the task with the current experiment
						}
					}
				} catch (Throwable t) {
					Debug.warn("Unexpected Exception while starting scan", t);
				}
				return null;
			}
			
		};
		swingWorker.execute();
	}
    
	/**
	 * Marks the state as scanning and starts the scanner's threaded plate scan.
	 */
	public void startScan() {
		_processScan();
	}
	
	/**
	 * Sends ScanComplete unless unsolicited messages are suppressed, then starts unloading and
	 * waiting for the next plate on a new thread.
	 */
	public void finishPlateScan() {
		ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".finishPlateScan");
		try {
			if (!BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
				sendResponseToRobot(new ScanComplete());
			}
		}
		finally {
			ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".finishPlateScan");
		}
		waitingForNextPlateInThread();
	}

	/**
	 * Makes sure the lamp is on and ready before a scan, then either starts scanning or shows a
	 * warm-up countdown that starts it later.
	 */
	private void _checkLampStatus(boolean brightfieldOnly) {
		int secondsUntilReady = 0;
		ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + "._checkLampStatus");
		try {
			// The lamp is switched on only when it is off and the protocol needs more than
			// brightfield; a brightfield-only protocol skips both lamp steps.
			if (!getScanManager().isLampOn() && !brightfieldOnly) {
				getScanManager().getICCommands().setLampStatus(true);
				getScanManager().getICCommands().getLampStatus(true);
			}
		} catch (Exception e) {
			Debug.warn(this, "Failed to turn on the lamp", e);
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("WARN ", "Failed to turn on the lamp. See log for details"), null);
			// When the scanner reports an error message, the first whole-number token in it is
			// taken as the standby time before a retry.
			if (e instanceof ErrorMessageException) {
				Debug.rc(this, "Trying to turn on the lamp again...");
				String msg = ((ErrorMessageException)e).getICSResponseErrorMessage();
				StringTokenizer st = new StringTokenizer(msg, " ");
				int numSecondsStandby = 0;
				boolean foundMsg = false;
				// Use the first numeric token of the error message as the standby time
				while (st.hasMoreTokens()) {
					try {
						// Tokens that are not integers throw NumberFormatException and are
						// skipped; for example, tokens "wait", "30", "s" give 30.
						numSecondsStandby = Integer.parseInt(st.nextToken());
						foundMsg = true;
						break;
					}
					catch (Exception e1) {
						// Do nothing.
					}
				}
				// If no numeric token is found there is no retry, and the method goes straight on
				// to the ready-time check.
				if (foundMsg) {
					// Update the state stuff
					m_CurrentState = RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP;
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
					_sendCurrentStateMessageToRobot();
					
					// Wait for the lamp standby period plus a 2 second margin
					numSecondsStandby += 2;
					CountDownTimerDialog countDownTimerDialog = new CountDownTimerDialog(getControlDialog());
					countDownTimerDialog.setDialogTitle("Please Wait ");
					countDownTimerDialog.setDescription("The lamp will be switched on in: ");
					countDownTimerDialog.setTime(numSecondsStandby);
					countDownTimerDialog.setCountDownTimerListener(null); // No listener; this thread sleeps for the same duration instead.
					countDownTimerDialog.startTimer();
					try {
						// This thread still holds the scan access lock, and when reached from a
						// StartScan message also the robot state lock, so other robot messages
						// wait out the whole standby period.
						Thread.sleep(numSecondsStandby * 1000);
						getScanManager().getICCommands().setLampStatus(true);
						getScanManager().getICCommands().getLampStatus(true);
					}
					catch (Exception e1) {
						Debug.warn(this, "Failed to turn on the lamp", e);
						getScanManager().recoverFromException(e1);
					}
				}
			}
		} finally { 
			ConcurrencyManager.s_ScanAccessLock.unlock();
		}
		try {
			ConcurrencyManager.s_ScanAccessLock.lock();
			// The ready time is queried only when the protocol is not brightfield-only and the
			// scanner exposes a lamp; otherwise secondsUntilReady stays 0 and scanning starts at
			// once.
			if (!brightfieldOnly && ICScanner.getSharedInstance().getLamp() != null) {
				getScanManager().getICCommands().getScanGetReadyTime(getScanManager().isHighPerformanceThreading());
				secondsUntilReady = ICScanner.getSharedInstance().getLamp().getSecondsUntilReady();
			}
		} catch (Exception e) {
			Debug.warn(this, "Failed to find the scanner get ready time", e);
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("WARN ", "Failed to find the scanner get ready time. See log for details"), null);
		} finally { 
			ConcurrencyManager.s_ScanAccessLock.unlock();
		}
		// A positive ready time moves the state to lamp warm-up, announcing it only if the retry
		// path has not already done so, and starts a countdown whose listener calls startScanning.
		// For example, 45 seconds shows a 45 s countdown.
		if (secondsUntilReady > 0) {
			if (m_CurrentState != RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP) {
				m_CurrentState = RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP;
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
				_sendCurrentStateMessageToRobot();
			}
			LampWarmUpCountDownTimerListener lampListener = new LampWarmUpCountDownTimerListener();
			m_CountDownTimerDialog = new CountDownTimerDialog(getControlDialog());
			m_CountDownTimerDialog.setDialogTitle(BaseApplication.getInstance().getApplicationName() + " Warming Up");
			m_CountDownTimerDialog.setDescription(BaseApplication.getInstance().getApplicationName() + " will be ready in: ");
			m_CountDownTimerDialog.setTime(secondsUntilReady);
			m_CountDownTimerDialog.setCountDownTimerListener(lampListener);
			m_CountDownTimerDialog.startTimer();
		} else {
			startScanning();
		}
	}
	
	/**
	 * Turns the end of the warm-up countdown into the start of the scan; ticks are ignored.
	 */
	private class LampWarmUpCountDownTimerListener implements CountDownTimerListener {
		
		public LampWarmUpCountDownTimerListener() {
			
		}

		@Override
		public void countDownTimerTick(CountDownTimerEvent event) {
			
		}

		/**
		 * Fires only while the listener is still attached, and the Cancel handler sets it to null
		 * during warm-up.
		 */
		@Override
		public void countDownTimerFinished(CountDownTimerEvent event) {
			startScanning();
		}
		
	}
	
	/**
	 * Reports the scanning state before the scan starts, so the robot sees the change before any
	 * scanner activity.
	 */
	private void _processScan() {
		//Update the status and message screen
		m_CurrentState = RoboticsMessage.IMAGER_STATE_SCANNING;
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
		_sendCurrentStateMessageToRobot();

		// Point the data review model at the current image stack.
		DataReviewOverviewRenderer dataRender = (DataReviewOverviewRenderer)ComponentRepository.getSharedInstance().get("DataReview");
		if( dataRender != null ) {
			dataRender.getDataReviewModel().setDRImageStack( ImageStackConfig.getCurrentImageStack());
		}
		
		// The mode and the in-process flag are set before the threaded plate scan is launched, so
		// the scan thread sees both.
		getScanManager().setScanMode(1);
		getScanManager().setScanInProcess(true);
		getScanManager().psPlateScanInThread();
	}

	/**
	 * Handles each robot message while holding the robot state lock. Query branches build a reply
	 * that is sent once at the end, still under the lock; command branches act directly and may
	 * send nothing.
	 */
	public void messageReceivedFromRobot(RoboticsMessage message) {
		ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".messageReceivedFromRobot");
		try {
			if (message != null) {
				RoboticsMessage response = null;
				
				// Check if it's one of the commands with a predefined meaning
				if (message instanceof GetImagerState) {
					// If validation throws, the exception leaves this method after the finally
					// releases the lock, and no reply is sent.
					if (!_validateConnection(m_CurrentState)) {
						return;
					}
					ImagerState imagerState = new ImagerState();
					imagerState.setImagerState(m_CurrentState);
					// Example: with auto IDs on, the third GetImagerState of a session is answered
					// with message ID RC_Q_2.
					if (m_AutoGenMessageIDs) {
						imagerState.setMessageID(String.format("RC_Q_%d", m_MessageID_query++));
					}
					response = imagerState;
				}
				else if (message instanceof GetImagerStatus) {
					// Combines the current state with the protocol repository list in one reply.
					ImagerStatus imagerStatus = _getCurrentImagerStatus();
					imagerStatus.setProtocolList(ProtocolConfig.loadRepository());
					response = imagerStatus;
				}
				else if (message instanceof Configure) {
					response = new ConfiguredState();
				}
				else if (message instanceof GetSerialNumber) {
					response = new SerialNumber();
				}
				else if (message instanceof GetVersionNumber) {
					response = new VersionNumber();
				}
				else if (message instanceof GetAppName) {
					GetAppName getAppName = new GetAppName();
					getAppName.setAppName(BaseApplication.getInstance().getApplicationName());
					response = getAppName;
				}
				else if (message instanceof GetLastImageStack) {
					// The path is filled in only when the control dialog knows a destination
					// folder; otherwise the reply carries no path.
					LastImageStack lastImageStack = new LastImageStack();
					String lastImageStackPath = null;
					File file = getControlDialog().getCurrentImageStackDestinationFolder();
					if (file != null) {
						lastImageStackPath = file.getAbsolutePath();
						lastImageStack.setLastImageStack(lastImageStackPath);
					}
					response = lastImageStack;
				}
				else if (message instanceof GetPlateHeaterStatus) {
					// These status replies are fresh objects carrying only what their own classes
					// set; no scanner value is copied into them here.
					PlateHeater plateHeater = new PlateHeater();
					response = plateHeater;
				}
				else if (message instanceof GetLampStatus) {
					Lamp lamp = new Lamp();
					response = lamp;
				}
				else if (message instanceof GetPlateStatus) {
					Plate plate = new Plate();
					response = plate;
				}
				else if (message instanceof GetPlateSensorStatus) {
					PlateSensors plateSensors = new PlateSensors();
					response = plateSensors;
				}
				else if (message instanceof StartScan) {
					
					// A StartScan that arrives during the load delay gets one retry. The lock is
					// released while sleeping so the loadDelay thread can take it to send Loaded;
					// for example, a 3000 ms delay sleeps 4000 ms before the state is checked
					// again.
					if (m_CurrentState == RoboticsMessage.IMAGER_STATE_LOAD_DELAY) { // State 2 is waiting for load delay. Wait for a predefined delay and then try again.
						String warning = String.format("The remote client requested \"StartScan\" when INCell was still waiting for the load delay.\n");
						Debug.rc(warning + String.format("Attempting to wait until state %d...", 3));
						try {
							ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".messageReceivedFromRobot"); // Let's allow messages to come in while waiting
							int msec = BoxerConfigEngine.getSharedInstance().getAppConfig().getLoadDelay_msec() + 1000; // Load delay plus one second
							Debug.rc("Waiting for " + msec + " ms before checking again...");
							Thread.sleep(msec);
							ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + ".messageReceivedFromRobot"); // Once the lock is reacquired, we can continue.
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Checks run in order: ready state, protocol loaded, image stack assigned. The
					// first that fails becomes an ImagerMessage reply, and a successful StartScan
					// sends no reply here.
					if (m_CurrentState != RoboticsMessage.IMAGER_STATE_WAITING_FOR_START_SCAN) {
						String warning = String.format("The remote client requested \"StartScan\" when INCell was not ready.\n");
						Debug.rc(warning + String.format("Scans may be started only when INCell is in state %d (present state=%d)", 3, m_CurrentState));
						ImagerMessage message0 = new ImagerMessage();
						message0.setImagerMessage("Scans may only be started when INCell is in the correct state");
						response = message0;
					}
					else if (!getControlDialog().isProtocolLoaded()) {
						ImagerMessage message0 = new ImagerMessage();
						message0.setImagerMessage("Protocol has not been loaded");
						response = message0;
					}
					else if (!getControlDialog().isImageStackAssigned()) {
						ImagerMessage message0 = new ImagerMessage();
						message0.setImagerMessage("Image stack has not been assigned");
						response = message0;
					}
					else if (BaseApplication.isBoxer()) {
						_checkLampStatus(getControlDialog().isBrightfieldOnly());
					} else {


						startScanning(); // Start the scan in a background thread
					}
				}
				else if (message instanceof ClientMessage) {
					ClientMessage clientMessage = (ClientMessage)message;
					// A null message text is treated as empty, so the log line and the prefix
					// check below never see null; line separators become spaces in the log.
					String cm = clientMessage.getClientMessage() != null ? clientMessage.getClientMessage() : "";
					Debug.debug("Client Message: " + cm.replace(System.getProperty("line.separator"), " "));
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("MESSAGE", cm), null);
					// Everything after the ADD_LOG_NOTE, prefix is passed to the scanner log.
					// String.replace removes every occurrence of that text, not only the leading
					// one, and a failed command is ignored.
					if (cm.startsWith("ADD_LOG_NOTE,")) {
						try {
							getScanManager().getICCommands().addLogNote(cm.replace("ADD_LOG_NOTE,", ""));
						} catch (Exception e) {
							// Not a big deal.
						}
					}
				}
				else if (message instanceof ClientMessage) {
					ClientMessage clientMessage = (ClientMessage)message;
					String cm = clientMessage.getClientMessage();
				}
				else if (message instanceof Abort) {
					getScanManager().cancelScan();
					getControlDialog().disconnect();
				}
				else if (message instanceof PlateInserted) {
					// Only acted on while waiting for the next plate, and only if the application
					// sees a plate loaded; the load delay then runs on its own thread.
					if (m_CurrentState == RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE) {
						if (BoxerAppWindow.getSharedInstance().isPlateLoaded(false)) {
							loadDelayInThread(); // Wait for the load delay in a background thread
						}
						else {
							// Without a detected plate the state stays unchanged and is re-sent,
							// with PlateNotDetected added only when unsolicited messages are
							// suppressed.
							if (BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
								sendResponseToRobot(new PlateNotDetected());
							}
							Debug.warn(this, "A plate is not loaded. Could not proceed to the next RC state. Currently in state " + m_CurrentState);
							_sendCurrentStateMessageToRobot();
						}
					}
					else {
						Debug.warn(this, String.format("PlateInserted message received from RC client, but INCell is not waiting for the next plate (state %d). Currently in state %d. Ignoring...", 1, m_CurrentState));
					}
				}
				else if (message instanceof ImageStack) {
					// Copies the robot's image stack settings into the control dialog, and
					// resolves the destination folder now from the base path, folder naming, the
					// ROBOTICS source and the annotation.
					ImageStack imageStack = (ImageStack)message; 
					getControlDialog().setBaseFolder(imageStack.getBaseFolderPath());
					getControlDialog().setFolderType(imageStack.getFolderNaming());
					getControlDialog().setReviewScanFolder(imageStack.getReviewScanFolderName());
					getControlDialog().setReviewScanFolderField(imageStack.getReviewScanFolder());
					getControlDialog().setAnnotation(imageStack.getAnnotation());
					getControlDialog().setPrependAnnotation(imageStack.isPrependAnnotation());
					getControlDialog().setImageStack(AcquisitionSessionManager.getSharedInstance().getImageStackDestinationFolder(imageStack.getBaseFolderPath(), imageStack.getFolderNaming(), "ROBOTICS", imageStack.getAnnotation()));
				}
				else if (message instanceof Protocol) {
					Protocol protocol = (Protocol)message;
					try {
						assert !ConcurrencyManager.s_RobotStateLock.hasQueuedThreads();
						// invokeAndWait blocks this thread, which keeps holding the robot state
						// lock while the event thread runs the block, so nothing in run may wait
						// for that lock. The assert checks with assertions enabled that no thread
						// is already queued for it.
						SwingUtilities.invokeAndWait(new RunnableWithArgs(protocol) { // Runs on the event dispatch thread while this thread waits holding the robot state lock.
							public void run() {
								Protocol protocol = (Protocol)getArgs()[0]; 
								assert(BoxerAppWindow.isReady());
								BoxerAppWindow appWindow = BoxerAppWindow.getSharedInstance();
								// The result of opening the protocol is stored in m_ProtocolValid,
								// which isProtocolValid reports afterwards.
								m_ProtocolValid = BoxerActions.getSharedInstance(appWindow).getOpenProtocolFileAction().openingProtocolAction(protocol.getProtocolName());
								if(m_ProtocolValid) {
									Debug.rc("Opened protocol requested by remote client " + protocol.getProtocolName() + "...");
									ProtocolConfig.setCurrentProtocol(ProtocolConfig.getCurrentProtocol());
									WellInfoModel.getCurrentProtocolInstance().clearWellInfoList();
									EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED, ProtocolConfig.mapDeviceToPlateTypeConfigInfo(ProtocolConfig.getCurrentProtocol().getDevice()));
									BoxerAppWindow.getProtocolEditorWizardUI().getLiquidHandingCardPanel().mapProtocolToUserControls(ProtocolConfig.getCurrentProtocol());
									// In assay development, acquisition or service mode the UI is
									// only refreshed; otherwise the Administrator, Developer and
									// Default roles are moved to assay development and every other
									// role to acquisition.
									if (appWindow.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT || appWindow.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION  || appWindow.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE) {
										appWindow.updateUI(true);
									} else {
										if( appWindow.getRole().equals("Administrator") || appWindow.getRole().equals("Developer") || appWindow.getRole().equals("Default")) {
											appWindow.updateUI(true);
											appWindow.displayAssayDevelopmentModeUI();
										}
										else {
											appWindow.updateUI(true);
											appWindow.displayAcquisitionModeUI();
										}
									}
									ProtocolConfig.getCurrentProtocol().clearChangeCodes();
									EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_UPDATE_UI, null, null);
								}
								else {
									String msg = "Unable to open protocol requested by remote client " + protocol.getProtocolName() + ".";
									EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("ERROR", msg), null);
									Debug.warn(msg);
								}
								// Runs on both the success and failure paths, so the loaded
								// protocol ends with no pending change codes either way.
								ProtocolConfig.getCurrentProtocol().clearChangeCodes();
							}
						});	
					} 
					catch (Exception e2) {
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("ERROR", "Error encountered while loading protocol. See log for details"), null);
						Debug.warn("Error encountered while loading protocol", e2);
					}
				}
				else if (message instanceof GetProtocolList) {
					ProtocolList protocols = new ProtocolList();
					protocols.setProtocolList(ProtocolConfig.loadRepository());
					Debug.debug(this, "At this point there should be a list of XAQP files.");
					response = protocols;
				}
				else if (message instanceof Cancel) {
					// From waiting for StartScan or lamp warm-up, Cancel returns to waiting for
					// the next plate and unloads on a new thread; cancelScan below is called in
					// every state.
					if (m_CurrentState == RoboticsMessage.IMAGER_STATE_WAITING_FOR_START_SCAN) {
						setCurrentState(RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE);
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
						waitingForNextPlateInThread();
					}
					else if (m_CurrentState == RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP) {
						// Detaching the listener keeps the running countdown from calling
						// startScanning when it ends.
						if (m_CountDownTimerDialog != null) {
							m_CountDownTimerDialog.setCountDownTimerListener(null);
						}
						setCurrentState(RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE);
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, getCurrentStatusTableRowItem(), null);
						waitingForNextPlateInThread();
					}
					getScanManager().cancelScan();
				}
				else if (message instanceof ProtocolCreationExt){
					// DoAction returns the list of creation errors, and it must not return null.
					// Any entry makes the status ERROR with every message copied in; an empty list
					// gives OK.
					ProtocolCreationExt prot = (ProtocolCreationExt)message;
					List<String> errorMsgs = prot.DoAction();
					ProtocolStatus ps = new ProtocolStatus();
					ProtocolStatusResponse responseExt = new ProtocolStatusResponse(ps, prot);
					if(errorMsgs.size() > 0){
						ps.setStatus(ProtocolStatusResponse.Status.ERROR.toString());
						Errors errs = new Errors();
						for(String msg : errorMsgs){
							errs.getErrorMsgs().add(msg);
						}
						ps.setErrors(errs);
					}else{
						ps.setStatus(ProtocolStatusResponse.Status.OK.toString());
					}
					try{
						UUID uid = prot.getProtocol().getUuid();
						// A missing UUID becomes an empty string, and any failure reading it is
						// ignored so the status reply is still sent.
						ps.setUID(uid != null ? uid.toString() : "");
					}catch(Exception e){} //smother
					response = responseExt;
				}

				// Send the response to the message
				if (response != null) {
					sendResponseToRobot(response);
				}
			}
		} finally {
			ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + ".messageReceivedFromRobot");
		}
	}
	
	/**
	 * Takes the robot state lock itself, so it can be called from threads that do not hold it,
	 * such as the scan setup worker.
	 */
	public void sendImagerMessage(String message) {
		ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + "._sendImagerMessage");
		try {
			ImagerMessage imagerMsg = new ImagerMessage();
			imagerMsg.setImagerMessage(message);
			sendResponseToRobot(imagerMsg);
		} finally { 
			ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + "._sendImagerMessage");
		}
	}
	
	/**
	 * A SOAP body is built only when the message handler type is 0; for any other type nothing is
	 * sent. No lock is taken here, and callers in this class hold the robot state lock first.
	 */
	public void sendResponseToRobot(RoboticsMessage response) {
		String message = null;
		RoboticsServerSocketManager mgr = RoboticsServerSocketManager.getSharedInstance();
		if (mgr.getRoboticsMessageHandler().getMessageHandlerType() == 0) {
			message = response.getSoapMessage();
		}
		if (message != null) {
			mgr.sendMessage(response, message);
		}
	}
	
	/**
	 * Builds a status row labelled none that carries the description of the current state.
	 */
	public StatusTableRowItem getCurrentStatusTableRowItem() {
		StatusTableRowItem statusTableRowItem = new StatusTableRowItem("none");
		statusTableRowItem.setStateDescription(getStateDescriptionFromState(m_CurrentState));
		return statusTableRowItem;
	}
	
	/**
	 * Any state not listed keeps the idle description as its default.
	 */
	public String getStateDescriptionFromState(int state) {
		String stateDescription = "Idle, remote control disabled (0)";
		if (state == RoboticsMessage.IMAGER_STATE_IDLE) {
			stateDescription = "Idle, remote control disabled (0)";
		}
		else if (state == RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE) {
			stateDescription = "Waiting for next plate to be loaded (1)...";
		}
		else if (state == RoboticsMessage.IMAGER_STATE_LOAD_DELAY) {
			stateDescription = "Waiting for load delay (2)...";
		}
		else if (state == RoboticsMessage.IMAGER_STATE_WAITING_FOR_START_SCAN) {
			stateDescription = "Waiting for \"StartScan\" signal from remote (3)...";
		}
		else if (state == RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP) {
			stateDescription = "Lamp warming up (4)...";
		}
		else if (state == RoboticsMessage.IMAGER_STATE_SCANNING) {
			stateDescription = "Scanning (5)...";
		}
		return stateDescription;
	}
	
	/**
	 * Inverse of getStateDescriptionFromState and must use exactly the same strings; unknown text
	 * maps to idle, and a null argument throws NullPointerException.
	 */
	public int getStateFromStateDescription(String stateDescription) {
		int state = RoboticsMessage.IMAGER_STATE_IDLE;
		if (stateDescription.equals("Idle, remote control disabled (0)")) {
			state = RoboticsMessage.IMAGER_STATE_IDLE;
		}
		else if (stateDescription.equals("Waiting for next plate to be loaded (1)...")) {
			state = RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE;
		}
		else if (stateDescription.equals("Waiting for load delay (2)...")) {
			state = RoboticsMessage.IMAGER_STATE_LOAD_DELAY;
		}
		else if (stateDescription.equals("Waiting for \"StartScan\" signal from remote (3)...")) {
			state = RoboticsMessage.IMAGER_STATE_WAITING_FOR_START_SCAN;
		}
		else if (stateDescription.equals("Lamp warming up (4)...")) {
			state = RoboticsMessage.IMAGER_STATE_LAMP_WARM_UP;
		}
		else if (stateDescription.equals("Scanning (5)...")) {
			state = RoboticsMessage.IMAGER_STATE_SCANNING;
		}
		return state;
	}
	
	private void _sendCurrentStateMessageToRobot() {
		// With unsolicited messages suppressed no state change is sent at all; otherwise, with
		// auto IDs, successive changes carry RC_S_0, RC_S_1 and so on, independent of the query
		// counter.
		if (!BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
			ConcurrencyManager.s_RobotStateLock.lock(getClass().getSimpleName() + "._sendCurrentStateMessageToRobot");
			try {
				ImagerState imagerState = new ImagerState();
				imagerState.setImagerState(m_CurrentState);
				if (m_AutoGenMessageIDs) {
					imagerState.setMessageID(String.format("RC_S_%d", m_MessageID_state_change++));
				}
				sendResponseToRobot(imagerState);
			} finally { 
				ConcurrencyManager.s_RobotStateLock.unlock(getClass().getSimpleName() + "._sendCurrentStateMessageToRobot");
			}
		}
	}
	
	public boolean isProtocolValid() {
		return m_ProtocolValid;
	}
	
	/**
	 * These thread classes each run one state-machine step under a fixed thread name, which shows
	 * up in thread dumps.
	 */
	private class startScanThread extends Thread {
		public startScanThread() {
			super("startScanThread");
		}
		
		public void run() {
			startScan();
		}
	}
	
	private class waitingForNextPlateThread extends Thread {
		public waitingForNextPlateThread() {
			super("waitingForNextPlate");
		}
		
		public void run() {
			waitingForNextPlate();
		}
	}
	
	private class loadDelayThread extends Thread {
		public loadDelayThread() {
			super("loadDelayThread");
		}
		
		public void run() {
			loadDelay();
		}
	}

	/**
	 * Gives the acquisition session the robot's annotation and prepend flag and marks the source
	 * as ROBOTICS; every folder value is an empty string and review mode is always off.
	 */
	private class _RoboticsTiffNamingOptions implements IRunScanSource{
		private boolean m_IsPrepend;
		private String m_Annotation;
		public _RoboticsTiffNamingOptions(String annotation, boolean isPrepend){
			m_Annotation = annotation;
			m_IsPrepend = isPrepend;
		}
		@Override
		public String getAnnotation() {
			return m_Annotation;
		}
		@Override
		public boolean isPrependAnnotation() {
			return m_IsPrepend;
		}
		@Override
		public ScanSource getScanSource() {
			return ScanSource.ROBOTICS;
		}
		
		@Override
		public String getFolderStyle() {
			return "";
		}
		
		@Override
		public String getDataFolder() {
			return "";
		}
		
		@Override
		public String getBaseFolder() {
			return "";
		}
		
		@Override
		public String getReviewScanFolder() {
			return "";
		}
		
		@Override
		public String getFixedUpReviewScanFolder() {
			return "";
		}
		
		@Override
		public String getOrigination() {
			return "";
		}

		@Override
		public boolean shouldDisplayReviewMode() {
			return false;
		}
	}
}
