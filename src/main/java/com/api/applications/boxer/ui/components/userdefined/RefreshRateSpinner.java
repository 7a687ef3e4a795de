/*
 * Spinner for how often the acquisition display refreshes (every Nth image), limited to 1..100 in
 * steps of 1. It pushes user changes to the shared PerformanceManager and follows "refresh_rate"
 * performance-setting events. When built with skipAddEventListener true, it still follows those
 * events but never writes back.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RefreshRateSpinner extends BoxerNumberSpinner implements OthPerformanceSettingListener {

	public static final String toolTip = "<HTML>Refresh the acquisition display every Nth image. Use 1 to view every image. Use larger numbers for better acquisition performance."
			+"<BR>"
			+"<I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)";
	
	public RefreshRateSpinner() {
		this(false);
	}
	
	public RefreshRateSpinner(boolean skipAddEventListener) {
		// The model starts at 1, with a minimum of 1, a maximum of 100 and a step of 1.
		super(new BoxerSpinnerNumberModel(1, 1, 100, 1));
		this.enforceLimits(true);
		this.setToolTipText(toolTip);
		if (!skipAddEventListener) {
			this.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The cast relies on the model holding only Integer values; the event handler
					// below keeps that true.
					Integer value = (Integer) getValue();
					PerformanceManager.getSharedInstance().setRefreshRate(value);
				}
			});
		}
		// This registration happens whether or not the change listener was skipped.
		EventNotifier.addOthPerformanceSettingEventListener(this);
	}

	@Override
	public void evtOthPerformanceSetting(OthPerformanceSettingEvent e) {
		// The instanceof guard ensures that only Integer values reach setValue, which keeps the
		// cast in the change listener valid.
		if (e.getProperty().equals("refresh_rate") &&
				e.getValue() instanceof Integer) {
			setValue(e.getValue());
		}
	}
	
}
