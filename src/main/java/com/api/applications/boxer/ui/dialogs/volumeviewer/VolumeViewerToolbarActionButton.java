/*
 * A button that turns each click into a property change named by its command. It fires with old
 * value false and new value true, so the values always differ and the event is never suppressed.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * A tool bar button of the volume viewer that announces its command as a property change: each
 * click fires the property named by the command (for example "VV.zoom_in") to the button's
 * property change listeners, which are the panels and dialogs that carry the command out.
 */
class VolumeViewerToolbarActionButton extends IUIActionButton
{
	private final String m_Command;

	public VolumeViewerToolbarActionButton(Icon icon, String command)
	{
		super(icon);
		m_Command = command;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				firePropertyChange(m_Command, false, true);
			}
		});
	}
}
