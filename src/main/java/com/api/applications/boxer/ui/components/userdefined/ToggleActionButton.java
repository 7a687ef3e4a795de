/*
 * A JToggleButton subclass that only passes its three constructors on to JToggleButton and adds no
 * behaviour of its own.
 */
package com.api.applications.boxer.ui.components.userdefined;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A two-state button that runs the actions its listeners carry on each press.
 */
public class ToggleActionButton
	extends JToggleButton
{
	public ToggleActionButton()
	{
		super();
	}

	public ToggleActionButton(String text)
	{
		super(text);
	}

	public ToggleActionButton(Icon icon)
	{
		super(icon);
	}
}
