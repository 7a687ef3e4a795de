/*
 * Builds a JTree once, at construction, from DeviceCache's plate and slide lists, with each list
 * under its own group node beneath a hidden root. A selection event passes the chosen device's
 * name to IDeviceManagerUI.showWizardCard, or "empty" for a group or no selection, and then
 * refreshes the tool bar. setSelectedNodeByName finds a device node by its displayed name and
 * selects it, which goes through the same listener. The tree is not rebuilt later, so cache
 * changes after construction are not shown.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceCache;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree of the device manager: the plate types under "Plates" and the slide types under
 * "Slide Holders". Choosing a type shows its card; customized (user) types are shown in bold.
 */
@SuppressWarnings("serial")
public class DeviceManagerTreePanel extends JPanel implements TreeSelectionListener
{
	/**
	 * Package-visible labels of the two group nodes.
	 */
	static final String NODE_PLATES = "Plates";
	static final String NODE_SLIDES = "Slide Holders";

	private final IDeviceManagerUI m_DeviceManagerUI;
	private final DefaultMutableTreeNode m_Root = new DefaultMutableTreeNode("Devices");
	private final DefaultMutableTreeNode m_PlatesNode = new DefaultMutableTreeNode(NODE_PLATES);
	private final DefaultMutableTreeNode m_SlidesNode = new DefaultMutableTreeNode(NODE_SLIDES);
	private final JTree m_Tree;
	/**
	 * Null before the first selection and after the selection is cleared.
	 */
	private DefaultMutableTreeNode m_CurrentSelectedNode = null;

	public DeviceManagerTreePanel(IDeviceManagerUI deviceManagerUI)
	{
		m_DeviceManagerUI = deviceManagerUI;
		m_Root.add(m_PlatesNode);
		m_Root.add(m_SlidesNode);
		DeviceCache cache = DeviceCache.getInstance();
		// Each list is read once here; a null list leaves its group empty.
		_addDevices(m_PlatesNode, cache.getPlates());
		_addDevices(m_SlidesNode, cache.getSlides());

		m_Tree = new JTree(new DefaultTreeModel(m_Root));
		// The root is hidden, but root handles let the two groups collapse and expand.
		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(true);
		// Single selection, so exactly one card is asked for at a time.
		m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_Tree.setCellRenderer(new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// Only a DeviceNode whose device isLocal is bold; group nodes are plain.
				boolean custom = value instanceof DeviceNode && ((DeviceNode) value).getDevice().isLocal();
				// The style is set on every call because the renderer reuses one component for all
				// cells.
				c.setFont(c.getFont().deriveFont(custom ? Font.BOLD : Font.PLAIN));
				return c;
			}
		});
		m_Tree.addTreeSelectionListener(this);
		// Both groups start expanded; expanding selects nothing, so no card is requested yet.
		m_Tree.expandPath(new TreePath(m_PlatesNode.getPath()));
		m_Tree.expandPath(new TreePath(m_SlidesNode.getPath()));

		setLayout(new BorderLayout());
		JScrollPane scroller = new JScrollPane(m_Tree);
		scroller.setPreferredSize(new Dimension(220, 450));
		add(scroller, BorderLayout.CENTER);
	}

	private static void _addDevices(DefaultMutableTreeNode parent, List<? extends IDevice> devices)
	{
		if (devices == null)
			return;
		for (IDevice device : devices)
			parent.add(new DeviceNode(device));
	}

	/**
	 * Shows the card of the chosen type, or the empty card for a group, and updates the tool bar.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		TreePath path = e.getNewLeadSelectionPath();
		// A cleared selection gives a null path, which leads to the "empty" card.
		m_CurrentSelectedNode = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
		if (m_CurrentSelectedNode instanceof DeviceNode)
			m_DeviceManagerUI.showWizardCard(((DeviceNode) m_CurrentSelectedNode).getDevice().getName());
		else
			m_DeviceManagerUI.showWizardCard("empty");
		// Refreshed after the card switch.
		m_DeviceManagerUI.refreshToolbar();
	}

	public DefaultMutableTreeNode getM_CurrentSelectedNode()
	{
		return m_CurrentSelectedNode;
	}

	public JTree getM_Tree()
	{
		return m_Tree;
	}

	/**
	 * Selects the type of that name, if it is in the tree; the selection shows its card.
	 */
	public void setSelectedNodeByName(String name)
	{
		DeviceNode node = _findNode(name);
		if (node != null)
		{
			TreePath path = new TreePath(node.getPath());
			// Skips the call when the path is already selected; a new path fires valueChanged,
			// which shows the card.
			if (!path.equals(m_Tree.getSelectionPath()))
				m_Tree.setSelectionPath(path);
			// Set here as well, so the field is correct even when no selection event fired.
			m_CurrentSelectedNode = node;
		}
	}

	private DeviceNode _findNode(String name)
	{
		// Searches plates before slides, so when a plate and a slide share a name, the plate is
		// found.
		for (DefaultMutableTreeNode group : new DefaultMutableTreeNode[] { m_PlatesNode, m_SlidesNode })
		{
			Enumeration<?> children = group.children();
			while (children.hasMoreElements())
			{
				// The cast holds because _addDevices adds only DeviceNode children to the groups.
				DeviceNode node = (DeviceNode) children.nextElement();
				// The user object is the device name set by DeviceNode's constructor.
				if (node.getUserObject().equals(name))
					return node;
			}
		}
		return null;
	}

	/**
	 * Scrolls the selected type into view.
	 */
	public void setItemVisible()
	{
		TreePath path = m_Tree.getSelectionPath();
		// With nothing selected, nothing scrolls.
		if (path != null)
			m_Tree.scrollPathToVisible(path);
	}
}
