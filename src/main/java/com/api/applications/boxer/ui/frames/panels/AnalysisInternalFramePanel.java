/*
 * Shows the analysis results for the current image stack, one tab per analysis, beside the list of
 * the review scan chain the stack belongs to. Two AnalysisModels are involved: m_Model points at
 * the review scan manager's model, or at m_StackModel once retrieveAnalysisInfo finds analyses
 * stored in the stack's protocol. Run and Run All always run m_StackModel, which first takes
 * m_Model's analyses when the two differ. setCurrentImageStack resets that choice, and
 * retrieveAnalysisInfo works on the stack it last set. _showResults rebuilds the tabs from the
 * stored analysis names plus the model's, and prefers a stored results file to the results held in
 * memory.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.actions.AnalysisProcessImageStackAction;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.impl.DefaultJyAnalysis;
import com.api.scripting.impl.JyResults;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Results mode of the main window: the results of the active analyses of the current image
 * stack, one tab each, and beside them the chain of image stacks that a review scan produced (read
 * from the ReviewScanProtocolChain.xfpc file three folders above the stacks). Double-clicking a
 * stack of the chain opens it. Run All runs every active analysis on the stack again; Run runs the
 * analysis of the tab shown. Coming to Results with a stack whose protocol holds active analyses
 * takes them into a model of the panel's own, so that these are the ones run while the review
 * scan's model, which the Smart Scan card writes into the current protocol, keeps its analyses;
 * for a stack without analyses of its own, Run and Run All run that model's on the stack shown.
 */
public class AnalysisInternalFramePanel extends JPanel implements IAnalysisUI
{
	/**
	 * Name of the XML file, in the folder three levels above a stack's file, that lists the chain.
	 */
	static final String CHAIN_FILE_NAME = "ReviewScanProtocolChain.xfpc";

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Either the review scan manager's model or m_StackModel; _runModel tells them apart by
	 * identity.
	 */
	private AnalysisModel m_Model;
	/**
	 * The only model this panel runs, and where _showResults looks up results files.
	 */
	private final AnalysisModel m_StackModel = new AnalysisModel(AnalysisModel.Mode.ANALYZE_BETWEEN_PROTOCOLS);
	private ImageStack m_ImageStack = null;
	private final JLabel m_Title = new JLabel("No image stack");
	private final JTabbedPane m_ResultsPane = new JTabbedPane();
	private final DefaultListModel<ChainEntry> m_ChainModel = new DefaultListModel<ChainEntry>();
	private final JList<ChainEntry> m_ChainList = new JList<ChainEntry>(m_ChainModel);
	private final JButton m_RunAllButton = new JButton("Run All");
	private final JButton m_RunButton = new JButton("Run");
	/**
	 * Parallel to the tabs: index i holds the model's analysis for tab i, or null for a tab known
	 * only from the stored protocol, which Run then skips.
	 */
	private final List<IJyAnalysis> m_TabAnalyses = new ArrayList<IJyAnalysis>();
	private boolean m_Locked = false;
	private boolean m_ScannerBusy = false;
	// Whether the model's analyses last ran on the stack from Results (Run, Run All, the rerun), so
	// that the results they hold are the stack's own and not those of another stack's run.
	private boolean m_RanOnStack = false;

