/*
 * Checks ReportPathWrapper. A row built from a path and a type is named after its file without the
 * .xatt suffix. A title row built from text alone has no name and no path. A JList reselects a row
 * through an equal, newly built wrapper, and clone gives a distinct but equal copy that keeps the
 * checked state.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.junit.Test;

/**
 * The report rows of a protocol: the name written to the protocol file, the reselection of a
 * rebuilt row, and the checked copies a protocol keeps.
 */
public class ReportPathWrapperTest
{
	@Test
	public void nameDropsTheReportSuffixAndTitleRowsHaveNone()
	{
		ReportPathWrapper report = new ReportPathWrapper(Paths.get("reports", "Cell Summary.xatt"), "system");
		// "Cell Summary.xatt" gives the name "Cell Summary"; the type stays as given.
		assertEquals("Cell Summary", report.getName());
		assertEquals("system", report.getType());
		ReportPathWrapper title = new ReportPathWrapper("System Types");
		assertNull(title.getName());
		assertNull(title.getPath());
	}

	@Test
	public void rebuiltRowIsReselectedAndCloneKeepsTheCheck() throws Exception
	{
		DefaultListModel<ReportPathWrapper> model = new DefaultListModel<ReportPathWrapper>();
		model.addElement(new ReportPathWrapper("Custom Types"));
		model.addElement(new ReportPathWrapper(Paths.get("reports", "A.xatt"), "custom"));
		JList<ReportPathWrapper> list = new JList<ReportPathWrapper>(model);
		// JList finds the row to select by equals, so a new wrapper with the same path and type
		// matches index 1, after the title row at 0; false means no scrolling.
		list.setSelectedValue(new ReportPathWrapper(Paths.get("reports", "A.xatt"), "custom"), false);
		assertEquals(1, list.getSelectedIndex());

		ReportPathWrapper checked = model.getElementAt(1);
		checked.setSelected(true);
		ReportPathWrapper copy = (ReportPathWrapper) checked.clone();
		assertNotSame(checked, copy);
		assertTrue(copy.isSelected());
		// The copy is equal to the original although it is a different object.
		assertEquals(checked, copy);
	}
}
