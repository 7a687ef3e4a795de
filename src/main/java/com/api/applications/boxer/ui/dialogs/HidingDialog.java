/*
 * Base of the reusable tool dialogs. The constructor makes the dialog modeless and hidden rather
 * than disposed on close. layOut then builds the content pane once: the given component fills the
 * centre, and a right-aligned button row ends with Close.
 */
package com.api.applications.boxer.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modeless dialog that only hides when it is closed, so its one shared instance is shown again.
 * Its buttons stand in a row at the bottom right, ending with Close.
 */
@SuppressWarnings("serial")
public abstract class HidingDialog extends JDialog
{
	protected HidingDialog(Frame owner, String title)
	{
		// false makes the dialog modeless, so the main window stays usable while the dialog is
		// open.
		super(owner, title, false);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	}

	/**
	 * Puts the component in the centre and, under it, the note (when not null) above the buttons
	 * given and Close.
	 */
	protected void layOut(Component center, JLabel note, JButton... buttons)
	{
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Hides in the same way as the window's close box, so the dialog can be shown
				// again with its state kept.
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The buttons appear in the order given, before Close.
		for (JButton button : buttons)
		{
			buttonPanel.add(button);
		}
		buttonPanel.add(closeButton);

		// Without a note, the button row goes straight into the south area; with one, the two are
		// stacked in a nested panel.
		JPanel southPanel = buttonPanel;
		if (note != null)
		{
			southPanel = new JPanel(new BorderLayout());
			southPanel.add(note, BorderLayout.NORTH);
			southPanel.add(buttonPanel, BorderLayout.SOUTH);
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}
}
