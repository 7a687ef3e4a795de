package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The card shown for the root of the liquid handling tree: how to add operations and events.
 */
@SuppressWarnings("serial")
public class RootEmptyCard extends LiquidHandlingCard
{
	private final JLabel m_Label = new JLabel("<HTML>Right-click <B>Operations</B> to add an operation, "
			+ "then right-click an operation to add its events.");

	public RootEmptyCard(LiquidHandingCardPanel parent)
	{
		super(parent);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(m_Label, BorderLayout.NORTH);
	}

	/**
	 * The root holds no values.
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
