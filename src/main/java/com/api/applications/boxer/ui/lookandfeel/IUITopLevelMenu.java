/*
 * IUIMenu first sets the default font, and this constructor then replaces it with the scheme's
 * bold font.
 */
package com.api.applications.boxer.ui.lookandfeel;

/**
 * A menu of the menu bar, in the bold font of the colour scheme.
 */
public class IUITopLevelMenu
	extends IUIMenu
{
	public IUITopLevelMenu(String text)
	{
		super(text);
		setFont(IUIResources.getStandardFont(IUIResources.StandardFont.BOLD));
	}
}
