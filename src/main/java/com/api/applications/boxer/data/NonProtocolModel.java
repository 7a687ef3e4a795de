package com.api.applications.boxer.data;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthUIModeListener;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Manages some model information not captured in other (protocol related) model objects.
 */
public class NonProtocolModel extends Component implements IcsScannerStatusListener,
		PclChannelListListener, PclChannelModifiedListener,
		PclObjectiveLensListener, CrtProtocolListener
{
	/**
	 * TRUE and WITHSAVE are separate states, and each of isMiniScanInProgress and
	 * isMiniScanInProgressWithSave is true for only one of them.
	 */
	public enum MiniScanInProgress { TRUE, WITHSAVE, FALSE };

	public static double ZPOSITION_DEFAULT   = 2525;   // Replaced by the camera position when the model is created.
	public static double ZSTEP_DEFAULT       =    1;   // Default Z-positioning step size.
    public static double ZSTEP_MIN_DEFAULT   =    0.1; // Minimum Z-positioning step size.
    public static double ZSTEP_MAX_DEFAULT   =  100; // Maximum Z-positioning step size.

	private static NonProtocolModel s_Instance = null;

	private double           m_ZStep = ZSTEP_DEFAULT;
	private double           m_ZPosition_cc = ZPOSITION_DEFAULT;
	private ICScanner        m_ScannerModel;
	private ICCamera         m_Camera;
	private MiniScanInProgress m_MiniScanInProgress = MiniScanInProgress.FALSE;
	private Wavelength       m_CurrentWavelength = null;
	private OthUIModeListener.UIMode m_UIMode = OthUIModeListener.UIMode.NORMAL;
	private String           m_CurrentProtocolPageName = null;
	private boolean          m_IsStartupSnapshot       = false;
	private boolean          m_IsMemoryLimitedMode     = false;
	private boolean          m_BurstTestInProgress     = false;

	private int m_CallCounter = 0;
	// When set, aperture changes don't reset the channel's edge width.
	public boolean s_DontResetEdgeWidth = false;

	/**
	 * Get the shared instance of the model
	 */
	public static NonProtocolModel getInstance()
	{
		// The first call constructs the model, which reads the camera z position and subscribes to
		// five event streams. Later calls return that same object.
		if (s_Instance == null)
		{
			s_Instance = new NonProtocolModel();
		}

		return s_Instance;
	}

	/**
	 * Private constructor to prevent instantiation
	 */
	private NonProtocolModel()
	{
		m_ScannerModel = ICScanner.getSharedInstance();
		m_Camera = m_ScannerModel.getCamera();
		// The camera's actual z position overrides ZPOSITION_DEFAULT, so the default only matters
		// until this line runs.
		m_ZPosition_cc = m_Camera.getCameraPositionZ_cc();

		EventNotifier.addIcsScannerStatusEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclChannelListEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);
		EventNotifier.addPclChannelModifiedEventListener (this);
	}

	/**
	 * Returns <code>true</code> if the current protocol changed before the main window
	 * was ready and while the stage was outside the scannable area, until the current
	 * wavelength has been updated for that protocol.
	 */
	public boolean isStartupSnapshot()
	{
		return m_IsStartupSnapshot;
	}


	@Override
	public void evtIcsScannerStatus(IcsScannerStatusEvent a_Event)
	{
		// Take over the camera's z position without sending a move command.
		if (a_Event != null)
		{
			// Only event ID 0 copies the camera position. Passing false stores it without clipping
			// or moving the camera.
			if (a_Event.getEventID() == 0)
			{
				double z = m_Camera.getCameraPositionZ_cc();
				this.setZPosition_cc(z,false);
			}
		}
	}
	/**
	 *  Gets the current z step size
	 */
	public double getZStep()
	{
		return m_ZStep;
	}

	/**
	 *  Gets the current z position
	 */
	public double getZPosition_cc()
	{
		return m_ZPosition_cc;
	}

	/**
	 *  Sets the current z step size
	 */
	public void setZStep(double zStep)
	{
		// An exact comparison; setting the same step sends no notification. ZSTEP_MIN_DEFAULT and
		// ZSTEP_MAX_DEFAULT are not checked here.
		if (zStep != m_ZStep)
		{
			m_ZStep = zStep;
			EventNotifier.notifyCrtZStepListeners(new Double(m_ZStep));
		}
	}

	/**
	 *  Sets the current z position
	 */
	public boolean setZPosition_cc(double zPosition_cc)
	{
		return setZPosition_cc(zPosition_cc, true);
	}

	public boolean setZPosition_cc(double zPosition_cc, boolean sendCommand)
	{
		// Differences under 0.00001 count as no change, so 2525.000004 against 2525 returns true
		// with no command and no notification.
		if (Math.abs(m_ZPosition_cc - zPosition_cc) < 0.00001)
		{
			return true;
		}
		try
		{
			if (sendCommand)
			{
                ICSlide slide = m_ScannerModel.getSlide();
                // Clipping happens only when a command is sent. The clipped value, not the
                // requested one, is stored and passed to listeners.
                zPosition_cc = ICCommands.clipZCoord_cc(zPosition_cc, slide, ScanManager.getSharedInstance().getCurrentLens());
				// If the move fails, the stored position stays the same and z listeners are not
				// notified.
				if (!_moveZ(zPosition_cc, slide))
				{
					return false;
				}
			}
			m_ZPosition_cc = zPosition_cc;
			EventNotifier.notifyCrtZListeners(m_ZPosition_cc);
			return true;
		}
		catch (Exception ex)
		{
			Debug.warn(this, "Unable to set z position: ", ex);
			return false;
		}
	}

	public boolean isBurstTestInProgress()
	{
		return m_BurstTestInProgress;
	}

	public void setBurstTestInProgress(boolean burstTestInProgress)
	{
		m_BurstTestInProgress = burstTestInProgress;
	}

	public boolean isMiniScanInProgress()
	{
        return (m_MiniScanInProgress == MiniScanInProgress.TRUE);
	}

	public boolean isMiniScanInProgressWithSave()
	{
        return (m_MiniScanInProgress == MiniScanInProgress.WITHSAVE);
	}

	public void setMiniScanInProgress(MiniScanInProgress miniScanInProgress)
	{
		m_MiniScanInProgress = miniScanInProgress;
	}

	public OthUIModeListener.UIMode getUIMode()
	{
		return m_UIMode;
	}

	public void setUIMode(OthUIModeListener.UIMode newUIMode)
	{
		if (newUIMode != m_UIMode)
		{
			m_UIMode = newUIMode;
			EventNotifier.notifyOthUIModeListeners(m_UIMode);
		}
	}

	public String getCurrentProtocolPageName()
	{
		return m_CurrentProtocolPageName;
	}

	public void setCurrentProtocolPageName(String currentProtocolPageName)
	{
		// Listeners are notified even when the name has not changed.
		m_CurrentProtocolPageName = currentProtocolPageName;
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PROTOCOL_PAGE_CHANGED,
												   m_CurrentProtocolPageName, null);
	}

	/**
	 * Gets the current wavelength property. If the wavelength is active this
	 * means that the corresponding optical components are set where the
	 * light path is on the stage.
	 *
	 * @return The current wavelength or <code>null</code> if none of the
	 *            protocols wavelengths are active.
	 */
	public Wavelength getCurrentWavelength()
	{
		return m_CurrentWavelength;
	}

	public void setCurrentWavelength(Wavelength currentWavelength)
	{
		// This compares by reference, so an equal but distinct Wavelength object is still applied.
		if (m_CurrentWavelength == currentWavelength)
		{
			return;
		}

		m_CurrentWavelength = currentWavelength;
		// Clearing to null changes neither the filters nor the channel listeners.
		if (currentWavelength != null)
		{
			ICScanner.getSharedInstance().setFilters(
				currentWavelength.getExFilterName(),
				currentWavelength.getEmFilterName());
			EventNotifier.notifyCrtChannelListeners(currentWavelength);
		}
	}

	public boolean isMemoryLimitedMode()
	{
		return m_IsMemoryLimitedMode;
	}

	public void setMemoryLimitedMode(boolean isMemoryLimitedMode)
	{
		if (m_IsMemoryLimitedMode != isMemoryLimitedMode)
		{
			m_IsMemoryLimitedMode = isMemoryLimitedMode;
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.MEMORY_LIMITED_MODE,
				!isMemoryLimitedMode, isMemoryLimitedMode);
		}
	}


	/**
	 *
	 * Moves the camera to the given z position and snaps a picture with the
	 * settings of the current channel.
	 */
	private boolean _moveZ(double zPosition_cc, ICSlide slide)
	{
		// When the window is not ready, this returns false without a message, so the caller keeps
		// the old z position.
		if (!BoxerAppWindow.isReady())
		{
			return false;
		}
		BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
		if (!m_ScannerModel.isStageInScannableArea())
		{
			mainFrame.displayErrorMessage(
				"Cannot move z position",
				"The plate is not within the scannable area");
			return false;
		}

		ICScanner.getSharedInstance();
		ICSController icsController = ICSController.getSharedInstance();
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		boolean result = false;

		// If there is no wizard or current protocol, result stays false and no snapshot is taken.
		if ((BoxerAppWindow.isReady())
			&& (BoxerAppWindow.getProtocolEditorWizardUI() != null)
			&& (protocol != null))
		{
			ChannelSetupInfo channelInfo = BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfo(
				protocol.getWavelengthIndex(getCurrentWavelength()));

            // Snap with a copy of the channel info whose focus offset is 0um, so that
            // no focus offset is applied when the z position is changed from outside
            // the protocol workflow.
            ChannelSetupInfo newInfo = new ChannelSetupInfo(channelInfo);
            // The change is made on a copy, so the protocol's own channel keeps its focus offset.
            newInfo.setFocusOffset_um(0.0);

			// Set the laser power, shutter rows and edge confocal mode before snapping the picture.
			if (BaseApplication.getInstance().isConfocal())
			{
				ICScanner.getSharedInstance().setLaserPower(
					newInfo.getExFilterName(), newInfo.getLaserPower_frac());
				ICScanner.getSharedInstance().setShutterRows(newInfo.getAperture_rows());
				ICScanner.getSharedInstance().setEdgeConfocalMode(newInfo.getEdgeConfocalMode());
			}

			CameraRoiSettings roi = protocol.getCamera().getRoiValue();
			int binning = protocol.getCamera().getBinningValue();

			result = icsController.moveToZTakeSnapshot(zPosition_cc, slide, newInfo,  roi, binning);

			if (result)
			{
				BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel().refreshFirstChannelZPositionInfo();
			}
		}

		return result;
	}

	@Override
	public void evtPclChannelList(final PclChannelListEvent evt)
	{
		if (!evt.isFromCurrentProtocol())
		{
			return;
		}

		// Runs later on the Swing event thread. The event is handed over through the runnable's
		// args.
		SwingUtilities.invokeLater(new RunnableWithArgs(evt)
		{
			/**
			 * Keeps the current wavelength within the protocol's channel list.
			 */
			@Override
			public void run()
			{
				PclChannelListEvent evt =(PclChannelListEvent) getArgs()[0];
				// An empty list clears the wavelength. Otherwise the current wavelength is kept
				// while the protocol still contains it, and the first channel is chosen if not.
				if (evt.getChannels().size() > 0)
				{
					AcquisitionProtocol protocol = evt.getProtocol();
					if (protocol.getWavelengthIndex(getCurrentWavelength()) < 0)
					{
						setCurrentWavelength(evt.getChannels().get(0));
					}
				}
				else
				{
					setCurrentWavelength(null);
				}
			}
		});
	}


	@Override
	public void evtCrtProtocol(final CrtProtocolEvent evt)
	{
		if (!evt.isFromCurrentProtocol())
		{
			return;
		}

		// This is computed at once, outside invokeLater. It stays true until the queued runnable
		// below has set the wavelength.
		m_IsStartupSnapshot = (!BoxerAppWindow.isReady() && !ICScanner.getSharedInstance().isStageInScannableArea());
		// Here the window is ready, so m_IsStartupSnapshot was just set to false and needs no
		// reset on this early return.
		if (BoxerAppWindow.isReady() && BoxerAppWindow.getSharedInstance().isValidatingProtocolChain())
		{
			// If validating protocol chains then do not change the wavelength.
			return;
		}
		SwingUtilities.invokeLater(new RunnableWithArgs(evt)
		{
			/**
			 * Selects the first wavelength of the new protocol.
			 */
			@Override
			public void run()
			{
				CrtProtocolEvent evt = (CrtProtocolEvent) getArgs()[0];
				if (evt.getProtocol().getWavelengths().size() > 0)
				{
					setCurrentWavelength(evt.getProtocol().getWavelengths().get(0));
				}
				else
				{
					setCurrentWavelength(null);
				}
				// This is cleared after setCurrentWavelength, so listeners notified during that
				// call still see true.
				m_IsStartupSnapshot = false;
			}
		});
	}


	@Override
	public void evtPclObjectiveLens(PclObjectiveLensEvent evt)
	{
		// Objective changes are ignored while no wavelength is current.
		if ((!evt.isFromCurrentProtocol()) || (m_CurrentWavelength == null))
		{
			return;
		}

		if (BaseApplication.getInstance().isConfocal())
		{
			// If we're loading a protocol, don't change the settings.
			if (ProtocolConfig.getCurrentProtocol().getProtocolState() == AcquisitionProtocol.ProtocolState.LOADING)
			{
				return;
			}

			ProtocolConfig.getCurrentProtocol().resetConfocalEdgeWidths(
				"The edge widths have been reset to the default due to a change in the objective setting.");
		}
	}

	@Override
	public void evtPclChannelModified(final PclChannelModifiedEvent evt)
	{
		// This flag suppresses the reset for every event, before any other check.
		if (s_DontResetEdgeWidth)
		{
			return;
		}

		if (!evt.isFromCurrentProtocol())
		{
			return;
		}

		// Only handle changes of the aperture setting.
		if (evt.getReason() == PclChannelModifiedEvent.Reason.APERTURE_SETTING)
		{
			Wavelength changedWavelength = evt.getChannel();
			if (changedWavelength == null)
			{
				return;
			}
			if (changedWavelength.getIndex() < 0)
			{
				return;
			}

			// On confocal systems a custom edge width is reset to the default.
			if (BaseApplication.getInstance().isConfocal())
			{
				// The reset writes -1, and the message is sent only when the width was not already
				// -1.
				final boolean change = changedWavelength.getEdgeConfocalWidth() != -1;
				if (change)
				{
					changedWavelength.setEdgeConfocalWidth(-1);
					EventNotifier.notifyOthMainFrameRequestListeners(
						OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
						"Using Default Edge Width",
						"The channel's edge width has been reset to the default due" +
						" to a change in the aperture setting.");
				}
			}
		}
	}

}
