/*
 * Runs analyses in the Results view of the shared running program on stacks written by
 * TestImageStacks, then checks the results table, the results files, the selected tab and the
 * status bar. Each test sets up analyses or Smart Scan settings on the event thread and presses
 * Run All or Run. It then polls the view from the test thread until a showing JTable appears.
 * Tests that change the current protocol's Smart Scan settings or the analysis model put the
 * originals back in finally, so later tests in the same program start from them. _find only
 * returns showing components, so hidden views are ignored.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.analysis.JyAnalysisManager;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.impl.DefaultJyAnalysis;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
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
			// Threshold 500 lies between the two pixel values of the test images, so only the
			// inner disc counts as above it.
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
		// Counts the pixels closer than 24 to (32,32), the area each well should report; for
		// example (32,8) is exactly 24 away and is not counted.
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				above += Math.hypot(x - 32, y - 32) < 24 ? 1 : 0;
		final JTable[] table = new JTable[1];
		// Polls every 100 ms for up to a minute until the table shows both rows; the loop can also
		// end on a table with fewer rows, which the assertions then report.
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
			// The third column is that area as a percentage of the 64 x 64 = 4096 pixels.
			assertEquals(100.0 * above / 4096, ((Number) table[0].getValueAt(row, 2)).doubleValue(), 1e-9);
		}
	}

	/**
	 * Results takes in the analysis of a stack analysed with other parameters; back in Setup the
	 * Smart Scan card still writes the current protocol's own analysis into it, as Save As and
	 * Scan have it do.
	 */
	@Test
	public void resultsLeaveTheCurrentProtocolsAnalysisAsItIs() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "analysed", 1, "A - 1");
		// The own parameters differ from the stack's (threshold 2000, area 1.3), so the check can
		// tell which analysis ends up written.
		final String own = "ClassName=ImageThresholding;InstanceName=1;Threshold=1000;MinimumArea=3.2";
		final AcquisitionProtocol[] protocol = new AcquisitionProtocol[1];
		final ReviewScanProtocol[] written = new ReviewScanProtocol[1];
		final ReviewScanProtocol[] original = new ReviewScanProtocol[1];
		SwingUtilities.invokeAndWait(() -> {
			protocol[0] = ProtocolConfig.getCurrentProtocol();
			original[0] = protocol[0].getReviewScanProtocol();
			// Installs the own settings and has the Smart Scan card reload them before Results
			// opens the stack.
			protocol[0].setReviewScanProtocol(_analysed(protocol[0], own));
			BoxerAppWindow.getProtocolEditorWizardUI().getReviewScanProtocolCardPanel().updateGuiInfoFromProtocol();
			OpenImageStackFileAction.exec(xdce, true);
			AcquisitionProtocol stackProtocol = ImageStackConfig.getOpenedImageStack().getProtocol();
			stackProtocol.setReviewScanProtocol(_analysed(stackProtocol, "ClassName=ImageThresholding;InstanceName=1;Threshold=2000;MinimumArea=1.3"));
			window.displayAnalysisModeUI();
		});
		// A second event-thread task runs after the first one has finished, so the switch back to
		// Setup follows the Results view's handling of the opened stack.
		SwingUtilities.invokeAndWait(() -> {
			window.displayAcquisitionModeUI();
			// Copies the card back into protocol[0], whose settings are read before the original
			// is restored.
			BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
			written[0] = protocol[0].getReviewScanProtocol();
			// the other test finds the review scan's model as the program starts
			protocol[0].setReviewScanProtocol(original[0]);
			// Rebuilds the shared analysis model from the restored settings.
			ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol[0], true);
		});
		assertEquals(1, written[0].getAnalyses().size());
		HashMap<String, String> params = DefaultJyAnalysis.toParams(written[0].getAnalyses().iterator().next());
		assertEquals("1000", params.get("Threshold"));
		assertEquals("3.2", params.get("MinimumArea"));
		assertEquals(new Vector<String>(Arrays.asList("ImageThresholding.1")), written[0].getActiveAnalyses());
	}

	/**
	 * A stack whose protocol holds no analyses, opened while Results is showing, keeps the Smart
	 * Scan card's analysis, which Run All runs on it.
	 */
	@Test
	public void aStackWithoutAnalysesOpenedInResultsRunsTheCardsAnalysis() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "unanalysed", 1, "A - 1", "B - 2");
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		final ReviewScanProtocol original = protocol.getReviewScanProtocol();
		SwingUtilities.invokeAndWait(() -> {
			// The current protocol gets one active analysis, and copying it into the model makes
			// it the card's analysis before Results opens the stack.
			protocol.setReviewScanProtocol(_analysed(protocol, "ClassName=ImageThresholding;InstanceName=1;Threshold=500;MinimumArea=3.2"));
			ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
			window.displayAnalysisModeUI();
			OpenImageStackFileAction.exec(xdce, true);
			_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run All").doClick();
		});
		final JTable[] table = new JTable[1];
		for (int i = 0; i < 600 && (table[0] == null || table[0].getRowCount() < 2); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> table[0] = _find((Container) BoxerAppWindow.getAnalysisUI(), JTable.class, null));
		}
		// Restored before the assertions, so a failure does not leave the changed settings to
		// later tests.
		SwingUtilities.invokeAndWait(() -> {
			protocol.setReviewScanProtocol(original);
			ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
		});
		assertNotNull("no results table", table[0]);
		assertEquals(2, table[0].getRowCount());
		// Run All writes the results beside the stack, as its path plus ".1.csv".
		assertTrue(new File(xdce.getPath() + ".1.csv").isFile());
	}

	/**
	 * After Run All on one stack, a stack without a results file opened in Results shows no
	 * results, not the other stack's held by the analysis, until Run All on it shows and writes
	 * its own wells.
	 */
	@Test
	public void aStackWithoutResultsShowsNoneUntilItsOwnRunAll() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File first = TestImageStacks.write(m_Folder.newFolder("first"), "first", 1, "A - 1", "B - 2");
		// Separate folders keep each stack's results file apart; the second stack has the one well
		// C - 3.
		final File second = TestImageStacks.write(m_Folder.newFolder("second"), "second", 1, "C - 3");
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		final ReviewScanProtocol original = protocol.getReviewScanProtocol();
		final JTable[] table = new JTable[1];
		try
		{
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					protocol.setReviewScanProtocol(_analysed(protocol, "ClassName=ImageThresholding;InstanceName=1;Threshold=500;MinimumArea=3.2"));
					ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
					window.displayAnalysisModeUI();
					OpenImageStackFileAction.exec(first, true);
					_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run All").doClick();
				}
			});
			// Waits for both wells of the first stack before the second one is opened.
			assertEquals(2, _waitForTable(2).getRowCount());

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					OpenImageStackFileAction.exec(second, true);
					// Looked up in the same event task as the open, so it sees the view just as
					// opening the stack left it.
					table[0] = _find((Container) BoxerAppWindow.getAnalysisUI(), JTable.class, null);
				}
			});
			assertNull("the first stack's results are shown for the second", table[0]);

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run All").doClick();
				}
			});
			// Waits for the second stack's single row; its assertions run only after the settings
			// have been restored.
			table[0] = _waitForTable(1);
		}
		finally
		{
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					protocol.setReviewScanProtocol(original);
					ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
				}
			});
		}
		assertEquals(1, table[0].getRowCount());
		assertEquals("C03", table[0].getValueAt(0, 0));
		assertTrue(new File(second.getPath() + ".1.csv").isFile());
	}

	/**
	 * Run All, and Run on a tab, after the toolbar's Stop ended an earlier analysis run (which
	 * leaves the stop requested) analyse the stack, write its results and end with "Analysis
	 * complete." in the status bar, instead of being cancelled at once or staying at "Analyzing...".
	 */
	@Test
	public void runAllAfterAStoppedAnalysisRuns() throws Exception
	{
		assertEquals("Analysis complete.", _runAfterAStop("stopped", "Run All"));
	}

	@Test
	public void runAfterAStoppedAnalysisSaysComplete() throws Exception
	{
		assertEquals("Analysis complete.", _runAfterAStop("stoppedRun", "Run"));
	}

	/** Opens a new stack in Results with the stop requested, presses the button and gives the status bar's text. */
	private String _runAfterAStop(String name, final String button) throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), name, 1, "A - 1", "B - 2");
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		final ReviewScanProtocol original = protocol.getReviewScanProtocol();
		final String[] status = new String[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				protocol.setReviewScanProtocol(_analysed(protocol, "ClassName=ImageThresholding;InstanceName=1;Threshold=500"));
				ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
				// Leaves a stop request set before the run starts, as an earlier stopped run
				// would.
				ReviewScanManager.getInstance().setAnalysisStopRequested(true);
				window.displayAnalysisModeUI();
				OpenImageStackFileAction.exec(xdce, true);
				_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, button).doClick();
			});
			assertEquals(2, _waitForTable(2).getRowCount());
			File results = new File(xdce.getPath() + ".1.csv");
			// The results file can appear after the table, so it is polled for up to ten seconds.
			for (int i = 0; i < 100 && !results.isFile(); i++)
				Thread.sleep(100);
			assertTrue("no results file written", results.isFile());
			// The status label is read only once the results file exists.
			SwingUtilities.invokeAndWait(() -> status[0] = ProgramDriver.find(window, IUIStatusLabel.class, null).getText());
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> {
				// Clears the stop request first, so later tests run normally.
				ReviewScanManager.getInstance().setAnalysisStopRequested(false);
				protocol.setReviewScanProtocol(original);
				ReviewScanManager.getInstance().getAnalysisModel().copyFromProtocol(protocol, true);
			});
		}
		return status[0];
	}

	/**
	 * Run on the last of two analyses' tabs shows that tab's results when the run ends, instead of
	 * going back to the first tab.
	 */
	@Test
	public void runOnATabKeepsItShown() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "tabs", 1, "A - 1", "B - 2");
		final AnalysisModel model = ReviewScanManager.getInstance().getAnalysisModel();
		// Two new ImageThresholding analyses, added to the shared model and removed again in
		// finally.
		final IJyAnalysis[] added = new IJyAnalysis[2];
		final JTabbedPane[] tabs = new JTabbedPane[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < added.length; i++)
				{
					added[i] = new JyAnalysisManager().createAnalysis("ImageThresholding");
					model.addAnalysis(added[i]);
					model.setActive(added[i], true);
				}
				OpenImageStackFileAction.exec(xdce, true);
				window.displayAnalysisModeUI();
				tabs[0] = _find((Container) BoxerAppWindow.getAnalysisUI(), JTabbedPane.class, null);
				// Selects the last tab, that of the last analysis added, before pressing Run.
				tabs[0].setSelectedIndex(tabs[0].getTabCount() - 1);
				_find((Container) BoxerAppWindow.getAnalysisUI(), AbstractButton.class, "Run").doClick();
			});
			// shown[0] holds the selected index, and shown[1] becomes 1 once the selected tab
			// holds something other than a JLabel, which is taken as results shown; polling lasts
			// up to 30 seconds.
			final int[] shown = { -1, 0 };
			for (int i = 0; i < 300 && shown[1] == 0; i++)
			{
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					shown[0] = tabs[0].getSelectedIndex();
					shown[1] = tabs[0].getSelectedComponent() instanceof JLabel ? 0 : 1;
				});
			}
			// The tab selected when the results appeared must still be the last one.
			assertEquals(tabs[0].getTabCount() - 1, shown[0]);
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> {
				for (IJyAnalysis analysis : added)
					model.removeAnalysis(analysis);
			});
		}
	}

	/** The results table of the Results view once it has the rows, or the last one seen. */
	private static JTable _waitForTable(int rows) throws Exception
	{
		final JTable[] table = new JTable[1];
		// Up to 600 polls of 100 ms; even a table with fewer rows is returned, so callers check
		// the count.
		for (int i = 0; i < 600 && (table[0] == null || table[0].getRowCount() < rows); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					table[0] = _find((Container) BoxerAppWindow.getAnalysisUI(), JTable.class, null);
				}
			});
		}
		assertNotNull("no results table", table[0]);
		return table[0];
	}

	/** Smart Scan settings whose one analysis, given by its parameters, is active. */
	private static ReviewScanProtocol _analysed(AcquisitionProtocol protocol, String params)
	{
		// Built on the given protocol; the parameter strings all name instance 1, matching the
		// active name ImageThresholding.1.
		ReviewScanProtocol rsp = new ReviewScanProtocol(protocol);
		rsp.setAnalyses(new HashSet<String>(Arrays.asList(params)));
		rsp.setActiveAnalyses(new Vector<String>(Arrays.asList("ImageThresholding.1")));
		return rsp;
	}

	/** The first showing component of the type (with the text, when given) under the container. */
	private static <T extends Component> T _find(Container container, Class<T> type, String text)
	{
		for (Component c : container.getComponents())
		{
			// Checks each component before its children, depth first; the text is compared only
			// when given, and then the component is cast to AbstractButton, so a text only works
			// for buttons.
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			// Recurses into containers, so the first match in tree order wins.
			T found = (c instanceof Container) ? _find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
