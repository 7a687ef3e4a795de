/*
 * Base of the device manager cards: keeps the main frame, the device manager UI and the card's
 * name, and sets a BorderLayout with a 5-pixel empty border. Subclasses put their content in the
 * centre and implement commit.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A card of the device manager: the page that shows one plate or slide type, registered under
 * its name. Subclasses fill the centre of the BorderLayout.
 */
@SuppressWarnings("serial")
public abstract class DeviceCard extends JPanel
{
	/** Size of the table or panel that a card shows. */
	public static final Dimension DEFAULT_DIMENSION = new Dimension(330, 260);

	protected final BoxerAppWindow m_MainFrame;
	protected final IDeviceManagerUI m_DeviceManagerUI;
	/**
	 * Fixed at construction; getCurrentCardName always returns this value.
	 */
	private final String m_CardName;

	public DeviceCard(BoxerAppWindow mainFrame, IDeviceManagerUI deviceManagerUI, String cardName)
	{
		m_MainFrame = mainFrame;
		m_DeviceManagerUI = deviceManagerUI;
		m_CardName = cardName;
		setLayout(new BorderLayout());
		// A 5-pixel margin on every side keeps the content clear of the card area's edges.
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	public String getCurrentCardName()
	{
		return m_CardName;
	}

	/**
	 * Stores what the card edits.
	 */
	public abstract void commit();
}
