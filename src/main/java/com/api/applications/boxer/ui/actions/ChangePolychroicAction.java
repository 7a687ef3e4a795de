/*
 * Sets the polychroic mirror of an acquisition protocol and of the scan manager in one step. Both
 * static exec methods and the single-argument execute end in execute(protocol, polychroic), which
 * takes the current protocol when none is given. itemStateChanged wraps that call in WORKING and
 * COMPLETE notifications. A null mirror clears the protocol's polychroic and is passed on to the
 * scan manager as null.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ChangePolychroicAction extends Component implements ItemListener
{
	public LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>> LocalWorkingEvents = new LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>>(LclWorkingListener.class);

	/**
	 * The static entry points use a new instance, so no listener hears about these calls.
	 */
	public static void exec(AcquisitionProtocol protocol, ICPolychroicMirror polychroic)
	{
		new ChangePolychroicAction().execute(protocol, polychroic);
	}

	public static void exec(ICPolychroicMirror polychroic)
	{
		new ChangePolychroicAction().execute(polychroic);
	}

	public void execute(ICPolychroicMirror polychroic)
	{
		execute(ProtocolConfig.getCurrentProtocol(), polychroic);
	}

	public void execute( AcquisitionProtocol protocol, ICPolychroicMirror polychroic  )
	{
		if( protocol != null )
		{
		    //------------------------------------------------------------
		    // Update the shared instance with the new polychroic.
		    //------------------------------------------------------------
		    if( polychroic != null )
		    {
				Debug.info("Polychroic changed to: " + polychroic.getDisplayedName() );
			}
			// The protocol gets a new Polychroic built from the mirror's displayed name and name,
			// not the mirror object; null clears it.
			protocol.setPolychroic( ( polychroic != null ) ? new Polychroic(protocol, polychroic.getDisplayedName(), polychroic.getName() ) : null );
			// This runs only when a protocol exists, so a null protocol leaves the scan manager
			// unchanged as well.
			ScanManager.getSharedInstance().setPolychroic( polychroic );
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>( LclWorkingEvent.State.WORKING, (Void)null ) );

		// The finally block guarantees COMPLETE after WORKING, including for deselection events
		// and failed casts.
		try
		{
			if( event.getStateChange() == ItemEvent.SELECTED )
			{
				execute( (ICPolychroicMirror)event.getItem() );
			}
		}
		finally
		{
			LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>( LclWorkingEvent.State.COMPLETE, (Void)null ) );
		}
	}
}
