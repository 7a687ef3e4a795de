/*
 * Measures, for each channel of the current acquisition protocol, the Z offset between a reference
 * plane and the plane that software autofocus finds, and can write those offsets into the
 * protocol's wavelengths. A click on the button checks the protocol's laser and software autofocus
 * settings, picks a scenario and hands off to a reused modal StartAutoOffsetDialog. Its worker
 * thread sets the lens and polychroic, finds the reference Z, autofocuses each channel and stores
 * the results in the shared m_NewZOffsets array. ResultsDialog shows those numbers, and Accept
 * copies them into the wavelengths by index. Whether the button is enabled follows OFFSET_ENABLED
 * events, which the worker itself sends when it starts and when it ends.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.events.PclHwafEvent.CallReason;
import com.api.applications.boxer.events.PclHwafEvent.DisabledReason;
import com.api.applications.boxer.events.PclHwafListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class AutoOffsetButton extends JButton implements ActionListener, PclHwafListener {
/**
 * Returns true at the first wavelength whose focus offset is not exactly 0.0; a protocol with no
 * wavelengths gives false.
 */
static public boolean nonZeroOffsets (AcquisitionProtocol proto) {
	for (Wavelength wave : proto.getWavelengths()) {
		if (wave.getFocusOffset_um() != 0.0) {
			return true;
		}
	}
	return false;
}
/**
 * Created on the first run and reused for every later run, so its labels and progress bar carry
 * over between runs.
 */
private StartAutoOffsetDialog m_StartAutoOffsetDialog = null;
/**
 * Taken from the shared instance here; if that is null, _startAutoOffsetProcess falls back to the
 * app window's scan manager.
 */
private ScanManager m_ScanManager;
/**
 * Added to the button's screen Y when placing the progress dialog; the X shift is a fixed 20
 * pixels.
 */
private static final int Y_POSITION_OFFSET = 10;	// pixels
/**
 * One measured offset per channel, indexed by position in the scan setup's channel list, with room
 * for 100 entries. The worker writes it and the Accept button of ResultsDialog reads it.
 */
private double[] m_NewZOffsets = new double[100];

public AutoOffsetButton ( ) {
	super("Auto Offset");
	setToolTipText( "<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus."
			+ "<BR>Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings."
        	+ "<BR><BR>Auto Offset Methods:"
			+ "<UL>"
			+ "<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed to achieve focus."
			+ "<BR><LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength."
				+ "<BR>Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero."
			+ "<BR><LI>Software AF Every wavelength: set all Z offsets to 0."
			+ "<BR><LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero."
			+ "<BR><LI>Laser & Software AF Every wavelength: set all Z offsets to 0."
			+ "</UL></HTML>"  );
	// Stays disabled until an OFFSET_ENABLED event for the current protocol arrives through
	// evtPclHwaf.
	setEnabled(false);
	addActionListener(this);
	m_ScanManager = ScanManager.getSharedInstance();
	EventNotifier.addPclHwafEventListener(this);
}

