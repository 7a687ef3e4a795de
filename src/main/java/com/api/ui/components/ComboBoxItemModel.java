/*
 * DefaultComboBoxModel of ComboBoxItems, with a shortcut that wraps a name.
 */
package com.api.ui.components;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model of ComboBoxItems; names added to it become items.
 */
public class ComboBoxItemModel extends DefaultComboBoxModel<ComboBoxItem>
{
	private static final long serialVersionUID = 1L;

	public ComboBoxItemModel()
	{
		super();
	}

	public void addElement(String name)
	{
		// Wrapping the name makes the entry equal to any other item of the same name.
		addElement(new ComboBoxItem(name));
	}
}
