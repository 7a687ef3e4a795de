/*
 * Shows defined wavelengths in a JTree with a hidden root and two category nodes, User Defined and
 * System Defined. Their leaves hold the wavelength objects taken from the shared
 * defined-wavelength config info. A selection change saves the editor if the previously selected
 * node was a user wavelength. It then hands the newly selected wavelength, or null, to the parent
 * frame's editor and updates its add and delete buttons. The popup's New and Delete actions only
 * ask the config info to save or delete a wavelength. The tree itself changes when the config info
 * fires local wavelength events back to this panel, which then inserts, removes, renames or
 * rebuilds nodes.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DefinedWavelengthConfigInfo;
import com.api.applications.boxer.events.LclWavelengthDefinitionEvent;
import com.api.applications.boxer.events.LclWavelengthDefinitionListener;
import com.api.applications.boxer.ui.frames.devicemanager.IUserDefinedWavelengthManagerUI;
import com.api.framework.util.SimpleImageIcon;
import com.api.framework.util.SortableVector;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.SystemDefinedWavelength;
import com.api.icsconnector.data.UserDefinedWavelength;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UserDefinedWavelengthManagerTreePanel extends JScrollPane
	implements TreeSelectionListener, LclWavelengthDefinitionListener {

	private static final String SUBNODE_USER_WAVELENGTHS = "User Defined";
	private static final String SUBNODE_SYSTEM_WAVELENGTHS = "System Defined";

	private final IUserDefinedWavelengthManagerUI m_ParentInternalFrame;

	private JTree m_Tree;

	private final DefaultMutableTreeNode m_Root;

	/**
	 * Set false at the start of construction and true once all wiring is finished.
	 */
	private boolean m_NotifyOtherGuy = false;

	private JPopupMenu m_Popup = null;


	private DefinedWavelengthConfigInfo m_UserDefinedWavelengthConfigInfo;

	private DefaultMutableTreeNode m_UserWavelengthNode;

	private JMenuItem m_DeleteItem;

	/**
	 * Held true only for the duration of a delete call, so valueChanged skips saving and reloading
	 * the old node while it is set.
	 */
	private boolean m_IsDeleting;

	private DefaultMutableTreeNode m_SystemWavelengthNode;

	public UserDefinedWavelengthManagerTreePanel (IUserDefinedWavelengthManagerUI parentIFrame) {

		super();
		m_NotifyOtherGuy = false;

		m_ParentInternalFrame = parentIFrame;

		m_UserDefinedWavelengthConfigInfo = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();
		m_Root = new DefaultMutableTreeNode("");

		// createNodes must run first, because it creates m_UserWavelengthNode, which the
		// expandPath call below reads.
		createNodes();

		m_Tree = new JTree(m_Root);

		// With single selection the lead path is the whole selection, and valueChanged relies on
		// that.
		m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_Tree.setBorder(new EmptyBorder(2,5,2,30));
		// Hiding the root makes the two category nodes appear as the top level.
		m_Tree.setRootVisible(false);
		UserDefinedWavelengthManagerTreeRenderer firstCellRenderer = new UserDefinedWavelengthManagerTreeRenderer();

		// set the cellRenderer that will handle rendering both levels of nodes
		m_Tree.setCellRenderer(firstCellRenderer);
		m_Tree.addTreeSelectionListener(this);
		_addMouseListenerToIndexTree();
		// Show the tree in this scroll pane.
		this.setViewportView(m_Tree);
		// Only the User Defined category starts expanded.
		m_Tree.expandPath(new TreePath(m_UserWavelengthNode.getPath()));
		_createPopupMenu();

		// From here on, the config info's create, delete, rename and reload events arrive in
		// evtLclWavelengthDefinition.
		m_UserDefinedWavelengthConfigInfo.LocalWavelengthDefinitionEvents.addEventListener(this);
		m_NotifyOtherGuy = true;

	}

	/**
	 * Reloads the user wavelengths from the config info, refills m_Root and builds a new JTree
	 * with the same setup as the constructor, then puts it in the viewport in place of the
	 * previous tree.
	 */
	public void reload() {
		
		m_UserDefinedWavelengthConfigInfo.loadUserDefinedWavelengths();

		createNodes();

		m_Tree = new JTree(m_Root);

		m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_Tree.setBorder(new EmptyBorder(2,5,2,30));
		m_Tree.setRootVisible(false);
		UserDefinedWavelengthManagerTreeRenderer firstCellRenderer = new UserDefinedWavelengthManagerTreeRenderer();

		// set the cellRenderer that will handle rendering both levels of nodes
		m_Tree.setCellRenderer(firstCellRenderer);
		m_Tree.addTreeSelectionListener(this);
		_addMouseListenerToIndexTree();
		// Show the tree in this scroll pane.
		this.setViewportView(m_Tree);
		m_Tree.expandPath(new TreePath(m_UserWavelengthNode.getPath()));
		_createPopupMenu();

		m_UserDefinedWavelengthConfigInfo.LocalWavelengthDefinitionEvents.addEventListener(this);
		m_NotifyOtherGuy = true;
		
	}

	/**
	 * Edits m_Root directly without firing model events. Callers must therefore either build a new
	 * JTree or reload its model, as the constructor, reload and the WDE_RELOAD branch each do.
	 */
	public void createNodes() {

		DefaultMutableTreeNode subCategory = null;

		// A non-null user category shows that nodes were built before, so the old categories are
		// removed before the new ones are added.
		if (m_UserWavelengthNode != null) {
			m_Root.removeAllChildren();
		}

		SortableVector userWaveLengthList = new SortableVector(m_UserDefinedWavelengthConfigInfo.getUserDefinedWavelengthList());
		SortableVector systemWaveLengthList = new SortableVector(m_UserDefinedWavelengthConfigInfo.getSystemDefinedWavelengthList());

		DefinedWavelengthBase wavelength = null;

		//create our specific parent nodes here
		m_UserWavelengthNode = new DefaultMutableTreeNode(SUBNODE_USER_WAVELENGTHS);
		m_SystemWavelengthNode = new DefaultMutableTreeNode(SUBNODE_SYSTEM_WAVELENGTHS);

		m_Root.add(m_UserWavelengthNode);
		m_Root.add(m_SystemWavelengthNode);

		// Now add the list items as leaves to their respective category nodes
		if (userWaveLengthList != null) {
			if (userWaveLengthList.size() > 0) {
				for (UserDefinedWavelength userWavelength : (SortableVector<UserDefinedWavelength>) userWaveLengthList) {
					subCategory = new DefaultMutableTreeNode(userWavelength);
					m_UserWavelengthNode.add(subCategory);
				}
			}
		}
		if (systemWaveLengthList != null) {
			if (systemWaveLengthList.size() > 0) {
				for (SystemDefinedWavelength systemWavelength : (SortableVector<SystemDefinedWavelength>) systemWaveLengthList) {
					subCategory = new DefaultMutableTreeNode(systemWavelength);
					m_SystemWavelengthNode.add(subCategory);
				}
			}
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent evt) {

		TreePath oldPath = evt.getOldLeadSelectionPath();

		DefaultMutableTreeNode oldNode = null;
		if (oldPath != null) {
			oldNode = (DefaultMutableTreeNode) oldPath.getLastPathComponent();

		}

		if (oldNode != null && !m_IsDeleting) {

			if (oldNode.getUserObject() instanceof UserDefinedWavelength) {

				// Only user wavelengths are saved when selection moves off them. System
				// wavelengths never trigger a save here.
				m_ParentInternalFrame.saveEditor();

			}

			if (oldNode.getUserObject() instanceof DefinedWavelengthBase) {

				// Reloading the old node redraws it, for example after a save changed its name,
				// but only when it is no longer selected.
				if (m_Tree.getSelectionModel().isPathSelected(oldPath) == false) {
					// The oldNode is not currently selected
					((DefaultTreeModel)m_Tree.getModel()).reload(oldNode);
				}
			}
		}

		// Set Description and UI fields according to selected node.

		// Selected Wavelength is the lead selection path
		TreePath path = evt.getNewLeadSelectionPath();

		DefaultMutableTreeNode parentNode = null;
		DefinedWavelengthBase wavelength = null;

		if (path != null) {
			parentNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		}

		// Category nodes hold Strings, so selecting one passes null to showEditor.
		if ((parentNode != null) && (parentNode.getUserObject() instanceof DefinedWavelengthBase)) {
			wavelength = (DefinedWavelengthBase) parentNode.getUserObject();
		}


		m_ParentInternalFrame.showEditor(wavelength);
		m_ParentInternalFrame.setActiveButtons( this._canAdd(parentNode),
												this._canDelete(parentNode) );

	}

	/**
	 * Searches depth first from the model root and returns the first leaf whose wavelength name
	 * matches, or null if none matches.
	 */
	private DefaultMutableTreeNode _findNodeByName(String name) {

		DefaultMutableTreeNode result = null;

		TreeModel model = m_Tree.getModel();

		if (model != null) {
			result = _walk(model, model.getRoot(), name);
		}

		return result;
	}

	private DefaultMutableTreeNode _walk(TreeModel model, Object parent, String name) {

		int cc = model.getChildCount(parent);

		// for each child in this parent

		for (int i = 0; i < cc; i++) {

			// get the child
			Object child = model.getChild(parent, i);

			// if it is not a leaf, then drill down
			if (!model.isLeaf(child)) {

				// An empty category node counts as a leaf. It therefore goes to the else branch,
				// where its String user object is skipped.
				DefaultMutableTreeNode found = _walk(model, child, name);
				if (found != null) {
					return found;
				}

			  // else if instanceof Wavelength and names match)
			}
			else {

				DefaultMutableTreeNode n = (DefaultMutableTreeNode) child;
				Object userObj = n.getUserObject();
				if (userObj instanceof DefinedWavelengthBase) {

					DefinedWavelengthBase w = (DefinedWavelengthBase) userObj;

					// Wavelengths with a null name never match.
					if (w.getName() != null) {
						// return it
						if (w.getName().equals(name)) {
							return n;
						}
					}
				}
			}
		}
		return null;
	}

	public JTree getTree() {

		return m_Tree;
	}



	private void _createPopupMenu() {

		m_Popup = new JPopupMenu();

		JMenuItem item = new JMenuItem("New", SimpleImageIcon.loadImageIcon("/images/new20.png"));
		item.setHorizontalTextPosition(SwingConstants.RIGHT);
		m_Popup.add(item);

		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				addNewWavelength();
			}
		});

		// Kept in a field so the mouse handler can hide Delete for nodes that cannot be deleted.
		m_DeleteItem = new JMenuItem("Delete", SimpleImageIcon.loadImageIcon("/images/delete20.png"));
		m_DeleteItem.setHorizontalTextPosition(SwingConstants.RIGHT);
		m_Popup.add(m_DeleteItem);

		m_DeleteItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteWavelength();
			}
		});

		m_Popup.setLabel("Actions");
		BevelBorder border = new BevelBorder(BevelBorder.RAISED);
		m_Popup.setBorder(border);

	}

	/**
	 * Deletes the selected wavelength from the tree.
	 */
	public void deleteWavelength() {

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_Tree.getLastSelectedPathComponent();
		if (node == null) {
			return;
		}

		Object nodeInfo = node.getUserObject();

		// Category nodes and the root carry no wavelength, so nothing is deleted for them.
		if ( !(nodeInfo instanceof DefinedWavelengthBase)) {

			return;
		}

		// This flag set and unset simply helps prevent
		// valueChanged events coming from the tree from happening
		// while the tree is reloading.
		m_IsDeleting = true;
		try {
			// The tree is not touched here. The node is removed when the config info fires its
			// deleted event.
			m_UserDefinedWavelengthConfigInfo.deleteUserDefinedWavelength(((DefinedWavelengthBase) nodeInfo).getName());
		} finally {
			m_IsDeleting = false;
		}

	}

	/**
	 * Adds a new wavelength
	 */
	public void addNewWavelength() {

		// Find the first unused name: New, New1, New2, ...
		int n =1;
		// If "New" and "New1" already exist, "New" is taken and n becomes 2 after "New1", which is
		// also taken. "New2" is then checked and used.
		String wavelengthName = "New";
		while (m_UserDefinedWavelengthConfigInfo.getDefinedWavelengthByName(wavelengthName) != null) {
			wavelengthName = "New" + String.valueOf(n);
			n++;
		}
		String[] exitem =  m_UserDefinedWavelengthConfigInfo.getExFilterNameList();
		String[] emitem =  m_UserDefinedWavelengthConfigInfo.getEmFilterNameList();

		// The first excitation and emission filter names are the defaults, so both lists must hold
		// at least one entry.
		String excitationFilterWheelName = exitem[0];
		String emissionFilterWheelName = emitem[0];


		String description = "";
		int exposureTimeInSeconds = 100;

		// The tree gains the new node when the config info fires its created event.
		m_UserDefinedWavelengthConfigInfo.saveUserDefinedWavelength(wavelengthName, excitationFilterWheelName, emissionFilterWheelName, description, exposureTimeInSeconds);

	}

	private class UserDefinedWavelengthManagerTreeRenderer extends DefaultTreeCellRenderer {

		ImageIcon m_RootIcon = null;

		public UserDefinedWavelengthManagerTreeRenderer() {

			super();

			m_RootIcon = SimpleImageIcon.loadImageIcon("/images/wand16.gif");
		}


		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			// Only the root gets the icon. Every other node has its icon cleared, which replaces
			// the default folder and leaf icons.
			if (node.isRoot()) {

				setIcon(m_RootIcon);
			}
			else {

				setIcon(null);
			}

			return this;
		}

	}

	private void _addMouseListenerToIndexTree() {

		m_Tree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent evt) {

				if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2) {
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {

					Point p = e.getPoint();

					// Should select the tree row under point p.
					TreePath closest = m_Tree.getClosestPathForLocation(p.x, p.y);

					if (closest != null) {

						// Selecting the row fires valueChanged before the popup appears, so the
						// editor already shows that node.
						m_Tree.setSelectionPath(closest);

						DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) closest.getLastPathComponent();
						// Don't allow popup to appear for
						// inappropriate areas.
						if (_canAdd(treeNode)) {
							m_DeleteItem.setVisible(_canDelete(treeNode));
							m_Popup.show(m_Tree, e.getX(), e.getY());

						}



					}

				}
			}
		});


	}

	/**
	 * True for the root, the User Defined category node, or any node holding a
	 * UserDefinedWavelength, and false for null.
	 */
	private boolean _canAdd(DefaultMutableTreeNode treeNode) {

		boolean result = false;

		if (treeNode == null)
			return result;

		if ((treeNode.isRoot()) ||
				(treeNode == this.m_UserWavelengthNode)) {

			result = true;

		}

		 if (treeNode.getUserObject() instanceof UserDefinedWavelength) {

			 result = true;
		 }

		 return result;
	}

	/**
	 * True only for nodes holding a UserDefinedWavelength, and false for null.
	 */
	private boolean _canDelete(DefaultMutableTreeNode treeNode) {

		boolean result = false;

		if (treeNode == null)
			return result;

		 if (treeNode.getUserObject() instanceof UserDefinedWavelength) {

			 result = true;
		 }

		 return result;
	}

	@Override
	public void evtLclWavelengthDefinition(LclWavelengthDefinitionEvent evt) {


		// The node holds the config info's stored object, looked up by the event's name, and the
		// category is chosen by its type.
		if (evt.getEventID() == LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_CREATED) {
			// A new wavelength was added

			DefinedWavelengthBase wavelength = m_UserDefinedWavelengthConfigInfo.getDefinedWavelengthByName(evt.getSourceWavelength().getName());

			// Insert node for newlyAdded. So that it will be selected.
			DefaultMutableTreeNode newlyAdded = new DefaultMutableTreeNode(wavelength);

			DefaultMutableTreeNode category = (wavelength instanceof SystemDefinedWavelength) ? m_SystemWavelengthNode : m_UserWavelengthNode;

			// Insert the node into the tree at the end of parent's child list
			((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(newlyAdded, category , category.getChildCount());
			// Now select it, and make sure it loads up its components for user
			// Selecting the node fires valueChanged, which may save the editor of the previously
			// selected node and then shows this wavelength.
			m_Tree.getSelectionModel().setSelectionPath(new TreePath(newlyAdded.getPath()));
			m_ParentInternalFrame.showEditor(wavelength);
		}
		else if (evt.getEventID() == LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_DELETED) {
			// A wavelength was deleted

			DefaultMutableTreeNode treeNode = _findNodeByName(evt.getSourceWavelength().getName());

			if (treeNode != null) {

				// Find a node that isn't this one, to select after removing it

				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();

				// The next sibling is preferred, then the previous one, then the category itself,
				// so deleting the only user wavelength leaves "User Defined" selected.
				DefaultMutableTreeNode alternativeNode = (DefaultMutableTreeNode) parent.getChildAfter(treeNode);
				if (alternativeNode == null) {
					alternativeNode = (DefaultMutableTreeNode) parent.getChildBefore(treeNode);
				}
				if (alternativeNode == null) {
					alternativeNode = parent;
				}

				((DefaultTreeModel) m_Tree.getModel()).removeNodeFromParent(treeNode);

				// This selection fires valueChanged, which shows the editor for the new lead node.
				m_Tree.getSelectionModel().setSelectionPath(new TreePath(alternativeNode.getPath()));
				// showEditor is called again here only when the selected alternative holds a
				// wavelength.
				if (alternativeNode.getUserObject() instanceof DefinedWavelengthBase) {

					DefinedWavelengthBase actionParameters = null;

					if (alternativeNode != parent) {
						actionParameters = (DefinedWavelengthBase) alternativeNode.getUserObject();
					}

					m_ParentInternalFrame.showEditor(actionParameters);
				}
			}
		}
		else if (evt.getEventID() == LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_RENAMED) {
			// A wavelength was saved

			DefinedWavelengthBase source = evt.getSourceWavelength();
			DefinedWavelengthBase dest = evt.getDestWavelength();

			if ((source != null) && (dest != null)) {

				// The name is copied onto the source object first, so the lookup that follows
				// searches by the new name.
				source.setName(dest.getName());

				DefaultMutableTreeNode treeNode = _findNodeByName(evt.getSourceWavelength().getName());

				((DefaultTreeModel)m_Tree.getModel()).reload(treeNode);
			}
		}
		else if (evt.getEventID() == LclWavelengthDefinitionEvent.WDE_RELOAD) {
			// Rebuild the whole tree

			createNodes();

			((DefaultTreeModel)m_Tree.getModel()).reload();

			// Reloading the model collapses the tree, so the User Defined category is expanded
			// again.
			m_Tree.expandPath(new TreePath(m_UserWavelengthNode.getPath()));
		}

	}

}
