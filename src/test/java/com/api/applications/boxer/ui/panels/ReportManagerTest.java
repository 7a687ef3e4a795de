/*
 * Opens the shared ReportManager for the running program's window and searches its content pane
 * depth first for the ReportList. It then checks that Image List is among the list's entries.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.components.userdefined.ReportList;

import java.awt.Component;
import java.awt.Container;

import org.junit.Test;

/**
 * The Report Generator of the running program's Application menu lists the shipped report types.
 */
public class ReportManagerTest
{
	private static ReportList _find(Container root)
	{
		for (Component c : root.getComponents())
		{
			if (c instanceof ReportList)
				return (ReportList) c;
			// Recurses into every container child, so the list is found however deeply it is
			// nested.
			ReportList found = c instanceof Container ? _find((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void theReportGeneratorListsTheShippedReportTypes() throws Exception
	{
		ReportList list = _find(ReportManager.getSharedInstance(RunningProgram.window()).getContentPane());
		boolean found = false;
		// OR-accumulation lets the loop run to the end without a break.
		for (int i = 0; i < list.getModel().getSize(); i++)
			found |= "Image List".equals(list.getModel().getElementAt(i).getName());
		assertTrue("Image List is listed", found);
	}
}
