/*
 * Builds CSV reports from image stacks. The constructor lays out the stack list, the report type
 * list (ReportList, fed from the system and custom folders) and the output controls.
 * buildReportList has to run before the type list is useful: it copies the shipped .xatt resources
 * into the system folder and then refreshes the list; loadXdceFile does this too. _generateReports
 * takes the checked types and the listed stacks and calls the static writeReport for each pair in
 * a SwingWorker. Each report's outcome is published back to the result area as it happens.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.components.userdefined.ReportList;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds data reports from image stacks (.xdce files). A report type (.xatt file, from the system
 * or the custom report type folder) is an XML document:
 *
 * <pre>
 * &lt;ReportType rows="//Image"&gt;
 *   &lt;Column name="Well" value="Well/@label"/&gt; ...
 * &lt;/ReportType&gt;
 * </pre>
 *
 * Its report on an image stack is a CSV file, "stack name_report type.csv": one line for each
 * element of the image stack file that the XPath "rows" selects (by default each Image), one
 * column for each Column, whose XPath "value" is taken from that element. The reports go beside
 * each image stack unless an output folder is chosen.
 *
 * As the Report Generator program (INVESTIGATOR) the user adds any number of image stacks; in data
 * review (DATA_REVIEW) the panel reports on the one image stack that loadXdceFile gives it.
 */
