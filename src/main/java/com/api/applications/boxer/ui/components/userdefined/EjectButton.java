/*
 * Keeps a toolbar button in step with the scanner door: when the door reports open it reads Load,
 * and otherwise it reads Eject, with a matching tooltip and a green or red background. Clicks run
 * an EjectAction. Scanner status event 15 re-reads the door state. Main-frame load/eject start and
 * end requests disable and highlight the button for the length of the sequence, then restore it.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.ui.actions.EjectAction;
import com.api.applications.boxer.ui.components.BoxerToolBarRunActionButton;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICLoadStatus;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * Capsulate the eject toolbar action in an automated button class. Handles and
 * updates event changes
 */
public class EjectButton extends BoxerToolBarRunActionButton
		implements IcsScannerStatusListener, OthMainFrameRequestListener
{

	// -----------
	// Definitions
	// -----------
	public static final ImageIcon EJECT_ICON = SimpleImageIcon.loadImageIcon("/images/r_eject20.png");

	public static final ImageIcon LOAD_ICON = SimpleImageIcon.loadImageIcon("/images/r_load20.png");

	public static final String EJECT_TEXT = "Eject";

	public static final String LOAD_TEXT = "Load";

	public static final String LOAD_BUTTON_WHEN_DOOR_IS_OPEN = "Load the plate/slide";

	public static final String LOAD_BUTTON_WHEN_DOOR_IS_CLOSED = "Eject the plate/slide";

	public EjectButton()
	{
		super(EJECT_TEXT);

		EventNotifier.addIcsScannerStatusEventListener(this);

		this.addActionListener(new EjectAction());
		// The scan manager is asked for the load status before _update reads the door state from
		// the shared ICScanner to pick the initial text and tooltip.
		ScanManager.getSharedInstance().loadStatus();
		_update();

		EventNotifier.addOthMainFrameRequestEventListener(this);
	}

	@Override
	public void evtOthMainFrameRequest(OthMainFrameRequestEvent evt)
	{
		// 32 locks the UI, 33 unlocks it
		switch (evt.getId())
		{
		case OthMainFrameRequestEvent.LOAD_EJECT_START:
			// Disabling first means no further click can start another load or eject until
			// LOAD_EJECT_END re-enables the button.
			this.setEnabled(false);
			highlight(true);
			break;
		case OthMainFrameRequestEvent.LOAD_EJECT_END:
			highlight(false);
			this.setEnabled(true);
			break;
		}
	}

	@Override
	public void evtIcsScannerStatus(IcsScannerStatusEvent evt)
	{
		// Any event ID other than 15 leaves the button unchanged.
		switch (evt.getEventID())
		{
		case 15:
			//
			// Load state changed: let the button know the system status changed.
			_update();
			break;
		}
	}


	//---------------
	// Non-Public Methods
	//---------------
	@Override
	protected Color _background()
	{
		// A disabled button, such as during a load/eject sequence, takes disabledBackground
		// whatever the door state.
		if (!isEnabled())
			return disabledBackground;

		final boolean isEjectButton =
				ICScanner.getSharedInstance().getLoadStatus().isDoorOpen();
		// An open door gives green, matching the Load label set by _update, and a closed door
		// gives red with Eject.
		return isEjectButton ? activeBackground_green : activeBackground_red;
	}

	private void _update()
	{
		// The text on the button changes depending on whether the door
		// is open or not, so we need to get access to the ICScanner object
		// and get the door status.
		final ICLoadStatus loadStatus = ICScanner.getSharedInstance().getLoadStatus();

		final BoxerConfigConstants.DoorState
				doorState = loadStatus.isDoorOpen() ?
				BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED :
				BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED;

		switch (doorState)
		{
		// For example, an open door yields the text Load with tooltip Load the plate/slide, and a
		// closed door yields Eject with Eject the plate/slide.
		case DOOR_OPEN_UNLOCKED:
			setToolTipText(LOAD_BUTTON_WHEN_DOOR_IS_OPEN);
			setText(LOAD_TEXT);
			break;
		case DOOR_CLOSED_LOCKED:
		case DOOR_CLOSED_UNLOCKED:
			setToolTipText(LOAD_BUTTON_WHEN_DOOR_IS_CLOSED);
			setText(EJECT_TEXT);
			break;
		default:
			break;
		}
	}
}