	public AnalysisInternalFramePanel(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
		// The model the review scans analyse with, so their results are the ones shown.
		m_Model = ReviewScanManager.getInstance().getAnalysisModel();
		setLayout(new BorderLayout());

		m_Title.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		add(m_Title, BorderLayout.NORTH);

		m_ChainList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ChainList.setToolTipText("The image stacks of the review scan chain. Double-click one to open it.");
		m_ChainList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					ChainEntry entry = m_ChainList.getSelectedValue();
					// Only an entry whose file still exists is opened.
					if (entry != null && entry.m_File.isFile())
					{
						OpenImageStackFileAction.exec(entry.m_File, true);
					}
				}
			}
		});
		JScrollPane chainScrollPane = new JScrollPane(m_ChainList);
		chainScrollPane.setBorder(BorderFactory.createTitledBorder("Review Scan Chain"));
		chainScrollPane.setPreferredSize(new Dimension(260, 200));

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chainScrollPane, m_ResultsPane);
		splitPane.setBorder(GuiUtil.etchedBorder);
		add(splitPane, BorderLayout.CENTER);

		m_RunAllButton.setToolTipText("Run every active analysis on the image stack again.");
		m_RunAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Nothing runs until a stack has been set in m_StackModel.
				if (m_StackModel.getCurrentImageStack() != null)
				{
					// Set before the run, so the results the analyses then hold count as this
					// stack's when _showResults draws them.
					m_RanOnStack = true;
					AnalysisProcessImageStackAction.execFromRunAll(_runModel());
				}
			}
		});
		m_RunButton.setToolTipText("Run the analysis shown on the image stack again.");
		m_RunButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				int tab = m_ResultsPane.getSelectedIndex();
				// The tab must map to a real analysis, because tabs that come only from the stored
				// protocol hold null.
				if (m_StackModel.getCurrentImageStack() != null && tab >= 0 && tab < m_TabAnalyses.size() && m_TabAnalyses.get(tab) != null)
				{
					m_RanOnStack = true;
					AnalysisProcessImageStackAction.execFromRun(_runModel(), m_TabAnalyses.get(tab));
				}
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_RunButton);
		buttonPanel.add(m_RunAllButton);
		add(buttonPanel, BorderLayout.SOUTH);

		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e)
			{
				// Each time the panel becomes showing, the stack's own analyses are taken in
				// without a rerun, unless a run is in progress.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !m_ScannerBusy)
				{
					retrieveAnalysisInfo(false);
				}
			}
		});
		_updateButtons();
	}

	/**
	 * The scanner is free again at the end of an analysis run: its results are shown.
	 */
	@Override
	public void setScannerAvailable()
	{
		m_ScannerBusy = false;
		// Stored files are read first, so a run that wrote a results file shows it; otherwise
		// results held in memory are shown when m_RanOnStack is set.
		_showResults(true);
	}

	@Override
	public void setScannerBusy()
	{
		m_ScannerBusy = true;
		_updateButtons();
	}

	/**
	 * An analyst may look at results but not change how they are analysed.
	 */
	@Override
	public void setRolePermissions(String user, String role)
	{
		// Only locks; any other role leaves the lock state as it is.
		if ("Analyst".equals(role))
		{
			lockUI();
		}
	}

	@Override
	public void lockUI()
	{
		m_Locked = true;
		_updateButtons();
	}

	@Override
	public void unlockUI()
	{
		m_Locked = false;
		_updateButtons();
	}

	private void _updateButtons()
	{
		// Run also needs at least one tab, while Run All does not.
		boolean enabled = !m_Locked && !m_ScannerBusy && (m_ImageStack != null);
		m_RunAllButton.setEnabled(enabled);
		m_RunButton.setEnabled(enabled && m_ResultsPane.getTabCount() > 0);
	}

	@Override
	public void setCurrentImageStack(ImageStack imageStack)
	{
		m_ImageStack = imageStack;
		// The review scan's model until the stack's own analyses are taken in.
		m_Model = ReviewScanManager.getInstance().getAnalysisModel();
		m_RanOnStack = false;
		m_StackModel.setCurrentImageStack(imageStack);
		m_Title.setText((imageStack != null && imageStack.getFile() != null)
				? "Image Stack: " + imageStack.getFile().getName() : "No image stack");
		// The chain is read again for the new stack; with no stack the file is null, and the chain
		// comes back empty.
		setChainViewerSelection((imageStack != null) ? imageStack.getFile() : null);
		_showResults(true);
	}

	/**
	 * Takes the active analyses stored in the image stack's protocol, when it holds any, into the
	 * panel's own model, which Run and Run All use from then on for the stack, and runs them again
	 * on the stack when rerun is set; the rerun replaces their results files, so until it ends the
	 * tabs show the analyses' own results.
	 */
	@Override
	public void retrieveAnalysisInfo(boolean rerun)
	{
		// Returns with the model and tabs unchanged when there is no stack, no protocol, no review
		// scan protocol, or no active analyses in it.
		if (m_ImageStack == null || m_ImageStack.getProtocol() == null || m_ImageStack.getProtocol().getReviewScanProtocol() == null
				|| m_ImageStack.getProtocol().getReviewScanProtocol().getActiveAnalyses().isEmpty())
		{
			return;
		}
		// m_StackModel takes its analyses from the stack's protocol before m_Model points at it,
		// so _runModel stops taking the review scan model's.
		m_StackModel.copyFromProtocol(m_ImageStack.getProtocol(), false);
		m_Model = m_StackModel;
		m_RanOnStack = rerun;
		if (rerun)
		{
			AnalysisProcessImageStackAction.execFromAnalysisReset(m_Model);
		}
		// On a rerun the stored files are about to be replaced, so they are not read; the tabs
		// show results from memory, since m_RanOnStack is now true.
		_showResults(!rerun);
	}

	@Override
	public void setChainViewerSelection(File protocolFile)
	{
		setChainViewerSelection(protocolFile, false);
	}

	/**
	 * Reads the chain of the current image stack again and selects the entry of the file given, or
	 * the newest entry when the file is null or not in the chain; with display the results of the
	 * stack are shown too. The window's mode is left to the caller (after a scan ReviewScanManager
	 * shows Results only when the chain holds an analysis).
	 */
	@Override
	public void setChainViewerSelection(File protocolFile, boolean display)
	{
		m_ChainModel.clear();
		// With a stack set, its file locates the chain and the argument only picks the entry;
		// without a stack, the argument locates the chain as well.
		File xdce = (m_ImageStack != null) ? m_ImageStack.getFile() : protocolFile;
		for (ChainEntry entry : readChain(xdce))
		{
			m_ChainModel.addElement(entry);
		}
		// The default is the last, newest entry, e.g. 2 for three entries; an empty chain gives
		// -1, and nothing is selected.
		int selection = m_ChainModel.getSize() - 1;
		if (protocolFile != null)
		{
			for (int i = 0; i < m_ChainModel.getSize(); i++)
			{
				// Paths are compared as absolute files; the loop does not stop at a match, so if a
				// file is listed twice the later entry is selected.
				if (m_ChainModel.get(i).m_File.getAbsoluteFile().equals(protocolFile.getAbsoluteFile()))
				{
					selection = i;
				}
			}
		}
		if (selection >= 0)
		{
			m_ChainList.setSelectedIndex(selection);
			m_ChainList.ensureIndexIsVisible(selection);
		}
		if (display)
		{
			_showResults(true);
		}
	}

	/**
	 * The model Run and Run All run on the stack shown: the panel's own, which for a stack without
	 * analyses of its own takes the review scan model's as they are now (the Smart Scan card's),
	 * since that model's stack is the application's current one, which a scan moves to the stack
	 * it acquires without telling Results.
	 */
	private AnalysisModel _runModel()
	{
		if (m_Model != m_StackModel)
		{
			// Done on every call while m_Model is the review scan model, so each run takes that
			// model's analyses as they are at that moment.
			m_StackModel.shareAnalysesOf(m_Model);
		}
		return m_StackModel;
	}

	/**
	 * One tab per active analysis, first those stored with the stack's protocol, then the model's
	 * (which Run and Run All use): with readStored, the results stored with the stack for it (the
	 * file its last run on the stack wrote), or else the results the model's analysis holds when
	 * it ran on the stack from here; "No results" otherwise, as the analysis may hold the results
	 * of its run on another stack.
	 */
	private void _showResults(boolean readStored)
	{
		// the tab shown stays shown, as after Run on it
		int selected = m_ResultsPane.getSelectedIndex();
		// The tabs and m_TabAnalyses are cleared together so their indexes stay aligned.
		m_ResultsPane.removeAll();
		m_TabAnalyses.clear();
		// "ClassName.InstanceName" to the model's analysis of that name, or null
		LinkedHashMap<String, IJyAnalysis> tabs = new LinkedHashMap<String, IJyAnalysis>();
		if (m_ImageStack != null && m_ImageStack.getProtocol() != null && m_ImageStack.getProtocol().getReviewScanProtocol() != null)
		{
			for (String name : m_ImageStack.getProtocol().getReviewScanProtocol().getActiveAnalyses())
			{
				// Stored names come first, with no analysis; LinkedHashMap keeps that insertion
				// order.
				tabs.put(name, null);
			}
		}
		for (IJyAnalysis analysis : m_Model.getActiveAnalyses())
		{
			// A model analysis with the same "ClassName.InstanceName" key replaces the null but
			// keeps the earlier position; new keys are added at the end.
			tabs.put(analysis.getClassName() + "." + analysis.getInstanceName(), analysis);
		}
		for (Map.Entry<String, IJyAnalysis> tab : tabs.entrySet())
		{
			IJyAnalysis analysis = tab.getValue();
			// The key is split at the first dot: "Counter.nuclei" gives the class "Counter" and
			// the instance "nuclei"; with no dot, dot is -1, the instance is the whole key and
			// Math.max makes the class part empty.
			int dot = tab.getKey().indexOf('.');
			String instanceName = tab.getKey().substring(dot + 1);
			// Results files are looked up by instance name alone, in m_StackModel.
			File stored = m_StackModel.getResultsFile(instanceName);
			Component results = null;
			if (readStored && stored != null && stored.isFile())
			{
				// The title is the analysis's name, or the class part of the key when there is no
				// analysis, followed by the instance name in brackets.
				results = _storedResultsUI(((analysis != null) ? analysis.getName() : tab.getKey().substring(0, Math.max(0, dot))) + " (" + instanceName + ")", stored);
			}
			else if (analysis != null && m_RanOnStack)
			{
				results = analysis.getResultsUI(IJyAnalysis.Mode.UI_FOR_REVIEW_SCAN_PAGE);
			}
			m_ResultsPane.addTab(instanceName, (results != null) ? results : new JLabel("No results"));
			m_TabAnalyses.add(analysis);
		}
		// The earlier tab index is kept when it is still in range; the tabs keep their order, so
		// it is the same analysis as long as the list has not changed.
		if (selected >= 0 && selected < m_ResultsPane.getTabCount())
		{
			m_ResultsPane.setSelectedIndex(selected);
		}
		_updateButtons();
		revalidate();
		repaint();
	}

	/**
	 * The table of a results file as the analysis wrote it.
	 */
	private static Component _storedResultsUI(String title, File file)
	{
		try
		{
			return DefaultJyAnalysis.resultsUI(title, JyResults.read(file), IJyAnalysis.Mode.UI_FOR_REVIEW_SCAN_PAGE);
		}
		catch (IOException | NumberFormatException ex)
		{
			Debug.warn("Failed to read the analysis results " + file.getAbsolutePath(), ex);
			return new JLabel("The results file " + file.getName() + " cannot be read.");
		}
	}

	/**
	 * An image stack of a review scan chain.
	 */
	static class ChainEntry
	{
		final File m_File;
		final boolean m_HasAnalysis;

		ChainEntry(File file, boolean hasAnalysis)
		{
			m_File = file;
			m_HasAnalysis = hasAnalysis;
		}

		@Override
		public String toString()
		{
			// The file name, followed by " (analysis)" for entries flagged as having an analysis.
			return m_File.getName() + (m_HasAnalysis ? " (analysis)" : "");
		}
	}

	/**
	 * The image stacks of the chain the stack belongs to, in the order they were scanned; empty
	 * when the stack has no chain file.
	 */
	static List<ChainEntry> readChain(File xdceFile)
	{
		List<ChainEntry> entries = new ArrayList<ChainEntry>();
		// A null folder from the lookup gives an empty chain, just as a null stack file does.
		File chainFolder = (xdceFile != null) ? FileUtility.getGreatGrandparentFolder(xdceFile) : null;
		if (chainFolder == null)
		{
			return entries;
		}
		File chainFile = new File(chainFolder, CHAIN_FILE_NAME);
		if (!chainFile.isFile())
		{
			return entries;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Doctype declarations are refused, so a chain file that holds one fails to parse and
			// yields an empty list with a warning.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(chainFile);
			// Every Protocol element below the root, in document order, which gives the scan
			// order.
			NodeList protocols = doc.getDocumentElement().getElementsByTagName("Protocol");
			for (int i = 0; i < protocols.getLength(); i++)
			{
				// hasAnalysis counts only when it reads "true" in any letter case; any other
				// value, or none, gives false.
				Element protocol = (Element) protocols.item(i);
				// The paths are stored relative to the chain's folder.
				entries.add(new ChainEntry(new File(chainFolder, protocol.getAttribute("protocol")),
						Boolean.parseBoolean(protocol.getAttribute("hasAnalysis"))));
			}
		}
		catch (Exception ex)
		{
			// On any failure the list keeps only the entries added before it, which is none when
			// the parse itself fails.
			Debug.warn("Failed to read the review scan chain " + chainFile.getAbsolutePath(), ex);
		}
		return entries;
	}
}
