/*
 * Works like IUIActionButton but for ToggleActionButton: both constructors finish with _init,
 * which makes the button unfocusable, turns on rollover and sets a 2-pixel margin all round.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.ui.components.userdefined.ToggleActionButton;

import java.awt.Insets;

import javax.swing.Icon;

/**
 * A tool bar toggle button of the colour scheme: it takes no focus and has a narrow margin.
 */
public class IUIToggleActionButton
	extends ToggleActionButton
{
	public IUIToggleActionButton()
	{
		super();
		_init();
	}

	public IUIToggleActionButton(Icon icon)
	{
		super(icon);
		_init();
	}

	private void _init()
	{
		setFocusable(false);
		setRolloverEnabled(true);
		setMargin(new Insets(2, 2, 2, 2));
	}
}
