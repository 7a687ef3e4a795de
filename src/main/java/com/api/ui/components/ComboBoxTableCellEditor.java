/*
 * Table cell editor built on DefaultCellEditor around a JComboBox of ComboBoxItems.
 * getTableCellEditorComponent raises m_IsOpening while it loads the cell's value, and the wrappers
 * made by addActionListener drop every action event fired in that window. A popup listener widens
 * the drop-down list to m_PopupMenuWidth each time it opens. getCellEditorValue hands the table a
 * String rather than the item.
 */
package com.api.ui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Edits a table cell with a combo box of ComboBoxItems. The cell's value, an item or its name,
 * is selected when editing starts, without telling the added listeners (opening the cell is not a
 * choice), and the edited value is the name of the chosen item. The list that drops down may be
 * wider than the cell.
 */
public class ComboBoxTableCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	private final JComboBox<ComboBoxItem> m_ComboBox;
	private int m_PopupMenuWidth = 0;
	/**
	 * True only while getTableCellEditorComponent runs; the finally block resets it even when
	 * loading the value throws.
	 */
	private boolean m_IsOpening = false;

	public ComboBoxTableCellEditor()
	{
		this(new JComboBox<ComboBoxItem>());
	}

	public ComboBoxTableCellEditor(ComboBoxModel<ComboBoxItem> model)
	{
		this(new JComboBox<ComboBoxItem>(model));
	}

	private ComboBoxTableCellEditor(JComboBox<ComboBoxItem> comboBox)
	{
		super(comboBox);
		m_ComboBox = comboBox;
		m_ComboBox.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				_widenPopup();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
	}

	public void setModel(ComboBoxModel<ComboBoxItem> model)
	{
		m_ComboBox.setModel(model);
	}

	/**
	 * The least width, in pixels, of the list that drops down.
	 */
	public void setPopupMenuWidth(int width)
	{
		m_PopupMenuWidth = width;
	}

	/**
	 * The listener hears each item the user chooses, not the selection made as editing starts.
	 */
	public void addActionListener(final ActionListener listener)
	{
		m_ComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// JComboBox fires action events when its selection is set, so without this check
				// the listener would take the initial value for a choice of the user.
				if (!m_IsOpening)
				{
					listener.actionPerformed(e);
				}
			}
		});
	}

	public Object getSelectedItem()
	{
		return m_ComboBox.getSelectedItem();
	}

	/**
	 * Selects the item equal to the value, or of the value's name.
	 */
	public void setSelectedItem(Object value)
	{
		// A bare name is wrapped because JComboBox finds entries through the value's own equals,
		// and a String never equals a ComboBoxItem.
		m_ComboBox.setSelectedItem((value == null || value instanceof ComboBoxItem) ? value : new ComboBoxItem(value));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		m_IsOpening = true;
		try
		{
			// The superclass loads the raw value into the combo box; the wrapped selection that
			// follows makes a plain name match its item.
			Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			setSelectedItem(value);
			return c;
		}
		finally
		{
			m_IsOpening = false;
		}
	}

	/**
	 * The name of the chosen item, or null when none is chosen.
	 */
	@Override
	public Object getCellEditorValue()
	{
		Object selected = m_ComboBox.getSelectedItem();
		// The table model receives the item's toString, which is the wrapped object's text.
		return (selected != null) ? selected.toString() : null;
	}

	/**
	 * The name of the chosen item, or "" when none is chosen.
	 */
	@Override
	public String toString()
	{
		Object selected = m_ComboBox.getSelectedItem();
		return (selected != null) ? selected.toString() : "";
	}

	private void _widenPopup()
	{
		if (m_PopupMenuWidth <= 0)
		{
			return;
		}
		// The popup is reached as the combo box's first accessible child; when that is not a
		// JPopupMenu, or it has no components, the list keeps its own width.
		Object child = m_ComboBox.getAccessibleContext().getAccessibleChild(0);
		if (child instanceof JPopupMenu && ((JPopupMenu) child).getComponentCount() > 0)
		{
			Component scroller = ((JPopupMenu) child).getComponent(0);
			Dimension size = scroller.getPreferredSize();
			// This only ever widens: a setting of 150 turns an 80-pixel list into 150, while a
			// 200-pixel list stays 200.
			size.width = Math.max(size.width, m_PopupMenuWidth);
			scroller.setPreferredSize(size);
			scroller.setMaximumSize(size);
		}
	}
}
