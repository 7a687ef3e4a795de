/*
 * Shows image metadata as a JTree in a scroll pane under a titled border. Each setMetadata call
 * replaces the tree's whole model: one form shows a given root, and the other gathers loose nodes
 * under a new hidden root. Both can then open the nodes through _expandAll.
 */
package com.api.ui.panels;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Shows the metadata of an image as a tree, under a titled border.
 */
public class FiveDInfoPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JTree m_Tree;

	public FiveDInfoPanel(String title)
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(title));
		// Until setMetadata is called, the tree holds only a root labelled with the title.
		m_Tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(title)));
		add(new JScrollPane(m_Tree), BorderLayout.CENTER);
	}

	/**
	 * Shows the tree under the root.
	 *
	 * @param expandAll true to open every node, false to show the root's children only
	 */
	public void setMetadata(DefaultMutableTreeNode root, boolean expandAll)
	{
		m_Tree.setRootVisible(true);
		m_Tree.setModel(new DefaultTreeModel(root));
		if (expandAll)
		{
			_expandAll();
		}
		else
		{
			// Opening row 0, the visible root, shows its direct children and nothing deeper.
			m_Tree.expandRow(0);
		}
	}

	/**
	 * Shows the nodes side by side, each as a top node of the tree. The nodes are moved into the
	 * tree, so each must be a MutableTreeNode.
	 *
	 * @param expandAll true to open every node, false to show the top nodes only
	 */
	public void setMetadata(Collection<TreeNode> nodes, boolean expandAll)
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (TreeNode node : nodes)
		{
			// The cast throws ClassCastException for a node that isn't mutable, and add takes each
			// node away from any former parent.
			root.add((MutableTreeNode) node);
		}
		m_Tree.setModel(new DefaultTreeModel(root));
		// With the new root hidden and root handles shown, each given node looks like a top-level
		// node that can be opened; an empty collection leaves an empty tree.
		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(true);
		if (expandAll)
		{
			_expandAll();
		}
	}

	private void _expandAll()
	{
		// getRowCount is read again on every pass, so the rows revealed by each expansion are
		// reached and opened too, down to the deepest level.
		for (int row = 0; row < m_Tree.getRowCount(); row++)
		{
			m_Tree.expandRow(row);
		}
	}
}
