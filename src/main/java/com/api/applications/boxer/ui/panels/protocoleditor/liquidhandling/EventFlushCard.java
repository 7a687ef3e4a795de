/*
 * Builds the properties card for a flush event: a fixed HTML text under a titled border. The text
 * card base lays it out and does nothing when a node is shown.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import javax.swing.BorderFactory;

/**
 * Flush card for the properties panel: the event carries no parameters, so the card only says
 * what it does.
 */
@SuppressWarnings("serial")
public class EventFlushCard extends LiquidHandlingTextCard
{
	public EventFlushCard(LiquidHandingCardPanel parent)
	{
		// The compound border puts the title outside and a 2-pixel empty margin inside it, like
		// the other event cards.
		super(parent, "<HTML>Flushes the liquid lines with system fluid. A flush has no settings.",
				BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Flush Parameters"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
	}
}
