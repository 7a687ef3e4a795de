/*
 * Each constructor passes its argument to ActionButton and then calls _init, which turns off
 * focus, turns on rollover and sets a 2-pixel margin on every side.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.ui.components.userdefined.ActionButton;

import java.awt.Insets;

import javax.swing.Icon;

/**
 * A tool bar push button of the colour scheme: it takes no focus and has a narrow margin.
 */
public class IUIActionButton
	extends ActionButton
{
	public IUIActionButton()
	{
		super();
		_init();
	}

	public IUIActionButton(String text)
	{
		super(text);
		_init();
	}

	public IUIActionButton(Icon icon)
	{
		super(icon);
		_init();
	}

	/**
	 * Runs after the ActionButton constructor, so these settings come after its own setup.
	 */
	private void _init()
	{
		setFocusable(false);
		setRolloverEnabled(true);
		setMargin(new Insets(2, 2, 2, 2));
	}
}
