package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.analysis.JyAnalysisManager;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.scripting.IJyAnalysis;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Results mode of the running program: the shipped ImageThresholding analysis, made active as the
 * Smart Scan card does, runs on an opened image stack with Run All, and its results table shows
 * per well what the stack's pixels give.
 */
public class AnalysisProcessImageStackActionTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void runAllShowsTheThresholdedAreaOfEachWell() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "plate", 1, "A - 1", "B - 2");
		SwingUtilities.invokeAndWait(() -> {
			AnalysisModel model = ReviewScanManager.getInstance().getAnalysisModel();
			IJyAnalysis analysis = new JyAnalysisManager().createAnalysis("ImageThresholding");
			analysis.getParameters().put("Threshold", Integer.valueOf(500));
			model.addAnalysis(analysis);
			model.setActive(analysis, true);
			OpenImageStackFileAction.exec(xdce, true);
			window.displayAnalysisModeUI();
			_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run All").doClick();
		});

		// the test images: 1000 within 24 pixels of the centre of 64 x 64, 100 elsewhere
		int above = 0;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				above += Math.hypot(x - 32, y - 32) < 24 ? 1 : 0;
		final JTable[] table = new JTable[1];
		for (int i = 0; i < 600 && (table[0] == null || table[0].getRowCount() < 2); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> table[0] = _find((Container) BoxerAppWindow.getAnalysisUI(), JTable.class, null));
		}
		assertNotNull("no results table", table[0]);
		assertEquals(2, table[0].getRowCount());
		assertEquals(new HashSet<Object>(Arrays.asList("A01", "B02")), new HashSet<Object>(Arrays.asList(table[0].getValueAt(0, 0), table[0].getValueAt(1, 0))));
		for (int row = 0; row < 2; row++)
		{
			assertEquals(above, ((Number) table[0].getValueAt(row, 1)).doubleValue(), 1e-9);
			assertEquals(100.0 * above / 4096, ((Number) table[0].getValueAt(row, 2)).doubleValue(), 1e-9);
		}
	}

	/** The first showing component of the type (with the text, when given) under the container. */
	private static <T extends Component> T _find(Container container, Class<T> type, String text)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			T found = (c instanceof Container) ? _find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
