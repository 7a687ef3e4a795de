package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Prime card for the properties panel: the event carries no parameters, so the card only says
 * what it does.
 */
@SuppressWarnings("serial")
public class EventPrimeCard extends LiquidHandlingCard
{
	private final JLabel m_Label = new JLabel("<HTML>Primes the liquid lines with reagent before it is dispensed. A prime has no settings.");

	public EventPrimeCard(LiquidHandingCardPanel parent)
	{
		super(parent);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Prime Parameters"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		add(m_Label, BorderLayout.NORTH);
	}

	/**
	 * The event has nothing to show.
	 */
	@Override
	public void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode node)
	{
	}

	public void lockUI()
	{
		m_Label.setEnabled(false);
	}

	public void unlockUI()
	{
		m_Label.setEnabled(true);
	}
}
