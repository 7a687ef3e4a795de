/*
 * Shows one HTML label at the top of the card, under the border the subclass passes in. Binding to
 * a node does nothing, so one card serves every node of its kind. lockUI and unlockUI only grey
 * out or restore the label.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.border.Border;

/**
 * A card that holds no values and only shows a text: the root card and the cards of the events
 * that carry no parameters.
 */
@SuppressWarnings("serial")
public abstract class LiquidHandlingTextCard extends LiquidHandlingCard
{
	private final JLabel m_Label;

	protected LiquidHandlingTextCard(LiquidHandingCardPanel parent, String html, Border border)
	{
		super(parent);
		m_Label = new JLabel(html);
		setLayout(new BorderLayout());
		setBorder(border);
		// NORTH keeps the text at the top instead of stretching it over the card's height.
		add(m_Label, BorderLayout.NORTH);
	}

	/**
	 * The card has nothing to show.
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
