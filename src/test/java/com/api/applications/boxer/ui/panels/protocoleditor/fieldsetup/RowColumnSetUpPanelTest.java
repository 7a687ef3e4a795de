/*
 * Checks RowColumnSetUpPanel's change events and its minimum. A programmatic setRows notifies
 * listeners while isValidating is false, a change made through the column spinner notifies while
 * it is true, and raising the minimum lifts values that fall below it.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JSpinner;

import org.junit.Test;

public class RowColumnSetUpPanelTest
{
	@Test
	public void onlyChangesMadeByTheUserAreValidated()
	{
		RowColumnSetUpPanel panel = new RowColumnSetUpPanel();
		List<Boolean> validating = new ArrayList<Boolean>();
		// Each event records isValidating at the moment of notification, in event order.
		panel.addChangeListener(e -> validating.add(panel.isValidating()));
		panel.setRows(3);
		((JSpinner) panel.getComponent(3)).setValue(4); // the user sets the columns
		assertEquals(2, validating.size());
		assertFalse(validating.get(0));
		assertTrue(validating.get(1));
		assertEquals(3, panel.getRows());
		assertEquals(4, panel.getColumns());
	}

	@Test
	public void aMinimumOfZeroAllowsNoRectangleAndRaisingItLiftsTheValues()
	{
		RowColumnSetUpPanel panel = new RowColumnSetUpPanel();
		panel.setMinimumRowsCols(0);
		panel.setRows(0);
		assertEquals(0, panel.getRows());
		panel.setMinimumRowsCols(1);
		// Rows set to 0 under the old minimum are lifted to the new minimum of 1.
		assertEquals(1, panel.getRows());
	}
}
