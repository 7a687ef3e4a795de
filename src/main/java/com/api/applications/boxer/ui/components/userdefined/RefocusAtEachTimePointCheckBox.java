/*
 * Check box that shows and edits the current protocol's "refocus at each time point" flag on its
 * software autofocus. It enables itself only when an autofocus mode and a usable time schedule
 * allow it. User clicks write the flag into the protocol. Protocol, autofocus, time-schedule and
 * plate-map events re-read the state through _checkStatus. A listening flag is cleared while the
 * box itself writes to or loads from the protocol, so events arriving during those updates are
 * ignored. The box registers itself with EventNotifier when it is constructed.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.events.PclHwafListener;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.events.PclSwafEvent;
import com.api.applications.boxer.events.PclSwafListener;
import com.api.applications.boxer.events.PclTimeScheduleEvent;
import com.api.applications.boxer.events.PclTimeScheduleListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class RefocusAtEachTimePointCheckBox extends JCheckBox implements CrtProtocolListener,
																PclHwafListener, PclSwafListener,
																PclTimeScheduleListener, PclPlateMapListener {

	/**
	 * Each of the five event handlers checks this flag first. It is false only inside the click
	 * handler and updateGuiInfoFromProtocol, and both restore it in a finally block so an
	 * exception cannot leave events ignored for good.
	 */
	private boolean 						m_IsListening = true;
	
	public RefocusAtEachTimePointCheckBox()	{
		super("Refocus at each Time Point");
		this.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_IsListening = false;
				try {
					AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
					// With no current protocol, a click changes only the box and nothing is
					// stored.
					if (protocol != null) {
						//Update protocol
						protocol.getSoftwareAutofocus().setRefocusEachTimePoint(isSelected());
				
						//Issue a performance warning if using refocus with an enabled AFAP time series
						if (isSelected() && 
								 protocol.getPlateMap() != null && 
								 protocol.getPlateMap().getTimeSchedule() != null && 
								 protocol.getPlateMap().getTimeSchedule().isEnabled() && 
								 protocol.getPlateMap().getTimeSchedule().isAFAPMode()) {
							// This is only a status message request; the refocus setting has
							// already been stored and is not undone.
							EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
									"Performance Notice",
									"Using Refocus At Each Time Point with an As Fast As Possible time series is not recommended. Performance will be degraded.");
						}
					}
				} finally {
					m_IsListening = true;
				}
			}
		});
		
		// Registration happens once per instance, so every constructed box receives all five event
		// kinds from here on.
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclHwafEventListener(this);
		EventNotifier.addPclSwafEventListener(this);
		EventNotifier.addPclTimeScheduleEventListener(this);
		EventNotifier.addPclPlateMapEventListener(this);
	}
	
	/**
	 * Only NORMAL call reasons that concern the current protocol are acted on; other reasons are
	 * ignored.
	 */
	public void evtPclHwaf(PclHwafEvent e) {
		if (e.getCallReason() == PclHwafEvent.CallReason.NORMAL &&
				m_IsListening &&
				e.isFromCurrentProtocol()) {
			_checkStatus();
		}
	}
	
	public void evtPclSwaf(PclSwafEvent e) {
		if (m_IsListening &&
				e.isFromCurrentProtocol()) {
			_checkStatus();
		}
	}

	public void evtCrtProtocol(CrtProtocolEvent e) {
		if (m_IsListening) {
			_checkStatus();
		}
	}

	public void evtPclTimeSchedule(PclTimeScheduleEvent e) {
		if (m_IsListening) {
			_checkStatus();
		}
	}
	
	/**
	 * Plate map events matter only when a new time schedule was attached, because the enable rule
	 * reads that schedule.
	 */
	public void evtPclPlateMap(PclPlateMapEvent e) {
		if (m_IsListening &&
			e.getReason() == PclPlateMapEvent.Reason.NEW_TIME_SCHEDULE) {
			_checkStatus();
		}
	}

	/**
	 * This loads only the checked state and leaves enabled state alone. JCheckBox.setSelected
	 * fires no action event, so the click handler does not write the value back.
	 */
	public void updateGuiInfoFromProtocol() {
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null) {
			m_IsListening = false;
			try {
				SoftwareAutoFocus swaf = protocol.getSoftwareAutofocus();
				if (swaf != null) {
					setSelected(swaf.isRefocusEachTimePoint());
				}
			} finally {
				m_IsListening = true;
			}
		}
	}
	
	public void lockUI() {
		setEnabled(false);
	}
	
	/**
	 * Unlocking does not simply enable the box; _checkStatus recomputes the state, so the box can
	 * stay disabled.
	 */
	public void unlockUI() {
		_checkStatus();
	}
	
	/**
	 * Both branches reduce to the same rule: the box is enabled only if an autofocus mode is on
	 * and the time schedule exists, is enabled and is not in burst mode. For example, software
	 * autofocus on with an enabled burst schedule gives disabled, and laser autofocus alone with a
	 * disabled schedule gives disabled.
	 */
	private void _checkStatus() {
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null) {
			// Both autofocus objects are dereferenced without null checks, so the current protocol
			// must supply them.
			boolean hwafEnabled = protocol.getLaserAutoFocus().isEnabled();
			boolean swafEnabled = protocol.getSoftwareAutofocus().isEnabled();
			// The checked state is refreshed before the enable decision, so even a disabled box
			// shows the stored value.
			setSelected(protocol.getSoftwareAutofocus().isRefocusEachTimePoint());
		
			if (hwafEnabled || swafEnabled) {
		
				if (swafEnabled) {
					if (protocol.getPlateMap() == null || protocol.getPlateMap().getTimeSchedule() == null) {
						setEnabled(false);
					} else {
						//Enabled when time schedule exists and is enabled and is not in Burst Mode.
						setEnabled(protocol.getPlateMap().getTimeSchedule().isEnabled() &&
									!protocol.getPlateMap().getTimeSchedule().isBurstMode());
					}
				} else if (hwafEnabled) {
					if (protocol.getPlateMap() == null || protocol.getPlateMap().getTimeSchedule() == null ||
								protocol.getPlateMap().getTimeSchedule().isBurstMode()) {
						setEnabled(false);
					} else {
						//Enabled when time schedule is enabled in any mode but Burst.
						setEnabled(protocol.getPlateMap().getTimeSchedule().isEnabled());
					}
				}
			} else {
				setEnabled(false);
			}
		}
	}
	
}
