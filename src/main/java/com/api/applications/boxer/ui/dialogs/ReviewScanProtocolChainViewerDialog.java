/*
 * Shows, as a read-only table, the protocols a scan would run in turn, rebuilt from
 * ProtocolConfig.getCurrentProtocol each time the dialog opens or Refresh is pressed. buildChain
 * walks the chain by loading each named next protocol file and records visited absolute paths to
 * stop on a loop. It returns a Chain holding the protocols found and a note when the walk stopped
 * early. refresh turns that into numbered rows and a note label.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Smart Scan/View Chain: the chain of protocols a scan with the current protocol runs through.
 * Each protocol that uses a review scan names the protocol run next; the chain follows those
 * names from the current protocol until a protocol runs no review scan. A next protocol that is
 * missing or unreadable, or one already in the chain (a loop), ends the chain with a note.
 */
public class ReviewScanProtocolChainViewerDialog extends RefreshableDialog
{
	/** A chain longer than this is cut, so a loop the file names hide cannot go on for ever. */
	static final int MAX_CHAIN_LENGTH = 100;

	private static ReviewScanProtocolChainViewerDialog s_Instance = null;

	/**
	 * The columns are step, name, path and whether the protocol has analysis; no cell is editable.
	 */
	private final DefaultTableModel m_TableModel = new DefaultTableModel(new Object[] { "Step", "Protocol", "File", "Analysis" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	private final JLabel m_Note = new JLabel(" ");

	public static synchronized ReviewScanProtocolChainViewerDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new ReviewScanProtocolChainViewerDialog(mainFrame);
		}
		return s_Instance;
	}

	private ReviewScanProtocolChainViewerDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Review Scan Protocol Chain");

		JTable table = new JTable(m_TableModel);
		// Caps the Step column at 50 pixels, since it only holds small numbers.
		table.getColumnModel().getColumn(0).setMaxWidth(50);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(640, 220));
		layOut(scrollPane, m_Note, createRefreshButton());
		pack();
		setLocationRelativeTo(mainFrame);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Rebuilt before showing, so the chain reflects the current protocol and the files as
			// they are now.
			refresh();
		}
		super.setVisible(visible);
	}

	/**
	 * Builds the chain of the current protocol again.
	 */
	public void refresh()
	{
		m_TableModel.setRowCount(0);
		Chain chain = buildChain(ProtocolConfig.getCurrentProtocol());
		int step = 1;
		for (AcquisitionProtocol protocol : chain.m_Protocols)
		{
			File file = protocol.getFileP();
			// step starts at 1, so the current protocol is step 1; an unsaved protocol shows "(not
			// saved)" instead of a path.
			m_TableModel.addRow(new Object[] { step++, protocol.getNameP(),
					(file != null) ? file.getAbsolutePath() : "(not saved)",
					protocol.protocolHasAnalysis() ? "Yes" : "No" });
		}
		// A single space in place of no note keeps the label's height.
		m_Note.setText((chain.m_EndNote != null) ? chain.m_EndNote : " ");
	}

	/**
	 * The protocols of a chain in the order they run, and why the chain ended early (null when it
	 * ended with a protocol that runs no review scan).
	 */
	static class Chain
	{
		final List<AcquisitionProtocol> m_Protocols = new ArrayList<AcquisitionProtocol>();
		String m_EndNote = null;
	}

	/**
	 * Follows the next protocol files from the first protocol. The next protocols are read without
	 * becoming the current protocol.
	 */
	static Chain buildChain(AcquisitionProtocol first)
	{
		Chain chain = new Chain();
		if (first == null)
		{
			chain.m_EndNote = "There is no current protocol.";
			return chain;
		}
		// Absolute paths are compared, so two spellings that resolve to the same absolute path
		// count as one visit; an unsaved first protocol adds nothing.
		Set<String> seen = new HashSet<String>();
		AcquisitionProtocol protocol = first;
		while (true)
		{
			// Added before its review scan is checked, so a chain always holds at least the first
			// protocol.
			chain.m_Protocols.add(protocol);
			if (protocol.getFileP() != null)
			{
				seen.add(protocol.getFileP().getAbsolutePath());
			}
			ReviewScanProtocol reviewScan = protocol.getReviewScanProtocol();
			// The normal end: this protocol runs no review scan, and m_EndNote stays null.
			if ((reviewScan == null) || !reviewScan.isUseReviewScanProtocol())
			{
				return chain;
			}
			String next = reviewScan.getNextProtocolFile();
			if ((next == null) || next.isEmpty())
			{
				chain.m_EndNote = "\"" + protocol.getNameP() + "\" uses a review scan but names no next protocol.";
				return chain;
			}
			File nextFile = new File(next);
			// E.g. A names B and B names A: after A and B are added, B's next path is A's, found
			// in seen, so the chain ends with two rows and a loop note.
			if (seen.contains(nextFile.getAbsolutePath()))
			{
				chain.m_EndNote = "The chain loops back to " + nextFile.getAbsolutePath() + ".";
				return chain;
			}
			if (!nextFile.isFile())
			{
				chain.m_EndNote = "The next protocol " + nextFile.getAbsolutePath() + " was not found.";
				return chain;
			}
			// Checked before the next file is loaded, so the table never holds more than 100
			// protocols.
			if (chain.m_Protocols.size() >= MAX_CHAIN_LENGTH)
			{
				chain.m_EndNote = "The chain is longer than " + MAX_CHAIN_LENGTH + " protocols; the rest is not shown.";
				return chain;
			}
			try
			{
				// Any exception while loading, not only IOException, is caught below, so
				// buildChain ends with a note instead of throwing into refresh.
				protocol = ProtocolConfig.loadFile(nextFile, false);
			}
			catch (Exception ex)
			{
				Debug.warn("Failed to read the review scan protocol " + nextFile.getAbsolutePath(), ex);
				chain.m_EndNote = "The next protocol " + nextFile.getAbsolutePath() + " could not be read.";
				return chain;
			}
		}
	}
}