// implement ActionListener.actionPerformed
public void actionPerformed(ActionEvent e) {

	// Bails out silently if there is no current protocol; the assert only fires when assertions
	// are enabled.
	AcquisitionProtocol proto = ProtocolConfig.getCurrentProtocol();
	assert ( proto != null );
	if (proto == null) {
		return;
	}
	
	// With software AF on every channel, no measurement runs: either nonzero offsets are offered
	// for zeroing, or a status message says they are already zero.
	if ((proto.getSoftwareAutofocus().isEnabled()) &&
		(proto.getSoftwareAutofocus().getFocus_channel().equals("every"))) {
		if (nonZeroOffsets(proto)) {
			String helpText = "<HTML>When using Software Autofocus to focus every channel, the offsets should be zero."
				+ "<BR><BR>Zero out all offsets?";
			int okCancel = JOptionPane.showConfirmDialog(this, helpText, "Remove Auto-Offsets", JOptionPane.YES_NO_OPTION);
			if (okCancel == JOptionPane.YES_OPTION) {
				List<Wavelength> waveList = proto.getWavelengths();
				for (Wavelength wave : waveList) {
					wave.setFocusOffset_um(0.0);
				}
				// Tells channel list views to refresh so the zeroed offsets show.
				EventNotifier.notifyPclChannelListListeners();
			}
		} else {
			// Shows the wait cursor for about 200 ms before the status message, then restores the
			// default cursor; an interrupt only shortens the pause.
			EventNotifier.notifyOthCursorWaitListeners();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
			}
			String msg = "For Software Autofocus on Every Channel all offsets are set to 0.";
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, msg, null);
			EventNotifier.notifyOthCursorDefaultListeners();
		}
		// Returning here keeps the every-channel case out of the scenario dispatch below.
		return;
	}
	
	// Ask for confirmation when Initial Z = 0 is used with only software autofocus
	if ((!proto.getLaserAutoFocus().isEnabled()) && (proto.getSoftwareAutofocus().isEnabled()) && 
		(proto.getSoftwareAutofocus().getInitFocus_cc() == 0.0)) {
		String message = "<HTML>Initial Z = 0."
			+ "<BR><BR>When using Software Autofocus, the Initial Z value is used to locate focus."
			+"<BR>It is recommended you set the initial Z before performing the Software Autofocus."
			+"<BR><BR> Do you want to perform the Software Autofocus using initial Z = 0."
			+"?";
		// Any answer but Yes, including closing the prompt, cancels the whole run.
		if (JOptionPane.showConfirmDialog(this, message, "Software Autofocus with Initial Z = 0.", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
			return;
		}
	}
		
	//scenario one = Laser AF ON | Soft. AF OFF
	if (proto.getLaserAutoFocus().isEnabled() && (!proto.getSoftwareAutofocus().isEnabled())) {
		_runAutoOffset(getLocationOnScreen(), true, false);
	//scenario two = Laser AF ON | Soft. AF ON | Soft.AF channel first 
	} else if (proto.getLaserAutoFocus().isEnabled() && (proto.getSoftwareAutofocus().isEnabled()) &&
				(proto.getSoftwareAutofocus().getFocus_channel().equals("first"))) {
		_runAutoOffset(getLocationOnScreen(), true, true);
		
	//scenario three = !LAF && Soft.AF channel first
	} else if ((!proto.getLaserAutoFocus().isEnabled()) && (proto.getSoftwareAutofocus().isEnabled()) &&
				   (proto.getSoftwareAutofocus().getFocus_channel().equals("first"))) {
		_runAutoOffset(getLocationOnScreen(), false, true);	
	}
	
}

// implement PclHwafListener.evtPclHwaf
public void evtPclHwaf(PclHwafEvent evt) {
	// Only OFFSET_ENABLED events for the current protocol matter: enablement follows the event,
	// and the tooltip becomes either the no-objective hint or the full help text set in the
	// constructor.
	if (evt.getCallReason() == CallReason.OFFSET_ENABLED) {
		if (evt.isFromCurrentProtocol()) {
			setEnabled(evt.getOffsetEnabled());
			if (evt.getDiabledReason() == DisabledReason.NO_OBJECTIVE) {
				setToolTipText("Select an objective before calculating Z offsets");
			} else {
				setToolTipText( "<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus."
						+ "<BR>Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings."
			        	+ "<BR><BR>Auto Offset Methods:"
						+ "<UL>"
						+ "<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed to achieve focus."
						+ "<BR><LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength."
							+ "<BR>Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero."
						+ "<BR><LI>Software AF Every wavelength: set all Z offsets to 0."
						+ "<BR><LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero."
						+ "<BR><LI>Laser & Software AF Every wavelength: set all Z offsets to 0."
						+ "</UL></HTML>"  );
			}
		}
	}
}

