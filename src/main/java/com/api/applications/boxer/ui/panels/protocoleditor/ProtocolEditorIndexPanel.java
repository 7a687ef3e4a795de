/*
 * Builds a flat tree index of the wizard cards and links it to the wizard in both directions. The
 * constructor adds the dashboard entry first, then each name from
 * IProtocolEditorWizardUI.s_CardNames, skipping Liquid Handling when the shared scanner reports no
 * liquid handling. When the user selects an entry, the wizard's showWizardCard is called with the
 * entry's text. setSelectedNodeByName moves the mark from the wizard's side and suppresses that
 * call through m_IsSelecting.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The index of the protocol editor wizard: one entry per card, in page order. Choosing an entry
 * shows its card; the wizard marks the entry of the card it shows.
 */
@SuppressWarnings("serial")
public class ProtocolEditorIndexPanel extends JPanel implements TreeSelectionListener
{
	/** The name the dashboard card is registered under. */
	static final String DASHBOARD_CARD_NAME = "<HTML><I>Dashboard";

	private final IProtocolEditorWizardUI m_Wizard;
	private final JTree m_Tree;
	/**
	 * The hidden root; each child holds its card name as its user object, which is passed to the
	 * wizard unchanged.
	 */
	private final DefaultMutableTreeNode m_Root = new DefaultMutableTreeNode("Protocol");
	/** Set while the wizard marks an entry, so that marking does not show the card again. */
	private boolean m_IsSelecting = false;

	public ProtocolEditorIndexPanel(IProtocolEditorWizardUI wizard)
	{
		m_Wizard = wizard;
		m_Root.add(new DefaultMutableTreeNode(DASHBOARD_CARD_NAME));
		boolean hasLiquidHandling = ICScanner.getSharedInstance().getICLiquidHandling().hasLiquidHandling();
		for (String cardName : IProtocolEditorWizardUI.s_CardNames)
		{
			// the wizard leaves the liquid handling page out of its chain without the hardware
			if (cardName.equals("Liquid Handling") && !hasLiquidHandling)
				continue;
			m_Root.add(new DefaultMutableTreeNode(cardName));
		}
		m_Tree = new JTree(new DefaultTreeModel(m_Root));
		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(false);
		// Single selection means getLastSelectedPathComponent names exactly the one card to show.
		m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_Tree.addTreeSelectionListener(this);

		setLayout(new BorderLayout());
		JScrollPane scroller = new JScrollPane(m_Tree);
		scroller.setPreferredSize(new Dimension(150, 300));
		add(scroller, BorderLayout.CENTER);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Skips the selection events raised by setSelectedNodeByName, so marking an entry never
		// shows its card again.
		if (m_IsSelecting)
			return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_Tree.getLastSelectedPathComponent();
		// A null node arrives when the selection is cleared; neither it nor the root shows a card.
		if (node != null && node != m_Root)
			m_Wizard.showWizardCard((String) node.getUserObject());
	}

	/**
	 * Marks the entry of the named card without showing the card again. An unknown name clears
	 * the mark.
	 */
	public void setSelectedNodeByName(String cardName)
	{
		m_IsSelecting = true;
		try
		{
			// Clearing fires its own selection event, which the flag also suppresses.
			m_Tree.clearSelection();
			Enumeration<?> children = m_Root.children();
			while (children.hasMoreElements())
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
				// Names are compared exactly, so the name must match the entry's text, including
				// the dashboard's HTML prefix.
				if (node.getUserObject().equals(cardName))
				{
					TreePath path = new TreePath(node.getPath());
					m_Tree.setSelectionPath(path);
					m_Tree.scrollPathToVisible(path);
					break;
				}
			}
		}
		finally
		{
			// The finally block resets the flag even if a listener throws, so that later user
			// clicks still show cards.
			m_IsSelecting = false;
		}
	}

	/**
	 * Analysts may not move through the protocol's pages.
	 */
	public void setRolePermissions(String user, String role)
	{
		// A disabled tree blocks clicks, but setSelectedNodeByName can still mark entries; any
		// other role, including null, enables the tree.
		m_Tree.setEnabled(!"Analyst".equals(role));
	}
}
