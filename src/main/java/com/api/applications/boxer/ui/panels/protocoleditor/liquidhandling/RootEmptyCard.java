/*
 * Builds the card for the tree's root: an instruction text with a plain 5-pixel margin and no
 * title.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import javax.swing.BorderFactory;

/**
 * The card shown for the root of the liquid handling tree: how to add operations and events.
 */
@SuppressWarnings("serial")
public class RootEmptyCard extends LiquidHandlingTextCard
{
	public RootEmptyCard(LiquidHandingCardPanel parent)
	{
		// Unlike the event cards, this card has no titled border, only empty space around the
		// text.
		super(parent, "<HTML>Right-click <B>Operations</B> to add an operation, "
				+ "then right-click an operation to add its events.",
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
}