/**
 * Places the dialog relative to the button, for example a button at screen (400,300) puts the
 * dialog at (420,310), then starts the process. A null location keeps the dialog's previous
 * position.
 */
private void _runAutoOffset (Point location, boolean userLAF, boolean useRelativeOffset) {
	if (m_StartAutoOffsetDialog == null) {
		m_StartAutoOffsetDialog = new StartAutoOffsetDialog ( );
	}
	
	if (location != null) {
		m_StartAutoOffsetDialog.setLocation(location.x + 20, location.y + Y_POSITION_OFFSET);
	}
	m_StartAutoOffsetDialog._startAutoOffsetProcess(userLAF, useRelativeOffset);
}

//
//  Main auto offset class that basically runs the show.
//
@SuppressWarnings("serial")
private class StartAutoOffsetDialog extends JDialog
{
private JLabel m_InfoLabel = null;
private JProgressBar m_StepProgressBar = null;
private JButton m_CancelButton = null;
private ProcessAutoOffsetThread m_ProcessAutoOffsetThread = null;

//Constructor 
public StartAutoOffsetDialog ( ) {
	// Modal, owned by the app window's frame, so setVisible(true) blocks its caller until the
	// dialog is disposed.
	super( JOptionPane.getFrameForComponent( BoxerAppWindow.getSharedInstance() ), true);
	setTitle("Auto Offset");
	GuiUtil.centerWindow(this, 300, 140);
	setResizable(false);
	Container c = getContentPane();
	JPanel mainPanel = new JPanel ( );
	mainPanel.setBorder( GuiUtil.etchedBorder );
	mainPanel.setLayout( new BorderLayout() );
	c.add(mainPanel, BorderLayout.CENTER);
	JPanel infoPanel = new JPanel ( );
	// Placeholder text and progress value; _showInfo and the worker replace both as soon as a run
	// starts.
	m_InfoLabel = new JLabel ( "Channel : --- | --- - 100% complete" );
	m_StepProgressBar = new JProgressBar (JProgressBar.HORIZONTAL, 0, 100 );
	m_StepProgressBar.setValue( 20 );
	infoPanel.add( m_InfoLabel );
	infoPanel.add( m_StepProgressBar );
	mainPanel.add(infoPanel, BorderLayout.CENTER);
	m_CancelButton = new JButton ( "Cancel" );
	// Both the Cancel button and closing the window go through _cancel, so either one stops the
	// worker.
	m_CancelButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent ae) { _cancel ( ); }
	} );
	JPanel buttonPanel = new JPanel ( );
	buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
	buttonPanel.add( m_CancelButton );
	JPanel southPanel = new JPanel ( );
	southPanel.setLayout(new BorderLayout());
	southPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
	southPanel.add(buttonPanel, BorderLayout.CENTER);
	mainPanel.add(southPanel, BorderLayout.SOUTH);
	addWindowListener( new WindowAdapter ( )
	{
		public void windowClosing(WindowEvent e) { _cancel( ); }
	}  );
}
//
//  Initiate the process in separate thread, once its started we get back
//  here to finalise the dialog.
//
private void _startAutoOffsetProcess (boolean userLAF, boolean offsetType) {
	boolean userLaf = userLAF;
	
	// Falls back to the app window's scan manager when the shared instance was unavailable at
	// construction.
	if (m_ScanManager == null) {
		m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
	}
	// Without a protocol, the error goes to both the status bar and an error dialog, and the
	// progress dialog is never shown.
	if (ProtocolConfig.getCurrentProtocol() == null) {
		String errTitle = "Auto Offset Problem";
		String errString = "The acquisition protocol is not defined.";
		BoxerAppWindow.getSharedInstance().displayStatus(errTitle + ": " + errString );
		BoxerAppWindow.getSharedInstance().displayErrorMessage(errTitle, errString);
		return;
	}
	IDevice acqDevice = ProtocolConfig.getCurrentProtocol().getDevice();
	StringBuilder errorMsg = new StringBuilder();
	ChannelSetupInfo lafChannelSetupInfo = null;
	// The first channel's setup info, or null when the list is empty, is what the snapshot setup
	// check validates.
	Vector chInfoList = BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfoList();
	if ((chInfoList != null) && (chInfoList.size() > 0)) {
		lafChannelSetupInfo = (ChannelSetupInfo) chInfoList.elementAt(0);
	}
	// On failure isSnapShotSetupOK fills errorMsg, which is shown in the else branch.
	if (BoxerAppWindow.getSharedInstance().isSnapShotSetupOK( lafChannelSetupInfo , errorMsg)) {
		int lensId = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
		// The worker mounts the selected lens first; one the instrument lacks leaves the mounted lens.
		ICLen lens = ICScanner.getSharedInstance().getICLenList().getLensById( lensId );
		if (lens == null) {
			lens = m_ScanManager.getCurrentLens( );
		}
		double objWD_um = lens.getWorkingDistance_um();

		// The objective's working distance plus 170 µm must reach the plate's optical bottom
		// thickness. For example, WD 200 µm gives 370 µm, so a 500 µm bottom is rejected before
		// any hardware moves. The check runs in every scenario, whether or not laser AF is used.
		if (objWD_um + 170.0 < acqDevice.getOpticalBottomThickness_um()) {
			dispose( );
			String errTitle = "Auto Offset Problem";
			String errString = "Laser autofocus with the selected objective (" + lens.getName()
					+ ") \nis incompatible with the plate/slide ("
					+ ProtocolConfig.getCurrentProtocol().getDevice().getName() + ")";
			BoxerAppWindow.getSharedInstance().displayErrorMessage(errTitle, errString);
			return;
		}
		_showInfo( "Starting offset measurement..." );
		// A previous worker only gets its stop flag set before the new one replaces it; it is not
		// joined.
		if (m_ProcessAutoOffsetThread != null) {
			m_ProcessAutoOffsetThread.stopOperation( );
		}
		m_ProcessAutoOffsetThread = new ProcessAutoOffsetThread ( userLaf, 
									lensId,
									BoxerAppWindow.getProtocolEditorWizardUI().getMicroscopyCardPanel().getSelectedPolychroicMirrorPosition(),
									offsetType );
		// The worker must start before setVisible, because the modal setVisible blocks here until
		// the worker or _cancel disposes the dialog.
		m_ProcessAutoOffsetThread.start( );
		setVisible( true );
	}  else {
		JOptionPane.showMessageDialog( AutoOffsetButton.this, errorMsg.toString(), "Cannot run Auto Offset", JOptionPane.ERROR_MESSAGE );
	}
}
//
//  They have pressed the cancel button or closed the window
//
private void _cancel ( ) {
	// Only sets the stop flag: a hardware call already running in the worker completes, and the
	// worker checks the flag between steps.
	if (m_ProcessAutoOffsetThread != null) {
		m_ProcessAutoOffsetThread.stopOperation( );
	}
	BoxerAppWindow.getSharedInstance().displayStatus( "Auto Offset", "Measurement canceled." );
	// Disposing the dialog also releases the blocked modal setVisible in _startAutoOffsetProcess.
	dispose( );
}
//
//  Show info on the status of the process.
//
private void _showInfo (String s) {
	// Mirrors each progress message to both the dialog label and the app window's status bar.
	m_InfoLabel.setText(s);
	BoxerAppWindow.getSharedInstance().displayStatus( s );
}
//
//  - Set the microscope up and Laser AF
//  - Go to the found position and use software AF to
//    find the autofocus position for each of the
//    defined channels, starting with the current channel.
//  - Put the motors back in the first position.
//
private class ProcessAutoOffsetThread extends Thread  {
	/**
	 * Set by stopOperation from the UI thread; the worker checks it in the channel loop, after
	 * each software AF and before showing results.
	 */
	private boolean m_Stop = false;
	private boolean m_UseLAF = true;
	private boolean m_RelativeOffsets = false;
	private int m_ProtocolLenId = -1;
	private int m_ProtocolPolychroicId = -1;

