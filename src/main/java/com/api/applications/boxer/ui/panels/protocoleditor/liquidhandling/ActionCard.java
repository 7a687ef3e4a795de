/*
 * Three check boxes mirror the pre-experiment, post-experiment and end-of-row/column flags of one
 * liquid handling operation. Selecting a tree node stores its operation and copies its flags into
 * the boxes; a click on a box then writes the new state straight back to the stored operation. The
 * shared m_NotifyOtherGuy flag stays off while the boxes are filled, and until the constructor has
 * wired all three listeners, so that only clicks by the user reach the operation.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.data.LiquidHandlingOperation;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

/**
 * Operation card for the properties panel: when the chosen operation runs (before the experiment,
 * after it, or at the end of each row or column of wells). Edits go straight to the operation.
 */
@SuppressWarnings("serial")
public class ActionCard extends LiquidHandlingCard
{
	private final JCheckBox m_PreExperimentCheckBox = new JCheckBox("Before the experiment");
	private final JCheckBox m_PostExperimentCheckBox = new JCheckBox("After the experiment");
	private final JCheckBox m_EndOfRowColCheckBox = new JCheckBox("At the end of each row/column");
	/**
	 * Null until a node is shown; the listeners write nothing while it is null.
	 */
	private LiquidHandlingOperation m_Operation = null;
	private boolean m_NotifyOtherGuy = false;

	public ActionCard(LiquidHandingCardPanel parent)
	{
		super(parent);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Operation Sequencing"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		setLayout(new GridLayout(0, 1));
		add(m_PreExperimentCheckBox);
		add(m_PostExperimentCheckBox);
		add(m_EndOfRowColCheckBox);
		m_PreExperimentCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (m_NotifyOtherGuy && m_Operation != null)
					m_Operation.setPreExperimentSelected(m_PreExperimentCheckBox.isSelected());
			}
		});
		m_PostExperimentCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (m_NotifyOtherGuy && m_Operation != null)
					m_Operation.setPostExperimentSelected(m_PostExperimentCheckBox.isSelected());
			}
		});
		m_EndOfRowColCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (m_NotifyOtherGuy && m_Operation != null)
					m_Operation.setEndOfRowColSelected(m_EndOfRowColCheckBox.isSelected());
			}
		});
		// Turned on only once all three listeners are in place.
		m_NotifyOtherGuy = true;
	}

	@Override
	public void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode node)
	{
		// The cast throws ClassCastException if the node holds another type. A null value is
		// stored as no operation, and the boxes are cleared.
		m_Operation = (LiquidHandlingOperation) node.getValue();
		updateGuiInfo();
	}

	/**
	 * Shows the shown operation's settings again, after they were changed elsewhere.
	 */
	public void updateGuiInfo()
	{
		m_NotifyOtherGuy = false;
		try
		{
			// With no operation, all three boxes show unchecked.
			boolean has = m_Operation != null;
			m_PreExperimentCheckBox.setSelected(has && m_Operation.isPreExperimentSelected());
			m_PostExperimentCheckBox.setSelected(has && m_Operation.isPostExperimentSelected());
			m_EndOfRowColCheckBox.setSelected(has && m_Operation.isEndOfRowColSelected());
		}
		finally
		{
			// The finally block turns write-back on again even if one of the operation's getters
			// throws.
			m_NotifyOtherGuy = true;
		}
	}

	public void lockUI()
	{
		m_PreExperimentCheckBox.setEnabled(false);
		m_PostExperimentCheckBox.setEnabled(false);
		m_EndOfRowColCheckBox.setEnabled(false);
	}

	public void unlockUI()
	{
		m_PreExperimentCheckBox.setEnabled(true);
		m_PostExperimentCheckBox.setEnabled(true);
		m_EndOfRowColCheckBox.setEnabled(true);
	}
}
