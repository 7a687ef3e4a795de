/*
 * A JButton whose constructors pass straight to JButton, plus one call that swaps all its action
 * listeners for a single one.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A push button that runs the actions its listeners carry.
 */
public class ActionButton
	extends JButton
{
	public ActionButton()
	{
		super();
	}

	public ActionButton(String text)
	{
		super(text);
	}

	public ActionButton(Icon icon)
	{
		super(icon);
	}

	/**
	 * Makes the listener the only action listener of the button: the listeners added before,
	 * including one the button added for itself, are removed.
	 */
	public void setActionListener(ActionListener listener)
	{
		for (ActionListener old : getActionListeners()) {
			removeActionListener(old);
		}
		// A null listener leaves the button with no action listener at all.
		if (listener != null) {
			addActionListener(listener);
		}
	}
}
