/*
 * Assigns a device picked in a selection control to the current acquisition protocol, after the
 * main window checks it against the protocol's objective lens and laser autofocus state.
 * itemStateChanged unwraps DeviceWrapper items and passes the device to execute, with WORKING and
 * COMPLETE notifications around it. A rejected or unusable choice produces a VETOED event carrying
 * the device the protocol still holds.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.devicemanager.DeviceWrapper;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ChangeDeviceAction extends Component implements ItemListener
{
	public LocalEventNotifier<LclWorkingEvent<IDevice>, LclWorkingListener<IDevice>> LocalWorkingEvents = new LocalEventNotifier<LclWorkingEvent<IDevice>, LclWorkingListener<IDevice>>(LclWorkingListener.class);

	public ChangeDeviceAction()
	{

	}
	
	public void execute(IDevice device)
	{
		AcquisitionProtocol currentPCL = ProtocolConfig.getCurrentProtocol();
		
		// Without a current protocol there is nothing to assign the device to
		if( currentPCL == null )
		{
			return;
		}
		
		// While the main window is not ready the check is skipped and the device is accepted.
		// Short-circuit evaluation means getSharedInstance is only called once the window is
		// ready.
		if( !BoxerAppWindow.isReady() ||
			   BoxerAppWindow.getSharedInstance().isPlateObjectiveLAFComboValid(device,
                                                                                 currentPCL.getObjectiveLensInfo(),
                                                                                 currentPCL.getLaserAutoFocus().isEnabled()) )
		{
			currentPCL.setDevice( device );
		}
		else
		{
			// setDevice was not called, so getDevice still returns the previous device and the
			// veto reports it.
			LocalWorkingEvents.notifyListeners( new LclWorkingEvent<IDevice>( LclWorkingEvent.State.VETOED, currentPCL.getDevice() ) );
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		// WORKING and COMPLETE carry a null device; only VETOED events carry one.
		LocalWorkingEvents.notifyListeners( new LclWorkingEvent<IDevice>( LclWorkingEvent.State.WORKING, (IDevice)null ) );
		
		try
		{
			// A deselection returns early, but the finally block still sends COMPLETE, so each
			// event yields a WORKING and COMPLETE pair.
			if( event.getStateChange() != ItemEvent.SELECTED )
			{
				return;
			}
			if( event.getItem() instanceof DeviceWrapper )
			{
		    	DeviceWrapper wrapper = (DeviceWrapper)event.getItem();
					execute( wrapper.getDevice());
			}
			//------------------------------------------------------------
			// The selected item is not a device wrapper, so veto the
			// change and report the protocol's current device.
			//------------------------------------------------------------
			else
			{
				AcquisitionProtocol currentPCL = ProtocolConfig.getCurrentProtocol();
				// With no current protocol, a non-wrapper item is neither applied nor vetoed;
				// listeners see only WORKING and COMPLETE.
				if( currentPCL != null )
				{
					LocalWorkingEvents.notifyListeners( new LclWorkingEvent<IDevice>( LclWorkingEvent.State.VETOED, currentPCL.getDevice() ) );
				}
			}
		}
		finally
		{
			LocalWorkingEvents.notifyListeners( new LclWorkingEvent<IDevice>( LclWorkingEvent.State.COMPLETE, (IDevice)null ) );
		}
	}		
}
