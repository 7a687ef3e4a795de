/*
 * Passes the text to JMenu and sets the scheme's plain default font once, at construction.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.JMenu;

/**
 * A sub menu in the standard font of the colour scheme.
 */
public class IUIMenu
	extends JMenu
{
	public IUIMenu(String text)
	{
		super(text);
		setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	}
}
