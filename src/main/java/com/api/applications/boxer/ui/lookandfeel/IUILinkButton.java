/*
 * The foreground is set from IUIResources.getLinkColor at construction, on every setEnabled and on
 * every updateUI, so the colour tracks both the enabled state and a change of scheme.
 */
package com.api.applications.boxer.ui.lookandfeel;

import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as link text: no border or background, the text in the link colour of the
 * colour scheme, dimmed while disabled.
 */
public class IUILinkButton
	extends JButton
{
	public IUILinkButton(String text)
	{
		super(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setForeground(IUIResources.getLinkColor(this));
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The state is set first so that getLinkColor reads the new enabled flag.
		super.setEnabled(enabled);
		setForeground(IUIResources.getLinkColor(this));
	}

	@Override
	public void updateUI()
	{
		// updateUI can reset UI-managed colours, so the link colour is applied again after it; it
		// also runs inside the JButton constructor.
		super.updateUI();
		setForeground(IUIResources.getLinkColor(this));
	}
}
