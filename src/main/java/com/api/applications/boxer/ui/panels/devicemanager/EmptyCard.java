/*
 * Placeholder card with a centred hint label at the default card size. The tree panel asks for a
 * card named "empty" when a group is selected or the selection is cleared.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The card shown while no plate or slide type is selected.
 */
@SuppressWarnings("serial")
public class EmptyCard extends DeviceCard
{
	public EmptyCard(BoxerAppWindow mainFrame, IDeviceManagerUI deviceManagerUI, String cardName)
	{
		super(mainFrame, deviceManagerUI, cardName);
		JLabel label = new JLabel("Select a plate or slide type to see its properties.", SwingConstants.CENTER);
		// Uses the same preferred size as the other cards, so the card area keeps its size when
		// cards are switched.
		label.setPreferredSize(DEFAULT_DIMENSION);
		add(label, BorderLayout.CENTER);
	}

	/**
	 * Nothing is edited here.
	 */
	@Override
	public void commit()
	{
	}
}
