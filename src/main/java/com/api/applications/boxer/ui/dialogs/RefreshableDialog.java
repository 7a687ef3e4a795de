/*
 * Adds a refresh contract to HidingDialog: subclasses implement refresh to read their values
 * again, and createRefreshButton gives a button that calls it when pressed.
 */
package com.api.applications.boxer.ui.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A hiding dialog whose values are read again on refresh.
 */
@SuppressWarnings("serial")
public abstract class RefreshableDialog extends HidingDialog
{
	protected RefreshableDialog(Frame owner, String title)
	{
		super(owner, title);
	}

	/**
	 * Reads the values shown again.
	 */
	public abstract void refresh();

	/**
	 * A Refresh button that calls refresh.
	 */
	protected JButton createRefreshButton()
	{
		// Each call makes a new button; the subclass places it, e.g. by passing it to layOut.
		JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		return refreshButton;
	}
}
