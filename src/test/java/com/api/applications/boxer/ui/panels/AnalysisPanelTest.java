/*
 * Builds an AnalysisPanel for the review scan page over an AnalysisModel and adds the
 * ImageThresholding analysis that JyAnalysisFactory makes in a temporary folder. The tests then
 * drive the panel's tables directly. Edits in the parameter table must reach the analysis's
 * parameters, and ticking the analysis in the list table must make it active while its parameters
 * stay shown. _find walks the component tree depth first to reach either table.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.analysis.JyAnalysisFactory;
import com.api.applications.boxer.ui.analysis.AnalysisParameterTable;
import com.api.scripting.IJyAnalysis;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyses of the Smart Scan card: a parameter of the analysis added is shown by its label
 * and edited in place.
 */
public class AnalysisPanelTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Returns the first match in depth-first order. When asked for plain JTable it skips
	 * AnalysisParameterTable, which is also a JTable, so the list of analyses is found instead of
	 * the parameter table.
	 */
	private static <T extends JTable> T _find(Container root, Class<T> type)
	{
		for (Component c : root.getComponents())
		{
			// A non-matching child that is a container is searched in turn, including a skipped
			// AnalysisParameterTable.
			T found = type.isInstance(c) && (type != JTable.class || !(c instanceof AnalysisParameterTable)) ? type.cast(c)
					: c instanceof Container ? _find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aThresholdEditedInTheParameterTableReachesTheAnalysis()
	{
		IJyAnalysis analysis = new JyAnalysisFactory(m_Folder.getRoot()).createAnalysis("ImageThresholding");
		AnalysisModel model = new AnalysisModel(AnalysisModel.Mode.ANALYZE_BETWEEN_PROTOCOLS);
		AnalysisPanel panel = new AnalysisPanel(IJyAnalysis.Mode.UI_FOR_REVIEW_SCAN_PAGE, model, null);
		// The analysis is added after the panel exists, so the panel must take it up from the
		// model.
		model.addAnalysis(analysis);

		AnalysisParameterTable table = _find(panel, AnalysisParameterTable.class);
		// Column 0 holds the shown label; the last row that carries it is the one edited.
		int row = -1;
		for (int r = 0; r < table.getRowCount(); r++)
			if ("Intensity threshold".equals(table.getValueAt(r, 0)))
				row = r;
		table.setValueAt(Integer.valueOf(500), row, 1);
		// The row labelled Intensity threshold is stored under the key Threshold, so the table
		// maps shown labels to parameter keys.
		assertEquals(Integer.valueOf(500), analysis.getParameters().get("Threshold"));
	}

	/** Ticking Run for the analysis shown keeps it shown, with its parameters, for editing. */
	@Test
	public void anAnalysisTickedToRunKeepsItsParametersShown()
	{
		IJyAnalysis analysis = new JyAnalysisFactory(m_Folder.getRoot()).createAnalysis("ImageThresholding");
		AnalysisModel model = new AnalysisModel(AnalysisModel.Mode.ANALYZE_BETWEEN_PROTOCOLS);
		AnalysisPanel panel = new AnalysisPanel(IJyAnalysis.Mode.UI_FOR_REVIEW_SCAN_PAGE, model, null);
		model.addAnalysis(analysis);

		// Row 0, column 0 of the analysis list is the Run tick box of the one analysis added.
		_find(panel, JTable.class).setValueAt(Boolean.TRUE, 0, 0);
		assertEquals(true, model.isActive(analysis));
		// One parameter row is expected per entry in the analysis's parameter map.
		assertEquals(analysis.getParameters().size(), _find(panel, AnalysisParameterTable.class).getRowCount());
	}
}
