/*
 * Moves the stage to an XY position and, unless only querying, takes a snapshot there. The class
 * extends Component only so that firePropertyChange can tell listeners to redraw the camera marker
 * or preview the settings used. Both modes do nothing while a scan is in progress or the robotics
 * server is active, and both refuse positions outside the scannable area with a status message.
 * For restricted users the snapshot uses the scanner's current settings; otherwise it is passed to
 * SnapshotChannelAction for the current wavelength.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;

public class SnapshotChannelAtXYAction extends Component
//============================================================================
{
        /**
         * Both properties are fired with a null old value. Component.firePropertyChange therefore
         * always notifies, even when the same value is sent twice.
         */
        public static final String  CAMERA_RESET_PROPERTY = "SnapshotChannelAtXYAction.done_working";
	public static final String  PREVIEW_PROPERTY = "SnapshotChannelAtXYAction.preview";

	/**
	 * These references are looked up on first use in execute and then kept for later calls.
	 */
	private ScanManager  m_ScanManager = null;
	private ICCamera  m_Camera = null;
	private ICScanner m_Scanner;

	/** Create an instance and move to, or get an image at, an XY position. */
//----------------------------------------------------------------------------------------------------------------
public static void exec(boolean  queryOnly, double  x, double  y, double  x_camera, double  y_camera)
{
	// A new instance has no listeners, so the property changes fired during this call reach only
	// listeners added to it.
	new SnapshotChannelAtXYAction().execute(queryOnly, x, y, x_camera, y_camera);
}

	/** Move the stage to x, y and, unless only querying the position, take a snapshot there. */
//----------------------------------------------------------------------------------------------------------------
public void  execute(boolean  queryOnly, double  x, double  y, double  x_camera, double  y_camera)
{
    if (m_ScanManager == null)
        m_ScanManager = ScanManager.getSharedInstance();
	if (m_Scanner == null)
		m_Scanner = ICScanner.getSharedInstance();
	if (m_Camera == null)
		m_Camera = m_Scanner.getCamera();

	if (!queryOnly)
	{
            // When the target is rejected, the camera position is set to x_camera and y_camera
            // rather than to x and y, and listeners are told to repaint.
            if (!ICScanner.getSharedInstance().isInScannableArea(x, y))
            {
                m_Camera.setCameraPosition_cc(x_camera, y_camera);

		EventNotifier.notifyOthMainFrameRequestListeners( OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Plate/slide position", "Cannot move outside the scannable area" );

                // Repaint to update the location of the camera.
                this.firePropertyChange(CAMERA_RESET_PROPERTY, null, new Boolean(true));

                return;
            }
            // During a scan or robotics session the request is dropped silently, with no message
            // and no cursor change.
            if (m_ScanManager.isScanInProcess() || RoboticsServerSocketManager.isActive())
		return;

            try
            {
                EventNotifier.notifyOthCursorWaitListeners();

                // The plate is loaded before the move, with false and a zero position.
                m_ScanManager.loadPlate(false, 0.0, 0.0, 0.0);
                m_ScanManager.getICCommands().moveXYTo(x, y, ScanManager.getSharedInstance().getCurrentLens());

                // The camera position is set to the target after the move, so the repaint fired
                // later shows the new location.
                m_Camera.setCameraPosition_cc(x, y);

                ChannelSetupInfo channelSetupInfo;

                // For restricted users, snapshot at the current filter and camera settings.
                if (BoxerAppWindow.getSharedInstance().getAccessState().isRestricted())
                {
                        ICScanner scanner = ICScanner.getSharedInstance();

                        channelSetupInfo = new ChannelSetupInfo(
                                                                                           scanner.getCurrentEmissionFilter().getFilterName(),
                                                                                           scanner.getCurrentExcitationFilter().getFilterName(),
                                                                                           scanner.getCamera().getExposure_sec());
                        // On top of the filters and exposure, the restricted path also copies
                        // laser power, aperture rows and edge confocal mode from the hardware's
                        // current state.
                        channelSetupInfo.setLaserPower_frac(scanner.getCurrentExcitationFilter().getLaserPower());
                        channelSetupInfo.setAperture_rows(scanner.getCamera().getShutterRows());
                        channelSetupInfo.setEdgeConfocalMode(scanner.getCamera().getEdgeConfocalMode());

                        CameraRoiSettings roi = scanner.getCamera().getRoiValue();
                        // One scanner binning value is passed as both X and Y binning.
                        int binning = scanner.getBinning();
                        // Listeners receive the exact settings as the new value before the
                        // snapshot is taken.
                        this.firePropertyChange(PREVIEW_PROPERTY, null, channelSetupInfo);

                        // Repaint to update the location of the camera.
                        this.firePropertyChange(CAMERA_RESET_PROPERTY, null, new Boolean(true));

                        m_ScanManager.justPsSnapShot(channelSetupInfo, roi, binning, binning);
                } else
                {
                    Wavelength wavelengthUsed = NonProtocolModel.getInstance().getCurrentWavelength();
                    // This uses SnapshotChannelAction's checks, binning and error handling for the
                    // current wavelength's index. That action sets and resets the cursor itself
                    // before this method resets it again.
                    SnapshotChannelAction.exec(ProtocolConfig.getCurrentProtocol().getWavelengthIndex(wavelengthUsed));
                }
            } catch(Exception ex)
            {
                    // Failures are only logged and passed to recovery, with no status message. The
                    // cursor reset below is outside the try block, so it also runs after an
                    // exception.
                    Debug.warn(this,"Snapshot failed",ex);
                    m_ScanManager.recoverFromException(ex);
            }
            EventNotifier.notifyOthCursorDefaultListeners();
	}
	else
	{
		try
		{
                    // In query mode a busy scanner or active robotics session skips everything,
                    // including the repaint.
                    if ( !m_ScanManager.isScanInProcess() && !RoboticsServerSocketManager.isActive() )
                    {
                        if (ICScanner.getSharedInstance().isInScannableArea(x, y))
                        {
                            m_ScanManager.getICCommands().moveXYTo(x, y, ScanManager.getSharedInstance().getCurrentLens());
                            // After a move inside the scannable area, the controller is asked for
                            // the camera position rather than having it set directly.
                            ICSController.getSharedInstance().queryCameraPosition();
                        }
                        else
			{
				// The repaint event below is fired whether or not the move happened.
				EventNotifier.notifyOthMainFrameRequestListeners( OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Plate/slide position", "Cannot move outside the scannable area" );
			}
                        // Repaint to update the location of the camera.
                        this.firePropertyChange(CAMERA_RESET_PROPERTY, null, new Boolean(true));
		    }
		} catch(Exception ex)
		{
		    // Move or query failures go to the scan manager's recovery, just as failures in
		    // snapshot mode do.
		    Debug.warn(this,"Failed to acquire an image at the current XY stage position", ex);
		    m_ScanManager.recoverFromException(ex);
                }
	}
}
}
