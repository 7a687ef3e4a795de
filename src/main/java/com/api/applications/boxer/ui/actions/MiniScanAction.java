package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.NonProtocolModel.MiniScanInProgress;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.components.userdefined.SoftwareAutoFocusButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.util.Iterator;

/**
 * Scans a single field at the current camera position, using a copy of the current protocol stored
 * as "MINSCAN". It listens to acquisition and processing events to clean up when the scan ends.
 */
public class MiniScanAction extends Component
							implements ImgAcquisitionListener,
									   ImgProcessListener
{
	// Constants // 
	public static final String CAMERA_RESET_PROPERTY = "MiniScanAction.done_working";
	public static final String PREVIEW_PROPERTY = "MiniScanAction.preview";
	
	// Fields //
	protected ScanManager			m_ScanManager = null;
	protected ICCamera				m_Camera = null;
	protected ICScanner				m_Scanner;
	protected boolean				m_IsStarted = false;
	protected IRunScanSource		m_ScanSource = null;
	private BoxerAppWindow			m_MainFrame;
	
	
	// Construction //
	
	/**
	 * Static accessor.
	 */
	public static void exec() { (new MiniScanAction()).execute(); }
	
	/**
	 * Constructor.
	 */
	public MiniScanAction()
	{
		// Default scan source; subclasses replace it in their constructor.
		m_ScanSource = new MiniScanSource();
	}
	
	/**
	 * Execute a scan of a single field at the current camera position.
	 */
	public void execute()
	{
		// Acquire the ScanManager and ICScanner instances
		if (m_ScanManager == null)
			{  m_ScanManager = ScanManager.getSharedInstance(); }
		
		// Shared instances are fetched once and kept for later calls.
		if (m_Scanner == null)
			{ m_Scanner = ICScanner.getSharedInstance(); }
		if (m_Camera == null)
			{ m_Camera = m_Scanner.getCamera(); }
		if (m_MainFrame == null)
			{ m_MainFrame = BoxerAppWindow.getSharedInstance(); }
		
		// Move to well A01 if the stage is outside the scannable area
		if (m_Scanner.isStageInScannableArea() == false)
		{
			// If the stage is outside the scannable area, the plate is loaded at the center of
			// well A01 at the minimum scan Z, then laser autofocus runs. A failure here is
			// recovered and execution continues. Without an A01 entry nothing moves.
			try
			{
				// Check if the device is pointing at the plate - if not then throw a warning.
				if (ICScanner.getSharedInstance().isStageInScannableArea() == false)
				{
					// The device is not pointing at the plate - warn the user and move the scanner
					WellInfo wellInfo = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get("A01");
					if (wellInfo != null)
					{
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Outside Scannable Area", "Attempting to acquire an image at the center of well A01 with laser auto-focus.");
						double x = (wellInfo.getCenterPositionX_um());
						double y = (wellInfo.getCenterPositionY_um());
						double z = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc();
						m_ScanManager.loadPlate(true, x, y, z);
						m_ScanManager.performLaserAutoFocus(ProtocolConfig.getCurrentProtocol());
					}
				}
			}
			catch (Exception e)
			{
				Debug.warn(this, "Snapshot failed", e);
				m_ScanManager.recoverFromException(e);
			}
		}

		// Check if the Software Autofocus state is reasonable before running SnapShot
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// With software autofocus on, laser autofocus off and an unreasonable Z, the action stops
		// before changing any state.
		if (protocol.getSoftwareAutofocus().isEnabled()	== true	&&
			protocol.getLaserAutoFocus().isEnabled()	== false &&
			SoftwareAutoFocusButton.verifySAFReasonableZ() == false)
		{
			return;
		}
			
		// Do nothing if an acquisition is in process or robotics is in control
		if (m_ScanManager.isScanInProcess() || 
			RoboticsServerSocketManager.isActive())
		{ 
			return; 
		}
						
		// Do nothing if a miniscan in progress
		if (NonProtocolModel.getInstance().isMiniScanInProgress() 
				|| NonProtocolModel.getInstance().isMiniScanInProgressWithSave()) 
		{ 
			return; 
		}

		try
		{
			// The in-progress flag is set before the scan starts, so the guard above rejects a
			// second mini scan.
			if (isSaving())
			{ NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.WITHSAVE); }
			else
			{ NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.TRUE); }
		
			EventNotifier.notifyOthCursorWaitListeners();
			
			m_ScanManager.getICCommands().loadPlate();	
			if (isSaving() == false)
			{
				// Only the non-saving mini scan switches the scan mode.
				m_ScanManager.setScanMode(2);
			}
			// Reset the time points
			m_ScanManager.getScanSetupInfo().setTimePoints(null);
			
			// Override the names of the protocol for acquisition
			ProtocolConfig.setProtocolByName("MINSCAN", ProtocolConfig.getCurrentProtocol().copyObject());
					
			// Adjust for one point Setup
			_setSinglePoint();
			
			// Update the listeners to the scan progress
			EventNotifier.addImgAcquisitionEventListener(this);
			// Listeners are registered before the scan starts so a failure-to-start event still
			// reaches _finish.
			EventNotifier.addImgProcessEventListener(this);

			m_IsStarted = RunScanAction.exec(m_ScanSource);
			// If the scan did not start, the in-progress flag and wait cursor are reset here.
			if (m_IsStarted==false)
			{
				NonProtocolModel.getInstance().setMiniScanInProgress(MiniScanInProgress.FALSE);
				EventNotifier.notifyOthCursorDefaultListeners();			
			}
		}
		catch (Exception e)
		{
			Debug.warn(this, "Snapshot failed", e);
			_finish();
			m_ScanManager.recoverFromException(e);
		}
	}
	
	
	// Public Methods //
	
	/**
	 * Whether the last execute() started the MiniScan.
	 */
	public boolean isStarted() { return m_IsStarted; }
	
	
	// Protected Template Methods //
	
	/**
	 * If true, the MiniScan protocol keeps the name of the current protocol.
	 */
	protected boolean isSaving() { return false; }
	
	
	// Protocol Setup // 
	protected void _setSinglePoint()
	{
		// The field comes from the camera position at the time of the call.
		ICCamera camera = ICScanner.getSharedInstance().getCamera();
		double x_cc = camera.getCameraPositionX_cc();
		double y_cc = camera.getCameraPositionY_cc();
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Relies on execute having stored the "MINSCAN" copy just before this call.
		AcquisitionProtocol miniScanProtocol = ProtocolConfig.findProtocolByName("MINSCAN");
		
		// Set the customized names for the miniscan protocol
		if (isSaving())
		{
			// The saving variant reserves the current protocol's name for the duration of the
			// scan; _finish removes it.
			ProtocolConfigConstants.RESERVED_NAMES.add(protocol.getNameP());
			miniScanProtocol.setNameP(protocol.getNameP());
		}
		else
		{
			miniScanProtocol.setNameP("__MiniScan__");
		}
		
		FieldSetupModel model = new FieldSetupModel(miniScanProtocol);
		// The field model is cleared and its shift zeroed so the camera position is the only
		// field.
		model.clear();
		model.setShiftPositionX(0);
		model.setShiftPositionY(0);
		model.setType(FieldSetupModel.FieldSpacingType.POINTLIST);
		
		model.addOffsetPointField(x_cc, y_cc);
		// Note: MiniScan can only scan 1 field per well.
		model.rebuildPointList(model.getFieldsInAbsoluteCoordinates());
		WellInfoModel.updateWellInfoListPanels(miniScanProtocol, WellInfoModel.getCurrentProtocolInstance().getWellInfoList());
		
		// Time series and review scan are removed from the copy only; the current protocol is left
		// unchanged.
		_adjustTimeSeries(miniScanProtocol);
		miniScanProtocol.getReviewScanProtocol().setUseReviewScanProtocol(false);
		_adjustChannels(miniScanProtocol);
	}
	
	protected void _adjustChannels(AcquisitionProtocol protocol)
	{
		// For MiniScan every wavelength is switched to 2D, except 2D PSF and 2D reflection deconvolution
		Wavelength wavelength = null;
		Iterator<Wavelength> iter = protocol.getWavelengths().iterator();
		while (iter.hasNext())
		{
			wavelength = iter.next();
			// 2D PSF and 2D reflection deconvolution modes are kept; every other mode becomes
			// plain 2D.
			if (ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
				ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON))
			{
				// DO NOTHING
			}
			else
			{
				wavelength.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D));
			}
		}
	}
	
	protected void _adjustTimeSeries(AcquisitionProtocol protocol)
	{
		// For MiniScan we remove all time series, no matter what TimeSeries option was set during protocol design
		// (an empty, disabled schedule: every protocol has one, and Review reads it from the stack acquired with it)
		protocol.getPlateMap().setTimeSchedule(new TimeSchedule(protocol));
	}
	
	
	// ImgProcessListener Interface Method //
	
	public void evtImgProcess(ImgProcessEvent evt)
	{
		// Only processing event ID 10 ends the mini scan.
		if (evt.getEventID() == ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE_STEP_0)
		{
			_finish();
		}
	}
	
	// --------------------------------------------
	// ImgAcquisitionEventListener Interface Method
	// --------------------------------------------

	public void evtImgAcqusition(ImgAcquisitionEvent evt)
	{
		if (evt.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED
			|| evt.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED_TO_START			
			|| evt.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED)
		{
			_finish();
		}

		// On failure to start, processing events 10 and 11 are also sent, so processing listeners
		// are released too.
		if (evt.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED_TO_START)
		{
			// The scan failed to fully start, release what has been initiated here as well
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE_STEP_0, null));
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE, null));
			BoxerAppWindow.getProtocolEditorWizardUI().updateGUI();
		}
	}
	
	// --- Helper methods ---
	
	private void _finish()
	{
		// Cleanup after scan is done (cancelled or not)
						
		// Stop listening to the scan events
		EventNotifier.removePropertyListener("img.acquisition", this);
		EventNotifier.removePropertyListener("img.process", this);
		
		// Release the MiniScan protocol
		boolean wasMiniScanInProgressWithSave = NonProtocolModel.getInstance().isMiniScanInProgressWithSave();
		boolean wasMiniScanInProgress = NonProtocolModel.getInstance().isMiniScanInProgress();
		NonProtocolModel.getInstance().setMiniScanInProgress(MiniScanInProgress.FALSE);
		ProtocolConfig.setProtocolByName("MINSCAN", null);
		// The shared wells take back the current protocol's selection from the single field.
		WellInfoModel.getCurrentProtocolInstance().updateSelectedWells(ProtocolConfig.getCurrentProtocol());
		EventNotifier.notifyOthCursorDefaultListeners();
		if (isSaving())
		{ 
			// "MINSCAN" has been released, so the current protocol is the original one whose name
			// was reserved.
			ProtocolConfigConstants.RESERVED_NAMES.remove(ProtocolConfig.getCurrentProtocol().getNameP()); 
		}

		// The previous in-progress state is restored only around the protocol notification and
		// cleared right after it. Listeners notified at that point can still see which kind of
		// mini scan ended.
		MiniScanInProgress resetMiniscanProgressBasedOnWasMiniScanInProgress = MiniScanInProgress.FALSE;
		if (isSaving() && wasMiniScanInProgressWithSave)
		{ resetMiniscanProgressBasedOnWasMiniScanInProgress = MiniScanInProgress.WITHSAVE;  }
		else
		if (!isSaving() && wasMiniScanInProgress)
		{ resetMiniscanProgressBasedOnWasMiniScanInProgress = MiniScanInProgress.TRUE;}
		
		NonProtocolModel.getInstance().setMiniScanInProgress(resetMiniscanProgressBasedOnWasMiniScanInProgress);
		
		EventNotifier.notifyCrtProtocolListeners(ProtocolConfig.getCurrentProtocol());

		NonProtocolModel.getInstance().setMiniScanInProgress(MiniScanInProgress.FALSE);
		BoxerAppWindow.getProtocolEditorWizardUI().updateGUI();

		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PLATE_VIEW_REDRAW_REQUEST, null, true);
	}
	
	/**
	 * Scan source for the plain mini scan: scratch folder style in the user's image stack
	 * directory, no base folder, no review display.
	 */
	private class MiniScanSource implements IRunScanSource {

		@Override
		public String getOrigination() {
			return "MINSCAN";
		}
		@Override
		public ScanSource getScanSource() {
			return ScanSource.MINI;
		}
		@Override
		public String getAnnotation() {
			return "MiniScan";
		}
		@Override
		public String getFolderStyle() {
			return "SCRATCH";
		}
		@Override
		public String getDataFolder() {
			return BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserImageStackDestinationDir();
		}
		@Override
		public String getBaseFolder() {
			return null;
		}
		@Override
		public String getReviewScanFolder() {
			return "";
		}

		@Override
		public String getFixedUpReviewScanFolder() {
			return null;
		}

		@Override
		public boolean isPrependAnnotation() {
			return false;
		}
		@Override
		public boolean shouldDisplayReviewMode() {
			return false;
		}

	}
}
