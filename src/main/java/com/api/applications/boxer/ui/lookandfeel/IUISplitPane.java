/*
 * Passes true as JSplitPane's continuous-layout flag so both sides are laid out while the divider
 * moves, then replaces the border with an empty one.
 */
package com.api.applications.boxer.ui.lookandfeel;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * A split pane of the colour scheme: it lays its two sides out while the divider is dragged and
 * draws no border of its own.
 */
public class IUISplitPane
	extends JSplitPane
{
	public IUISplitPane(int orientation, Component first, Component second)
	{
		super(orientation, true, first, second);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
