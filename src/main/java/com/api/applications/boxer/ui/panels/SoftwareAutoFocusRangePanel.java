/*
 * Builds a one-column panel with one radio button per AutoFocusRange value and a check box for the
 * channel focus offsets. Clicking a radio button writes that button's range straight into the
 * shared SoftwareAutoFocusModel. The check box state is read through isUseOffsets and reported to
 * the item listener given at construction. The panel does not listen to the model, so updateInfo
 * must be called after the range changes elsewhere.
 */
package com.api.applications.boxer.ui.panels;

import com.api.icsconnector.data.SoftwareAutoFocusModel;
import com.api.icsconnector.data.SoftwareAutoFocusModel.AutoFocusRange;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The options of a software autofocus run from the tool bar: its search range (small, medium or
 * large) and whether the focus offsets of the channels are applied.
 * The range goes to the software autofocus model; the offsets choice is passed to the given item
 * listener.
 */
@SuppressWarnings("serial")
public class SoftwareAutoFocusRangePanel extends JPanel
{
	/**
	 * Indexed by AutoFocusRange ordinal, so it needs at least as many entries as the enum has
	 * values; otherwise the constructor throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] s_Labels = { "Small", "Medium", "Large" };

	private final SoftwareAutoFocusModel m_Model;
	private final JRadioButton[] m_RangeButtons = new JRadioButton[AutoFocusRange.values().length];
	private final JCheckBox m_UseOffsetsCheckBox = new JCheckBox("Apply channel focus offsets");

	public SoftwareAutoFocusRangePanel(SoftwareAutoFocusModel model, ItemListener offsetsListener)
	{
		m_Model = model;
		setLayout(new GridLayout(0, 1));
		ButtonGroup group = new ButtonGroup();
		// range is final so that each anonymous listener captures its own value, and each button
		// writes only its own range.
		for (final AutoFocusRange range : AutoFocusRange.values())
		{
			JRadioButton button = new JRadioButton(s_Labels[range.ordinal()] + " range");
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					m_Model.setRange(range);
				}
			});
			group.add(button);
			add(button);
			m_RangeButtons[range.ordinal()] = button;
		}
		add(m_UseOffsetsCheckBox);
		if (offsetsListener != null)
			m_UseOffsetsCheckBox.addItemListener(offsetsListener);
		// Selects the button for the model's current range, so the group starts with exactly one
		// button selected.
		updateInfo();
	}

	public boolean isUseOffsets()
	{
		return m_UseOffsetsCheckBox.isSelected();
	}

	/** Shows the range the model holds now. */
	public void updateInfo()
	{
		// setSelected fires no action event, so showing the model's range never writes it back to
		// the model; the ButtonGroup deselects the previous button.
		m_RangeButtons[m_Model.getRange().ordinal()].setSelected(true);
	}
}
