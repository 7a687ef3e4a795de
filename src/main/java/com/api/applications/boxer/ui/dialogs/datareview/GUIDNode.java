/*
 * A tree node labelled with LABEL_PREFIX and a GUID that never reports itself a leaf, so a JTree
 * offers to expand it before any children have been added.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tree node of an image's GUID in the image stack properties tree, labelled "GUID: <guid>".
 * It is shown as expandable although it starts without children: the image's TIFF attributes are
 * read and added under it only when the user expands it.
 */
public class GUIDNode extends DefaultMutableTreeNode
{
	public static final String LABEL_PREFIX = "GUID: ";

	public GUIDNode(String guid)
	{
		super(LABEL_PREFIX + guid, true);
	}

	@Override
	public boolean isLeaf()
	{
		return false;
	}
}
