/*
 * Opens a written test stack into Review of the running program through
 * OpenImageStackFileAction.exec and uses the overview tool bar found in the window. One test
 * clicks the CSV button while ProgramDriver.s_ChosenFile answers its save chooser, then checks the
 * written lines. The other selects a map type in the tool bar's combo, sets a different one on the
 * overview model and checks that the combo follows.
 */
package com.api.applications.boxer.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Review's overview tool bar in the running program, as the user uses it. */
public class DataReviewInternalFrameToolBarTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/** The CSV button writes a line a scanned well: its id and its heat map value, a number. */
	@Test
	public void theHeatMapIsExportedAsNumbers() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "plate", 1, "A - 1", "B - 2");
		File csv = new File(m_Folder.getRoot(), "heat.csv");
		// Message boxes are acknowledged under the CSV: prefix, so the open and export clicks
		// return.
		ProgramDriver.answerDialogs("CSV:", null);
		SwingUtilities.invokeAndWait(() -> OpenImageStackFileAction.exec(xdce, true));
		ProgramDriver.s_ChosenFile = csv;
		SwingUtilities.invokeAndWait(() -> ProgramDriver.find(window, AbstractButton.class, "CSV").doClick());
		ProgramDriver.s_ChosenFile = null;

		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals("Well,Mean Intensity", lines.get(0));
		// One header line plus one line per well gives three lines for the two wells.
		assertEquals(3, lines.size());
		// Well A - 1 is written as A01 and B - 2 as B02, and each value needs digits on both sides
		// of a decimal point, such as -0.5 or 12.0.
		for (String line : lines.subList(1, 3))
			assertTrue(line, line.matches("(A01|B02),-?[0-9]+\\.[0-9]+"));
	}

	/**
	 * The map type chosen on the tool bar follows the overview's model when the program sets it,
	 * as the end of a scan sets Mean Intensity, so the tool bar names the map the plate shows.
	 */
	@Test
	public void theMapTypeShownIsTheOneTheProgramSets() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "map", 1, "A - 1");
		// Everything runs in one event-thread task, so the combo must follow the model call
		// synchronously before the check runs.
		SwingUtilities.invokeAndWait(() -> {
			OpenImageStackFileAction.exec(xdce, true);
			@SuppressWarnings("unchecked")
			JComboBox<String> mapTypes = ProgramDriver.find(ProgramDriver.find(window, DataReviewInternalFrameToolBar.class, null), JComboBox.class, null);
			// Thumbnails is selected first, so Mean Intensity can only reach the combo by
			// following the model.
			mapTypes.setSelectedItem("Thumbnails");
			DataReviewOverviewRenderer renderer = (DataReviewOverviewRenderer) ComponentRepository.getSharedInstance().get("DataReview");
			((IDataReviewOverviewModel) renderer.getDataReviewModel()).setMapType("Mean Intensity");

			assertEquals("Mean Intensity", mapTypes.getSelectedItem());
		});
	}
}
