/*
 * Checks the entry widgets: FloatTextFieldControl clamps, reformats and announces typed values;
 * ComboBoxItem matches by name in a Swing combo model; and ComboBoxTableCellEditor takes a new
 * model and selects an item by name.
 */
package com.api.ui.components;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultComboBoxModel;

import org.junit.Test;

/** Entry of numbers and names in the protocol editor and tool bar widgets. */
public class UiComponentsTest
{
	@Test
	public void floatFieldClampsTypedValuesAndIgnoresText()
	{
		FloatTextFieldControl field = new FloatTextFieldControl(6, -1500f, 5050f, 2525f);
		final AtomicInteger told = new AtomicInteger();
		field.addActionListener(e -> told.incrementAndGet());
		// The starting value is shown with two decimals.
		assertEquals("2525.00", field.getText());

		field.setText("9999");
		// Posting the action makes the field read its text. 9999 is above the maximum 5050, so the
		// value and text become 5050.00 and the listeners hear once.
		field.postActionEvent();
		assertEquals(5050f, field.getValue(), 0f);
		assertEquals("5050.00", field.getText());
		assertEquals(1, told.get());

		field.setText("abc");
		field.postActionEvent();
		// Text that is not a number leaves the value alone and tells no listener.
		assertEquals(5050f, field.getValue(), 0f);
		assertEquals(1, told.get());

		// Passing false sets the value without telling listeners, as the unchanged count shows.
		field.setValue(12.345f, false);
		field.setPrecision(1);
		// Precision 1 reformats the held 12.345 as 12.3.
		assertEquals("12.3", field.getText());
		assertEquals(1, told.get());
	}

	@Test
	public void itemsOfAModelAreFoundAndSelectedByName()
	{
		DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<ComboBoxItem>();
		model.addElement(new ComboBoxItem("DAPI", true));
		model.addElement(new ComboBoxItem("FITC", true));
		// getIndexOf compares with equals, so a fresh item with the same name is found at index 1.
		assertEquals(1, model.getIndexOf(new ComboBoxItem("FITC")));

		ComboBoxTableCellEditor editor = new ComboBoxTableCellEditor(new ComboBoxItemModel());
		ComboBoxItemModel names = new ComboBoxItemModel();
		names.addElement("2D");
		names.addElement("3D");
		editor.setModel(names);
		editor.setSelectedItem("3D");
		assertEquals("3D", editor.getCellEditorValue());
		// The editor's value and its text are both the selected name.
		assertEquals("3D", editor.toString());
	}
}
