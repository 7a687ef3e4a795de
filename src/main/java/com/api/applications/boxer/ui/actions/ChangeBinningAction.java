/*
 * Applies a camera binning value to the current protocol and to the scanner. The value comes
 * either directly through exec or from a combo-box item selection. Handling of a selection is
 * bracketed by WORKING and COMPLETE events sent to local listeners.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ChangeBinningAction extends Component implements ItemListener {
    // data members
    //
    public LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>> LocalWorkingEvents = new LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>>(LclWorkingListener.class);


	public static void exec(int binning) {
		new ChangeBinningAction().execute(binning);
	}

	/**
	 * Does nothing when no protocol is current. Otherwise the protocol's camera stores the value,
	 * and the scanner receives the camera's own binning value rather than the raw argument.
	 */
	public void execute(Integer binning){
		final AcquisitionProtocol acquisitionProtocol = ProtocolConfig.getCurrentProtocol();
		Debug.info("Binning changed to: " + binning);
		if (null != acquisitionProtocol){
			acquisitionProtocol.getCamera().setBinning(binning);
			ICScanner.getSharedInstance().setBinning(acquisitionProtocol.getCamera().getBinningValue());
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Fire an event indicating the work has begun
		this.LocalWorkingEvents.notifyListeners(new LclWorkingEvent<Void>(LclWorkingEvent.State.WORKING));
		
		try {
			// Deselection events produce only the WORKING and COMPLETE notifications.
			if (   e.getStateChange() == ItemEvent.SELECTED) {
				String binningLabel = (String) e.getItem();
				// Takes the text before the first space: "2 x 2" gives 2, and "0 x 0" is raised to
				// 1. A label without a space makes substring throw, and the finally block still
				// sends COMPLETE.
				int binningIndx = binningLabel.indexOf(" ");
				int binning = Integer.parseInt(binningLabel.substring(0, binningIndx));
				binning = binning < 1 ? 1 : binning;
				execute(binning);
			}
		}
		finally {
			// Let the world know the work is finished
			this.LocalWorkingEvents.notifyListeners(new LclWorkingEvent<Void>(LclWorkingEvent.State.COMPLETE));
		}
	}
}	// end class ChangeBinningAction