	public ProcessAutoOffsetThread ( boolean userLaf, int lensId, int polyid, boolean relativeOffsets ) {
		super( "ProcessAutoOffsetThread" );
		m_UseLAF = userLaf;
		m_RelativeOffsets = relativeOffsets;
		m_ProtocolPolychroicId = polyid;
		m_ProtocolLenId = lensId;
	}
	public void run ( ) {
		
		// Thread has no setEnabled, so this call disables the enclosing dialog. The OFFSET_ENABLED
		// notification that follows is what reaches the button through evtPclHwaf.
		setEnabled( false );
		EventNotifier.notifyPclHwafListeners( 
				ProtocolConfig.getCurrentProtocol(),
				null, CallReason.OFFSET_ENABLED, 
			DisabledReason.NORMAL );
		Debug.info( this, "Starting Offset Measurement..." );
		try {
			// A failed lens change is logged and recovered, and the run continues with whatever
			// lens is mounted; the polychroic change below is handled the same way.
			BoxerAppWindow.getSharedInstance().getScanManager().setLensPosByID( m_ProtocolLenId );
		} catch (Exception e) {
			String logMsg = "Failed to change lens";
			Debug.warn( this, logMsg, e );
			BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException( e );
		}
		try {
			BoxerAppWindow.getSharedInstance().getScanManager().
			setPolychroic( ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorAt(m_ProtocolPolychroicId) );
		} catch (Exception e) {
			String logMsg = "Failed to change polychroic";
			Debug.warn( this, logMsg, e );
			BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException( e );
		}
		
		// Refreshes the scan setup so that the channel list read next matches the protocol and
		// hardware just set.
		BoxerAppWindow.getSharedInstance().updateScanSetupInfo( null );
		
		Vector channelSetupInfoList = m_ScanManager.getScanSetupInfo().getChannelSetupInfoList();
		int numberChannels = channelSetupInfoList.size();
		if (numberChannels > 0) { 
			int progress = 0;
			// One progress step for finding the reference Z plus one per channel. With 3 channels,
			// maxProgress is 4, so the bar reads 25% after the reference and 50% after the first
			// channel.
			int maxProgress = numberChannels + 1;
			
			_showInfo( "Laser autofocus..." );
			m_StepProgressBar.setValue(progress * 100 / maxProgress);
			try
			{
				float exposureSeconds = (float) BoxerConfigEngine.getSharedInstance().getAppConfig().getMinAutoFocusExposureTime_secs();
				// The software AF search range starts at 300 µm and is raised to 8× the lens depth
				// of field. Two specific lens IDs get an extra 300 or 600 µm, and the range is
				// capped by the working distance and then by half the slide's Z scan range. For
				// example, a 50 µm depth of field gives 400, a 280 µm WD cuts that to 280, and a
				// 400 µm scan range cuts it to 200.
				double depthOfField_um = 300.0;
				double rangeZ_um = m_ScanManager.getCurrentLens( ).getDepthOfField_um();;
				if (depthOfField_um < rangeZ_um * 8.0) {
					depthOfField_um = rangeZ_um * 8.0;

				}
				if (m_ScanManager.getCurrentLens( ).getId() == 12110)
					depthOfField_um += 300.0;
				if (m_ScanManager.getCurrentLens( ).getId() == 12109)
					depthOfField_um += 600.0;
				if (depthOfField_um > m_ScanManager.getCurrentLens( ).getWorkingDistance_um()) {
					depthOfField_um = m_ScanManager.getCurrentLens( ).getWorkingDistance_um();
				}
				/* Search range is limited to 1/2 of the full range
				 * of motion in z. Limit search area if it is larger than this.
				 */
				double maxSearchArea = 0.5 * ICScanner.getSharedInstance().getSlide().getScanRangeZ_um();
				if (depthOfField_um > maxSearchArea) {
					depthOfField_um = maxSearchArea;
				}
				/*
				 * Locate the reference Z, either by laser autofocusing
				 * or by moving to the initial Z.
				 */
				int binX = m_ScanManager.getScanSetupInfo().getBinningX();
				int binY = m_ScanManager.getScanSetupInfo().getBinningY();
				// A copy of the first channel with its offset forced to 0, so laser AF lands on
				// the unshifted reference plane and the protocol's channel is left untouched.
				ChannelSetupInfo dummy = new ChannelSetupInfo( 
					(ChannelSetupInfo) channelSetupInfoList.elementAt (0));
				dummy.setFocusOffset_um(0.0);
				
				IDevice acqDevice    = ProtocolConfig.getCurrentProtocol().getDevice();				
				double initCameraZ_cc = ProtocolConfig.getCurrentProtocol().getSoftwareAutofocus().getInitFocus_cc();
				
				// With laser AF, the reference Z is wherever the camera ends up after it;
				// otherwise the stage moves to the protocol's initial Z.
				if (m_UseLAF) {	
					BoxerAppWindow.getSharedInstance().getScanManager().
					psLaserAutoFocus(dummy, binX, binY, exposureSeconds, acqDevice.getSubstrateThickness_um());
					initCameraZ_cc = ICScanner.getSharedInstance().getCamera().
					getCameraPositionZ_cc();
				} else {
					initCameraZ_cc = ProtocolConfig.getCurrentProtocol().getSoftwareAutofocus().
					getInitFocus_cc();
					ICSController.getSharedInstance().moveToZ((float)initCameraZ_cc);
				}
				progress++;
				m_StepProgressBar.setValue( progress * 100 / maxProgress );
				

				if (m_UseLAF) {
					Debug.info( this, "Z position determined from laser autofocus: " + initCameraZ_cc );
				} else	{
					Debug.info( this, "Using initial Z " + initCameraZ_cc);
				}
				// Go find focus and determine the offset between the true focal plane for the 
				// wavelength and the reference Z plane.
				//
				// reset the offsets
				//
				for (int chIdx = 0; chIdx < channelSetupInfoList.size(); ++chIdx)
					m_NewZOffsets[chIdx] = 0.0;
				
				// For each channel that is not brightfield (excitation filter name contains
				// BRIGHTFIELD, ignoring case), runs software AF on a zero-offset copy and stores
				// the found Z minus the reference Z. For example, found 1003.5 with reference
				// 1000.0 gives 3.5. Brightfield channels store 0 and do not advance progress.
				for (int chIdx = 0; (chIdx < channelSetupInfoList.size()) && (!m_Stop); ++chIdx) {
					ChannelSetupInfo csi =  new ChannelSetupInfo( 
							(ChannelSetupInfo) channelSetupInfoList.elementAt (chIdx));
					// set the offset to 0.0 for the striggers
					// so the autofocus plane is at the laser z.
					csi.setFocusOffset_um(0.0);
					String ch = csi.getExFilterName();
					if (!ch.toUpperCase().contains("BRIGHTFIELD")) {
						_showInfo( "Autofocusing channel " +
								csi.getExFilterName() + " | " + csi.getEmFilterName() + "..." );
						Debug.info( this, "Short range software autofocus for channel " + 
								csi.getExFilterName() + " | " + csi.getEmFilterName() );
						m_ScanManager.justPsImageAF(csi, depthOfField_um, exposureSeconds, binX, binY);
						// Leaves this channel's offset at 0 when a stop is requested during its
						// autofocus.
						if (m_Stop) {
							break;
						}
						double foundFocusZ_cc = ICScanner.getSharedInstance().getCamera().
						getCameraPositionZ_cc();
						m_NewZOffsets[chIdx] = (foundFocusZ_cc - initCameraZ_cc);
						Debug.info( this, "Measured Z offset " + m_NewZOffsets[chIdx] + " for " +
								csi.getExFilterName() + " | " + csi.getEmFilterName());
						progress++;						
					} else	{
						_showInfo( "Skipping auto offset measurement for brightfield channel(s)..." );
						m_NewZOffsets[chIdx] = 0;
					}
					Debug.info( this, "Moving Z to the laser autofocus result (" + initCameraZ_cc + ")..." );
					// Returns to the reference Z after every channel so each search starts from
					// the same plane.
					ICSController.getSharedInstance().moveToZ( initCameraZ_cc );
					m_StepProgressBar.setValue( progress * 100 / maxProgress );
				}
				// build the results table; offsets are made relative to the first channel if requested.
				String msg = "<HTML><CENTER><TABLE border=\"0\">";
				msg += String.format("<TR><TH><B>Channel</B></TH><TH><B>Offset (%s)</B></TH></TR>", "\u00b5m");
				// The base is read once before the loop, so zeroing index 0 does not change it.
				// For example, [2.0, 3.5, -1.0] becomes [0.0, 1.5, -3.0]. The subtraction is done
				// in place, so Accept writes the relative values.
				double channelOffsetBase = m_NewZOffsets[0];
				for (int chIdx = 0; chIdx < channelSetupInfoList.size(); ++chIdx) {
					if (m_RelativeOffsets) {
						m_NewZOffsets[chIdx] -= channelOffsetBase;
					} 
					ChannelSetupInfo csi =  new ChannelSetupInfo( 
							(ChannelSetupInfo) channelSetupInfoList.elementAt (chIdx));
					msg += String.format("<TR><TD>%s</TD><TD>%.2f</TD></TR>", csi.getExFilterName(), m_NewZOffsets[chIdx]);				
				}
				m_StepProgressBar.setValue(100);
				EventNotifier.notifyPclChannelListListeners();
				if (m_Stop) {
					_showInfo( "Offset measurement cancelled." );
					Debug.info( this, "Offset Measurement Cancelled." );
				} else {
					// success
					_showInfo( "Offset measurement finished." );
					Debug.info( this, "Offset measurement finished." );
					msg += "</TABLE>";
					// Dialog position, reused to place the results dialog where the progress
					// dialog was.
					Point here = getLocation();
					setVisible(false);

					// Progress above 1 means at least one non-brightfield channel was measured.
					// Otherwise only a warning is shown, and no results dialog offers to apply the
					// offsets.
					if (progress > 1) {
						// Modal with no owner, so this worker thread waits here until the user
						// accepts or cancels before the cleanup at the end of run.
						ResultsDialog dialog = new ResultsDialog(msg);
						dialog.setLocation(here);
						dialog.setVisible(true);
					} else {
						JOptionPane.showMessageDialog(null, "<HTML>Focus offsets cannot be determined for Brightfield channels.",
							"Skipping Auto Offset", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
			catch (CameraOutsideScanableAreaException coe)
			{
			}
			catch (Exception e)
			{
				// Any other failure is logged with its message, and the scan manager's recovery
				// runs; the cleanup after the try still re-enables and disposes the dialog.
				String logMsg = "Failed to determine offsets : " + e.getMessage();
				Debug.warn( this, logMsg );
				BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException( e );
			}
		}
		else {
			Debug.info( this, "Could not determine offsets, no channels were defined." );
			// Reached when the refreshed scan setup lists no channels; no hardware search runs.
			BoxerAppWindow.getSharedInstance().displayStatus( "Cannot run Auto Offset",  "No channel have been defined." );
		}
		// Cleanup runs on every path through run: re-enables the dialog, sends the OFFSET_ENABLED
		// event with reason NONE, refreshes channel lists and disposes the dialog, which also
		// releases the modal setVisible.
		setEnabled( true );
		EventNotifier.notifyPclHwafListeners( 
				ProtocolConfig.getCurrentProtocol(),
				null, CallReason.OFFSET_ENABLED, 
			DisabledReason.NONE );
		EventNotifier.notifyPclChannelListListeners();
		StartAutoOffsetDialog.this.dispose( );	
	}
//
//  Stop whatever we are currently doing.
//
	public void stopOperation ( ) {
		// Only raises the flag; a hardware call already in progress finishes before the worker
		// sees it.
		m_Stop = true;
	}
}
}
//
//  Dialog to give user a chance to read and accept the result.
//  - If they accept, set the offsets and dispose of.
//  - If they cancel, just dispose of dialog.
//
@SuppressWarnings("serial")
private class ResultsDialog extends JDialog {
	private JLabel m_ResultsLabel = null;
	private JButton m_AcceptButton = null;
	private JButton m_CancelButton = null;

	/**
	 * Modal with no owner frame; the title icon falls back to a second image and is omitted if
	 * neither loads.
	 */
	public ResultsDialog(String results) { 
		super((Frame) null, true);
		setTitle("Z Offset Measurements");
		Image titleBarIcon = SimpleImageIcon.loadImage("/images/r_autofocus.png");
		if (titleBarIcon == null) {
			titleBarIcon = SimpleImageIcon.loadImage("/images/app_fallback_icon.gif");
		}
		if (titleBarIcon != null)
		{
			setIconImage(titleBarIcon);
		}
		GuiUtil.centerWindow(this, 340, 140);
		setResizable(false);
		Container c = getContentPane();
		JPanel mainPanel = new JPanel ( );
		mainPanel.setLayout( new BorderLayout() );
		c.add( mainPanel, BorderLayout.CENTER );
		m_ResultsLabel = new JLabel(results);
		JPanel infoPanel = new JPanel();
		infoPanel.add(m_ResultsLabel);
		mainPanel.add(infoPanel, BorderLayout.CENTER);
		m_AcceptButton = new JButton ( "Accept" );
		m_AcceptButton.addActionListener(new ActionListener ( )
		{
			// Writes m_NewZOffsets into the protocol's wavelengths by position, for as many
			// entries as the scan setup has channels. The wavelength list must be in the same
			// order and at least as long. It then refreshes the autofocus card and dashboard.
			public void actionPerformed(ActionEvent ae) {
				Vector channelSetupInfoList = m_ScanManager.getScanSetupInfo().getChannelSetupInfoList();
				List<Wavelength> waves = ProtocolConfig.getCurrentProtocol().getWavelengths();
				for (int chIdx = 0; chIdx < channelSetupInfoList.size(); ++chIdx)	{
					waves.get(chIdx).setFocusOffset_um(m_NewZOffsets[chIdx]);
				}
				BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel().updateUI();
				BoxerAppWindow.getDashboardUI().updateUI();
				ResultsDialog.this.setVisible( false );
			}
		}  );
		m_CancelButton = new JButton ( "Cancel" );
		m_CancelButton.addActionListener(new ActionListener ( )
		{
			// Cancel hides the dialog without touching the protocol, so the measured offsets are
			// discarded.
			public void actionPerformed(ActionEvent ae) { ResultsDialog.this.setVisible( false ); }
		}  );
		
		JPanel buttonPanel = new JPanel ( );
		buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
		buttonPanel.add( m_CancelButton );
		buttonPanel.add( m_AcceptButton );
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		pack();
	}
	
	/**
	 * Widens any preferred width under 200 to 250, keeping the height, so pack never makes the
	 * results dialog too narrow; for example, 180x140 becomes 250x140.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d. width < 200) {
			d = new Dimension(250, d.height);
		}
		return(d);
	}
}
}
