/*
 * Both constructors pass text, and optionally an icon, to JCheckBoxMenuItem and then set the
 * scheme's plain default font from IUIResources.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item in the standard font of the colour scheme.
 */
public class IUICheckBoxMenuItem
	extends JCheckBoxMenuItem
{
	public IUICheckBoxMenuItem(String text)
	{
		super(text);
		_init();
	}

	public IUICheckBoxMenuItem(String text, Icon icon)
	{
		super(text, icon);
		_init();
	}

	private void _init()
	{
		// The font is read once here; this class does not renew it on a later change of scheme.
		setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	}
}
