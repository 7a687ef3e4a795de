/*
 * Fills a JComboBox with three DimensionComboBoxWrapper entries and checks selection by an equal
 * new wrapper, by a plain Dimension, and by a size that has no entry. A non-editable JComboBox
 * selects only an object it finds equal to one of its items, so any other size leaves the
 * selection where it was.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JComboBox;

import org.junit.Test;

/**
 * A thumbnail size box selects its entry whether it is given a new entry or, as when the setting
 * changes elsewhere, a plain Dimension of that size; any other size leaves the selection.
 */
public class DimensionComboBoxWrapperTest
{
	@Test
	public void entryIsSelectedByAnEqualEntryOrAPlainSize()
	{
		JComboBox<DimensionComboBoxWrapper> box = new JComboBox<DimensionComboBoxWrapper>();
		box.addItem(new DimensionComboBoxWrapper(new Dimension(0, 0)));
		box.addItem(new DimensionComboBoxWrapper(new Dimension(64, 64)));
		box.addItem(new DimensionComboBoxWrapper(new Dimension(128, 128)));

		box.setSelectedItem(new DimensionComboBoxWrapper(new Dimension(128, 128)));
		assertEquals(2, box.getSelectedIndex());
		box.setSelectedItem(new Dimension(64, 64));
		assertEquals(1, box.getSelectedIndex());
		// No entry is 100 x 100, so the index stays at 1 and the item shown is still the 64 x 64
		// one.
		box.setSelectedItem(new Dimension(100, 100));
		assertEquals(1, box.getSelectedIndex());
		assertEquals("64 x 64", box.getSelectedItem().toString());
	}
}
