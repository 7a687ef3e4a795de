package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.analysis.JyAnalysisFactory;
import com.api.applications.boxer.ui.analysis.AnalysisParameterTable;
import com.api.scripting.IJyAnalysis;

import java.awt.Component;
import java.awt.Container;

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

	private static AnalysisParameterTable _find(Container root)
	{
		for (Component c : root.getComponents())
		{
			AnalysisParameterTable found = c instanceof AnalysisParameterTable ? (AnalysisParameterTable) c
					: c instanceof Container ? _find((Container) c) : null;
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
		model.addAnalysis(analysis);

		AnalysisParameterTable table = _find(panel);
		int row = -1;
		for (int r = 0; r < table.getRowCount(); r++)
			if ("Intensity threshold".equals(table.getValueAt(r, 0)))
				row = r;
		table.setValueAt(Integer.valueOf(500), row, 1);
		assertEquals(Integer.valueOf(500), analysis.getParameters().get("Threshold"));
	}
}
