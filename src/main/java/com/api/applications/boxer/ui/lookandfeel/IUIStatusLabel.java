/*
 * The one-argument constructor delegates with leading alignment. The font is set once at
 * construction, while the status colour is applied in updateUI, which Swing calls during
 * construction and on each change of look and feel.
 */
package com.api.applications.boxer.ui.lookandfeel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A label for status text, in the status colour and standard font of the colour scheme. The
 * colour follows a change of scheme.
 */
public class IUIStatusLabel
	extends JLabel
{
	public IUIStatusLabel(String text)
	{
		this(text, SwingConstants.LEADING);
	}

	public IUIStatusLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
		setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		Color color = UIManager.getColor(INCellLookAndFeel.STATUS_FOREGROUND);
		// When the installed look and feel defines no status colour, the foreground set by
		// super.updateUI is kept.
		if (color != null) {
			setForeground(color);
		}
	}
}
