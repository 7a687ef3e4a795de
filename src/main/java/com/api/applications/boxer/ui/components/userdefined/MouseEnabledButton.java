/*
 * A JButton that switches border and background painting on mouse enter and exit. It is not
 * focusable, so clicking it leaves keyboard focus where it was.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * A flat button that shows its border and background only while the mouse is over it and it is
 * enabled.
 */
public class MouseEnabledButton
	extends JButton
{
	public MouseEnabledButton()
	{
		this(null);
	}

	public MouseEnabledButton(String text)
	{
		super(text);
		setFocusable(false);
		// Starts flat; only hovering the mouse over it switches the look.
		_showRaised(false);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				// A disabled button stays flat while hovered. If the button is enabled while the
				// mouse is already over it, it stays flat until the next mouse enter.
				_showRaised(isEnabled());
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				_showRaised(false);
			}
		});
	}

	private void _showRaised(boolean raised)
	{
		setBorderPainted(raised);
		setContentAreaFilled(raised);
	}
}
