/*
 * Covers ReportPanel in its investigator use. It builds the report list, loads a two-well test
 * stack, ticks Image List and clicks Generate Reports, then waits for the CSV named after the
 * stack and the type beside the XDCE and checks its lines. A second test calls the static
 * writeReport with a type that has rows but no columns and expects an IOException. _all flattens
 * the component tree so the list and buttons are found at any depth.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.ui.components.userdefined.ReportList;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Report Generator (ReportPanel as XdceInvestigator uses it): the shipped report types are
 * listed, and a checked type writes its report on an image stack.
 */
public class ReportPanelTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void aCheckedReportTypeWritesItsReportBesideTheImageStack() throws Exception
	{
		TemporaryHome.use();
		// Plate1 has wells A - 1 and A - 2 with one image each.
		File xdce = TestImageStacks.write(m_Tmp.getRoot(), "Plate1", 1, "A - 1", "A - 2");

		ReportPanel panel = new ReportPanel("Cell DIVE", ReportPanel.ReportPanelUsage.INVESTIGATOR);
		// Builds the list of report types that the loop below searches.
		panel.buildReportList();
		panel.loadXdceFile(xdce);
		ReportList list = _find(panel, ReportList.class);
		boolean found = false;
		for (int i = 0; i < list.getModel().getSize(); i++)
		{
			ReportPathWrapper item = list.getModel().getElementAt(i);
			if ("Image List".equals(item.getName()))
			{
				// Ticking the wrapper marks the type for generation.
				item.setSelected(true);
				found = true;
			}
		}
		assertTrue("the shipped Image List type is listed", found);
		for (Component c : _all(panel))
		{
			// Clicked on the event thread. The report may appear only after the click returns,
			// hence the wait below.
			if (c instanceof AbstractButton && "Generate Reports".equals(((AbstractButton) c).getText()))
				SwingUtilities.invokeAndWait(((AbstractButton) c)::doClick);
		}

		File report = new File(m_Tmp.getRoot(), "Plate1_Image List.csv");
		// Polls up to 100 times at 100 ms for the file to appear, then waits 200 ms more so
		// writing can finish before the file is read.
		for (int i = 0; i < 100 && !report.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		List<String> lines = Files.readAllLines(report.toPath(), StandardCharsets.UTF_8);
		// One header line plus one line per image: two wells with one image each.
		assertEquals(3, lines.size());
		assertEquals("Well,Row,Column,Field,Time Point,Z,Wavelength,Excitation Filter,Emission Filter,Exposure (ms),Timestamp (s),File", lines.get(0));
		// A - 2 is row 1, column 2; exposure is written with four decimals and the timestamp with
		// five.
		assertEquals("A - 2,1,2,0,0,0,0,DAPI,DAPI,100.0000,0.00000,A - 2(z 1).tif", lines.get(2));
		// Generating also leaves the #NewReport.xatt type file in the system report folder.
		assertTrue(new File(ReportPathWrapper.getSystemReportDir(), "#NewReport.xatt").isFile());
	}

	@Test(expected = java.io.IOException.class)
	public void aReportTypeWithoutColumnsIsRefused() throws Exception
	{
		File type = m_Tmp.newFile("Empty.xatt");
		// rows selects every Image element, but the type defines no column.
		Files.write(type.toPath(), "<ReportType rows=\"//Image\"/>".getBytes(StandardCharsets.UTF_8));
		File xdce = m_Tmp.newFile("S.xdce");
		// A minimal stack with no images.
		Files.write(xdce.toPath(), "<ImageStack><Images/></ImageStack>".getBytes(StandardCharsets.UTF_8));
		// The type without columns is what makes this call throw the IOException the test expects.
		ReportPanel.writeReport(xdce, type.toPath(), null);
	}

	private static <T> T _find(Container c, Class<T> type)
	{
		for (Component child : _all(c))
			if (type.isInstance(child))
				return type.cast(child);
		return null;
	}

	/**
	 * Builds a depth-first, preorder list of all descendants, and _find returns the first one of
	 * the wanted type in that order.
	 */
	private static java.util.List<Component> _all(Container c)
	{
		java.util.List<Component> all = new java.util.ArrayList<Component>();
		for (Component child : c.getComponents())
		{
			all.add(child);
			if (child instanceof Container)
				all.addAll(_all((Container) child));
		}
		return all;
	}
}