public class ReportPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public enum ReportPanelUsage
	{
		/** The standalone Report Generator: any number of image stacks. */
		INVESTIGATOR,
		/** The Reports tab of an image stack's properties: that image stack only. */
		DATA_REVIEW
	}

	/** The report types that ship with the application, copied into the system folder when missing. */
	private static final String[] SYSTEM_REPORT_TYPES = { "Image List.xatt", "Intensity Statistics.xatt", "Stage Positions.xatt", "#NewReport.xatt" };
	private static final String SYSTEM_REPORT_TYPES_RESOURCE = "/ReportTypes/";
	/**
	 * Used when a report type has no rows attribute, since DOM getAttribute then returns an empty
	 * string.
	 */
	private static final String DEFAULT_ROWS = "//Image";

	private final ReportPanelUsage m_Usage;
	private final ReportList m_ReportList;
	private final DefaultListModel<File> m_XdceFiles = new DefaultListModel<File>();
	private final JList<File> m_XdceList = new JList<File>(m_XdceFiles);
	private final JTextField m_OutputFolderField = new JTextField(30);
	private final JButton m_GenerateButton = new JButton("Generate Reports");
	private final JTextArea m_ResultArea = new JTextArea(6, 60);
	/**
	 * Created on first use and reused afterwards.
	 */
	private BugFixFileChooser m_XdceChooser = null;

	public ReportPanel(ReportPanelUsage usage)
	{
		this(null, usage);
	}

	/**
	 * @param productName  the product the reports are made for, shown in the panel's title; may be
	 *                     null
	 */
	public ReportPanel(String productName, ReportPanelUsage usage)
	{
		super(new BorderLayout(5, 5));
		m_Usage = usage;
		setBorder(BorderFactory.createTitledBorder((productName != null ? productName + " " : "") + "Data Reports"));

		// Both folders are read from ReportPathWrapper when the panel is made; the list is filled
		// only once buildReportList runs.
		m_ReportList = new ReportList(new File(ReportPathWrapper.getSystemReportDir()), new File(ReportPathWrapper.getCustomReportDir()), true, true);

		// image stacks
		JPanel stacksPanel = new JPanel(new BorderLayout());
		stacksPanel.setBorder(BorderFactory.createTitledBorder("Image Stacks"));
		m_XdceList.setVisibleRowCount(8);
		stacksPanel.add(new JScrollPane(m_XdceList), BorderLayout.CENTER);
		// Only the Report Generator may add or remove stacks by hand; in data review the list is
		// filled only through loadXdceFile.
		if (m_Usage == ReportPanelUsage.INVESTIGATOR)
		{
			JButton addButton = new JButton("Add Image Stacks...");
			JButton removeButton = new JButton("Remove");
			addButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					_addImageStacks();
				}
			});
			removeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					for (File f : m_XdceList.getSelectedValuesList())
						m_XdceFiles.removeElement(f);
				}
			});
			JPanel stackButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
			stackButtons.add(addButton);
			stackButtons.add(removeButton);
			stacksPanel.add(stackButtons, BorderLayout.SOUTH);
		}

		// report types
		JPanel typesPanel = new JPanel(new BorderLayout());
		typesPanel.setBorder(BorderFactory.createTitledBorder("Report Types"));
		typesPanel.add(new JScrollPane(m_ReportList), BorderLayout.CENTER);

		JPanel center = new JPanel(new GridLayout(1, 2, 5, 5));
		center.add(stacksPanel);
		center.add(typesPanel);
		center.setPreferredSize(new Dimension(700, 260));

		// output folder, the button and the results
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_chooseOutputFolder();
			}
		});
		m_OutputFolderField.setToolTipText("Leave empty to write each report beside its image stack");
		m_GenerateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_generateReports();
			}
		});
		JPanel outputPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outputPanel.add(new JLabel("Output folder:"));
		outputPanel.add(m_OutputFolderField);
		outputPanel.add(browseButton);
		outputPanel.add(m_GenerateButton);
		m_ResultArea.setEditable(false);
		JPanel south = new JPanel(new BorderLayout());
		south.add(outputPanel, BorderLayout.NORTH);
		south.add(new JScrollPane(m_ResultArea), BorderLayout.CENTER);

		add(center, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * Puts the shipped report types into the system folder where they are missing, then lists the
	 * system and custom report types.
	 */
	public void buildReportList()
	{
		File systemDir = new File(ReportPathWrapper.getSystemReportDir());
		for (String name : SYSTEM_REPORT_TYPES)
		{
			// Existing files are left as they are, so a shipped type that the user has edited in
			// the system folder is not overwritten.
			BoxerConfigEngine.copyResourceIfMissing(SYSTEM_REPORT_TYPES_RESOURCE + name, new File(systemDir, name));
		}
		m_ReportList.buildReportList();
	}

	/**
	 * Reports are then made on this image stack (in data review, the one shown).
	 */
	public void loadXdceFile(File xdceFile)
	{
		if (m_Usage == ReportPanelUsage.DATA_REVIEW)
		{
			// In data review the list holds just the stack currently shown, so the previous one is
			// dropped first.
			m_XdceFiles.clear();
		}
		// A null file adds nothing, but the list is still rebuilt, and in data review it has
		// already been cleared.
		if (xdceFile != null && !m_XdceFiles.contains(xdceFile))
		{
			m_XdceFiles.addElement(xdceFile);
		}
		buildReportList();
	}

	/**
	 * Writes the report of one report type on one image stack.
	 *
	 * @param outputFolder  the folder of the report, or null for the image stack's folder
	 * @return the report file
	 */
	public static File writeReport(File xdceFile, Path reportType, File outputFolder) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element type = factory.newDocumentBuilder().parse(reportType.toFile()).getDocumentElement();
		Document xdce = factory.newDocumentBuilder().parse(xdceFile);
		XPath xpath = XPathFactory.newInstance().newXPath();

		// The rows XPath is evaluated against the whole .xdce document; each Column value is then
		// evaluated relative to one selected node.
		String rows = type.getAttribute("rows").isEmpty() ? DEFAULT_ROWS : type.getAttribute("rows");
		List<String> names = new ArrayList<String>();
		List<XPathExpression> values = new ArrayList<XPathExpression>();
		// Columns are found at any depth below the root and keep document order, which becomes the
		// CSV column order; a malformed value XPath fails here, before any file is written.
		NodeList columns = type.getElementsByTagName("Column");
		for (int i = 0; i < columns.getLength(); i++)
		{
			Element column = (Element) columns.item(i);
			names.add(column.getAttribute("name"));
			values.add(xpath.compile(column.getAttribute("value")));
		}
		if (names.isEmpty())
			throw new IOException("The report type " + reportType.getFileName() + " has no columns");

		// Both extensions are removed case-insensitively: "Plate1.XDCE" with "Image List.xatt"
		// gives "Plate1_Image List.csv".
		String stackName = xdceFile.getName().replaceFirst("(?i)\\.xdce$", "");
		String typeName = reportType.getFileName().toString().replaceFirst("(?i)\\.xatt$", "");
		// The output folder is not created here; if it is missing, opening the writer fails and
		// the pair is reported as failed.
		File folder = (outputFolder != null) ? outputFolder : xdceFile.getAbsoluteFile().getParentFile();
		File report = new File(folder, stackName + "_" + typeName + ".csv");

		// A rows expression that selects no nodes still yields a file with only the header line.
		NodeList nodes = (NodeList) xpath.evaluate(rows, xdce, XPathConstants.NODESET);
		// PrintWriter truncates an existing report of the same name, so generating again replaces
		// the earlier report.
		try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8.name()))
		{
			out.println(_csvLine(names));
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node row = nodes.item(i);
				List<String> line = new ArrayList<String>();
				for (XPathExpression value : values)
					line.add(value.evaluate(row));
				out.println(_csvLine(line));
			}
		}
		Debug.info("Wrote the report " + report.getAbsolutePath() + " (" + nodes.getLength() + " rows)");
		return report;
	}

	private static String _csvLine(List<String> values)
	{
		StringBuilder line = new StringBuilder();
		for (String v : values)
		{
			if (line.length() > 0)
				line.append(',');
			// A value holding a comma, double quote or newline is wrapped in quotes with inner
			// quotes doubled: a"b becomes "a""b".
			if (v.contains(",") || v.contains("\"") || v.contains("\n"))
				line.append('"').append(v.replace("\"", "\"\"")).append('"');
			else
				line.append(v);
		}
		return line.toString();
	}

	private void _addImageStacks()
	{
		if (m_XdceChooser == null)
		{
			m_XdceChooser = new BugFixFileChooser("Add Image Stacks");
			m_XdceChooser.setMultiSelectionEnabled(true);
			m_XdceChooser.setFileFilter(new FileNameExtensionFilter("Image Stacks (*.xdce)", "xdce"));
		}
		if (m_XdceChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			for (File f : m_XdceChooser.getSelectedFiles())
			{
				if (!m_XdceFiles.contains(f))
					m_XdceFiles.addElement(f);
			}
		}
	}

	private void _chooseOutputFolder()
	{
		BugFixFileChooser chooser = new BugFixFileChooser("Output Folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
		{
			m_OutputFolderField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Writes the report of every checked report type on every image stack, off the event thread,
	 * and lists the files written or the reason each report failed.
	 */
	private void _generateReports()
	{
		// The report types checked in the list are read on the event thread, together with the
		// stacks and folder, before the worker starts.
		final List<ReportPathWrapper> types = m_ReportList.retrieveProtocolInfoFromGui();
		final List<File> stacks = new ArrayList<File>();
		for (int i = 0; i < m_XdceFiles.size(); i++)
			stacks.add(m_XdceFiles.get(i));
		final String folder = m_OutputFolderField.getText().trim();
		if (types.isEmpty() || stacks.isEmpty())
		{
			m_ResultArea.append("Choose at least one image stack and one report type.\n");
			return;
		}
		m_GenerateButton.setEnabled(false);
		new SwingWorker<Void, String>()
		{
			@Override
			protected Void doInBackground()
			{
				// Every stack is paired with every type; a failure is logged and published, and
				// the remaining pairs still run.
				for (File stack : stacks)
				{
					for (ReportPathWrapper type : types)
					{
						try
						{
							// An empty output field means null, which makes writeReport put each
							// report beside its stack.
							File report = writeReport(stack, type.getPath(), folder.isEmpty() ? null : new File(folder));
							publish("Wrote " + report.getAbsolutePath());
						}
						catch (Exception e)
						{
							Debug.warn(ReportPanel.this, "Report " + type.getName() + " on " + stack + " failed", e);
							publish("The report '" + type.getName() + "' on " + stack.getName() + " failed: " + e.getMessage());
						}
					}
				}
				return null;
			}

			@Override
			protected void process(List<String> lines)
			{
				for (String line : lines)
					m_ResultArea.append(line + "\n");
			}

			@Override
			protected void done()
			{
				// Runs after every pair has been tried, so the button is re-enabled even when all
				// reports failed.
				m_GenerateButton.setEnabled(true);
			}
		}.execute();
	}
}
