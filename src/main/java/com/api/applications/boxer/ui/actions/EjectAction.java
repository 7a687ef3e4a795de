/*
 * Loads the scanner's plate or slide when the door is open and ejects it when the door is closed.
 * actionPerformed posts a status message, a wait cursor and a LOAD_EJECT_START event, then runs
 * execute on a SwingWorker thread. execute reads the door state again itself and, for a load,
 * centres on well A01 and may run laser autofocus. A failure is reported on the event thread and
 * handed to ScanManager recovery; done restores the cursor and sends LOAD_EJECT_END, adding a
 * completion status only when nothing was thrown.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICLoadStatus;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class EjectAction
			 extends AbstractAction
{
	public EjectAction()
	{
		
	}
	
	/*
	 * ============================================
	 * "Eject" Behavior
	 * ============================================
	 */

	public void execute()
		   throws Exception
	{
		// the load status only tells open from closed
		BoxerConfigConstants.DoorState doorState = ICScanner.getSharedInstance().getLoadStatus().isDoorOpen()
				? BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED
				: BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED;
		// Only the two unlocked states can arise here, so a closed door leads to eject and an open
		// door to load.
		switch (doorState)
		{
			case DOOR_OPEN_UNLOCKED:
				// If the current protocol's device has no well keyed A01, the open-door case does
				// nothing and raises no error.
				WellInfo wellInfo = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get("A01");
				if (wellInfo != null)
				{
					// current plate has the expected A01 position
					double wellCenterX_um = wellInfo.getCenterPositionX_um();
					double wellCenterY_um = wellInfo.getCenterPositionY_um();
					double defaultReloadZ_sc = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc();
					ScanManager.getSharedInstance().loadPlate(true, wellCenterX_um, wellCenterY_um, defaultReloadZ_sc);
					
					boolean bActivateAutoFocus = false;
							
					// Autofocus is considered only with laser autofocus present, no active
					// robotics connection and a lens whose immersion type is not "water";
					// otherwise it stays off.
					if (BaseApplication.getInstance().hasLaserAF() &&
						!RoboticsServerSocketManager.isActive() &&
						!ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water"))
					{
						// confirm perform autofocus
						if (ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um() > 1000.0)
						{
							// long working-distance objective
							bActivateAutoFocus = true;
						}
						else
						{
							// short working-distance objective
							final String AUTO_FOCUS_REQUESTED_MSG = "<HTML>The current objective lens has a short working-distance (%.2f mm).<BR><BR>Perform laser autofocus?";
							// Lenses at or under 1000 µm ask the user first; for example, 800 µm
							// is shown in the dialog as 0.80 mm.
							int iResponse = JOptionPane.showConfirmDialog(
									null, 
									String.format(AUTO_FOCUS_REQUESTED_MSG,
												  ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um() / 1000.0),
									"Autofocus During Load?", 
									JOptionPane.YES_NO_OPTION);
							// Only Yes enables autofocus; No or closing the dialog leaves it off.
							bActivateAutoFocus = ((iResponse == JOptionPane.YES_OPTION) ? true : false);
						}
					}
					
					if (bActivateAutoFocus)
					{
						// Runs after loadPlate, so focus is taken at the A01 position just loaded.
						ScanManager.getSharedInstance().performLaserAutoFocus(ProtocolConfig.getCurrentProtocol());
					}
				}//if ( wellInfo != null )
			break;
		case DOOR_CLOSED_LOCKED:
		case DOOR_CLOSED_UNLOCKED:
			ScanManager.getSharedInstance().eject();
			break;
		default:
			break;
			
		}
		return;
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		final ICLoadStatus loadStatus = ICScanner.getSharedInstance().getLoadStatus();
		
		if (loadStatus.isDoorOpen())
		{
			// door is open
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
				"Loading plate/slide...",
				null);
		}
		else
		{
			// door is closed [locked or unlocked]
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
				"Ejecting plate/slide...",
				null);
		}
		
		EventNotifier.notifyOthCursorWaitListeners();
		// This start event is matched by the LOAD_EJECT_END sent from done, whether or not the
		// operation fails.
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.LOAD_EJECT_START,
														 0,
														 null);
		
		// run the load/eject in a background thread
		new SwingWorker<Void, Void>(){
			
			// Set on the worker thread when execute throws, and read later by done to suppress the
			// completion message.
			boolean failed = false;
			@Override
			protected Void doInBackground() throws Exception {
				 // Call from doInBackground to keep off the EDT
				Thread.currentThread().setName("EjectBThread");
				try {
					// Exceptions are caught here, so doInBackground returns normally and the
					// worker never carries the failure; the failed flag is the only signal done
					// gets.
					EjectAction.this.execute();
					
				}  catch (final Exception exc) {
					this.failed = true;
					// The exception reaches the event thread through RunnableWithArgs and is read
					// back from getArgs()[0].
					SwingUtilities.invokeLater(new RunnableWithArgs(exc) {
						@Override
						public void run()
						{
							Exception e = (Exception ) this.getArgs()[0];
							String title = "Unable to load or eject plate/slide";
							String message = e.getMessage();
							Debug.warn(this, title, e);
							EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
												 title+" : "+ message,
												 null);
							EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.ERROR_MESSAGE_REQUEST,
									 title + "\n" + message,
									 null);

							ScanManager.getSharedInstance().recoverFromException(e);
							
						}
					});
				}
				return null;
			
			}

			@Override
			protected void done() {
				
				// Posting through invokeLater puts this after any error runnable already queued by
				// doInBackground, so the error report and recovery come before LOAD_EJECT_END.
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						// GUI code goes here
						EventNotifier.notifyOthCursorDefaultListeners();
						// The door is queried again here, after the operation, so an open door
						// gives "Unload completed." and a closed one "Load completed."
						if (!failed)
							EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
									(loadStatus.isDoorOpen() ? "Unload" : "Load") + " completed." ,
									null);
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.LOAD_EJECT_END,
								 0,
								 null);
						
					};
									
				});
					
			} ;

		}.execute();

	}
}
