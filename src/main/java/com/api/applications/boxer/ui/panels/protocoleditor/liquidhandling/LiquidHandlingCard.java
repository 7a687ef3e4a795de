/*
 * Base of the cards of the liquid handling page. Each card keeps the page that made it and must
 * bind itself to a tree node's object when the page shows it.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import javax.swing.JPanel;

/**
 * A card of the liquid handling page: the properties of the operation or event chosen in its
 * tree. The page fills the card from the chosen tree node before it shows it.
 */
@SuppressWarnings("serial")
public abstract class LiquidHandlingCard extends JPanel
{
	/**
	 * The page that holds the card; the cards shown here only pass it on.
	 */
	protected final LiquidHandingCardPanel m_Parent;

	public LiquidHandlingCard(LiquidHandingCardPanel parent)
	{
		m_Parent = parent;
	}

	/**
	 * Shows the operation or event held by the node; later edits go to that object.
	 */
	public abstract void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode node);
}
