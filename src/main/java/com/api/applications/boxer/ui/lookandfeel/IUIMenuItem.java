/*
 * Each of the three constructors hands its arguments to JMenuItem and then calls _init, which sets
 * the scheme's plain default font.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A menu item in the standard font of the colour scheme.
 */
public class IUIMenuItem
	extends JMenuItem
{
	public IUIMenuItem(String text)
	{
		super(text);
		_init();
	}

	public IUIMenuItem(String text, Icon icon)
	{
		super(text, icon);
		_init();
	}

	/**
	 * The int is the mnemonic key code, passed on unchanged.
	 */
	public IUIMenuItem(String text, int mnemonic)
	{
		super(text, mnemonic);
		_init();
	}

	private void _init()
	{
		setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	}
}
