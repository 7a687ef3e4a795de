/*
 * Applies a chosen camera region of interest to both the shared scanner camera and the current
 * acquisition protocol. Item events enter through itemStateChanged, which wraps the work in
 * WORKING and COMPLETE notifications to local listeners. The static exec entry point runs the same
 * update on a new instance, so it sends no notifications. Without a current protocol only the
 * debug message is logged.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ChangeCameraRoiAction extends Component implements ItemListener
{
	/**
	 * Listeners here get WORKING before and COMPLETE after every item event, whether the item was
	 * selected or deselected; exec calls never reach them.
	 */
	public LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>> LocalWorkingEvents = new LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>>(LclWorkingListener.class);

	public static void exec(CameraRoiSettings cameraRoiSettings)
	{
		new ChangeCameraRoiAction().execute( cameraRoiSettings );
	}

	public void execute(CameraRoiSettings cameraRoiSettings)
	{
		//------------------------------------------------------------
		// Get access to the current acquisition protocol.
		//------------------------------------------------------------
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		//------------------------------------------------------------
		// Update the camera settings.
		//------------------------------------------------------------
	    Debug.info("Image size changed to: " + cameraRoiSettings.toString() );
		// The hardware camera and the protocol are updated together or not at all, so they stay in
		// step.
		if( protocol != null )
		{
	 		ICScanner.getSharedInstance().getCamera().setProtocolRoi( cameraRoiSettings );
	 		
			protocol.getCamera().setRoiValue( cameraRoiSettings );
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>( LclWorkingEvent.State.WORKING ) );
		
		// The finally block makes COMPLETE always follow WORKING, even if the cast or the update
		// throws.
		try
		{
			if( event.getStateChange() == ItemEvent.SELECTED )
			{
				// An item that is not a CameraRoiSettings throws ClassCastException here, and
				// COMPLETE is still sent.
				execute( (CameraRoiSettings)event.getItem() );
			}
		}
		finally
		{
			LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>( LclWorkingEvent.State.COMPLETE ) );
		}
	}
}
