package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * Defines a menu action which moves the stage from the current camera position
 * by one step in the given direction and takes a snapshot at the new position.
 */
public class MoveStageAction extends AbstractAction implements ActionListener
{
	/**
	 * Provides the direction to move as indicated by the
	 * keys involved.
	 */
	public enum MoveDirection {LEFT, UP, DOWN, RIGHT};

	
	/**
	 * Step size: NORMAL moves one panel, LARGE one well spacing of the current protocol's device,
	 * and SMALL a tenth of a panel.
	 */
	public enum MoveType {NORMAL, LARGE, SMALL};
	
	
	private MoveDirection m_MoveDirection = MoveDirection.LEFT;
	
	private ScanManager m_ScanManager = null;
	private ICScanner m_Scanner = null;

	
	/**
	 * Execute the MoveStageAction.
	 */
	public static void exec(MoveDirection direction, MoveType moveType)
	{
		// Each call builds a fresh instance, so the scan manager and scanner are looked up again
		// every time.
		new MoveStageAction(direction).execute(moveType);
	}


	/**
	 * Create the MoveStageAction.
	 */
	public MoveStageAction(MoveDirection value)
	{
		m_MoveDirection = value;
	}


	/**
	 * Ctrl moves by one well spacing, Ctrl+Shift by a tenth of a panel,
	 * otherwise by one panel.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		int modifier = event.getModifiers();
		MoveType moveType = MoveType.NORMAL;
		
		// Shift without Ctrl still gives a NORMAL move.
		if ((modifier & java.awt.event.InputEvent.CTRL_MASK) != 0)
		{
			if ((modifier & java.awt.event.InputEvent.SHIFT_MASK) != 0)
			{
				moveType = MoveType.SMALL;
			}
			else
			{
				moveType = MoveType.LARGE;
			}
		}
		
		execute(moveType);
	}


	/**
	 * Moves the stage by a step of the given type in this action's direction.
	 */
	public void execute(MoveType moveType)
	{
		// Allocate the scan manager if not yet done.
		if (null == m_ScanManager)
		{
			m_ScanManager = ScanManager.getSharedInstance();
		}

		// Allocate the scanner if not yet done.
		if (null == m_Scanner)
		{
			m_Scanner = ICScanner.getSharedInstance();
		}
		
		// If the scanning is in progress, then permit no more scan requests at
		// this time.
		if (m_ScanManager.isScanInProcess() || RoboticsServerSocketManager.isActive())
		{
			// The request is dropped without any message while a scan runs or the robotics server
			// is active.
			return;
		}
		
		try
		{
			// Get the current positional information from the camera.
			ICCamera camera = m_Scanner.getCamera();
			// The step sizes below are in micrometres and are added straight to these positions.
			double xPos = camera.getCameraPositionX_cc();
			double yPos = camera.getCameraPositionY_cc();
			double panelWidth_um = camera.getPanelWidth_um();
			double panelHeight_um = camera.getPanelHeight_um();
			
			if (moveType == MoveType.LARGE)
			{
				AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
				
				if (null != currentProtocol)
				{
					IDevice device = currentProtocol.getDevice();
					
					if (null != device)
					{
						// Spacing is in millimetres, so a 9 mm spacing gives a 9000 um step. With
						// no protocol or no device, LARGE falls back to one full panel.
						panelWidth_um = device.getWellSpacingHorizontal_MM()*1000D;
						panelHeight_um = device.getWellSpacingVertical_MM()*1000D;
					}
				}
			}
			else if (moveType == MoveType.SMALL)
			{
				// For example, a 600 um wide panel gives a 60 um step.
				panelWidth_um *= 0.1d;
				panelHeight_um *= 0.1d;
			}
			
			// Determine the new position on the plate based on the direction to
			// move the stage.
			switch (m_MoveDirection)
			{
				case LEFT:
					xPos -= panelWidth_um;
					break;

				case RIGHT:
					xPos += panelWidth_um;
					break;

				case UP:
					// UP lowers y, so y grows downward on the stage.
					yPos -= panelHeight_um;
					break;

				case DOWN:
					yPos += panelHeight_um;
					break;
			}
			
			// Make sure that the position is within the scannable area of the stage.
			if (m_Scanner.isInScannableArea(xPos, yPos))
			{
				// Move the plate to the new position.
				m_ScanManager.getICCommands().loadPlate();
				// The camera position is saved only after the move is issued. An out-of-area
				// target moves nothing and keeps the old position.
				m_ScanManager.getICCommands().moveXYTo(xPos, yPos);

				// Save the new camera position.
				camera.setCameraPosition_cc(xPos, yPos);
				
				// The snapshot channel is the current wavelength's index within the current
				// protocol.
				Wavelength wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
				
				// Immediately take a snapshot of the position with the current wavelength.
				AcquisitionProtocol snapshotProtocol = ProtocolConfig.getCurrentProtocol();
				
				if (null != snapshotProtocol)
				{
					SnapshotChannelAction.exec(snapshotProtocol.getWavelengthIndex(wavelength));
				}
			}
			else
			{
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Plate/slide position", "Cannot move outside the scannable area");
			}
		}
		catch (Exception e)
		{
			// Move and snapshot failures alike end up here and are handed to the scan manager for
			// recovery.
			Debug.warn(this, "Snapshot failed", e);
			m_ScanManager.recoverFromException(e);
		}
	}
}
