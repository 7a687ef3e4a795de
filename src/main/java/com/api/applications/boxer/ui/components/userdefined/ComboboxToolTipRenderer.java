/*
 * Keeps the default list cell look. As a side effect of rendering the selected row, it sets the
 * list's tooltip from a parallel list of strings.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the entries of a combo box list and shows, as the list's tooltip, the tooltip set for
 * the entry under the mouse: the tooltips are given in the order of the entries.
 */
public class ComboboxToolTipRenderer
	extends DefaultListCellRenderer
{
	private List<String> m_Tooltips = new ArrayList<String>();

	public void setTooltips(List<String> tooltips)
	{
		// A null argument becomes an empty list, so rendering never needs a null check. The given
		// list is kept by reference, so later changes to it take effect.
		m_Tooltips = (tooltips != null) ? tooltips : new ArrayList<String>();
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The entry that is rendered selected is the one under the mouse in an open list.
		if (isSelected && index >= 0 && index < m_Tooltips.size()) {
			list.setToolTipText(m_Tooltips.get(index));
		}
		// Rows that don't match a tooltip leave the last tooltip in place. This covers index -1,
		// which is used for the closed box's shown value, and indexes beyond the end of the
		// tooltip list.
		return comp;
	}
}
