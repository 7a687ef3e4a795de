/*
 * Writes small xdce files to temp files and checks the tree that Parser builds into a JTree.
 * Element names become node labels, and attributes become "name: value" children ahead of child
 * elements. GUID gets its own GUIDNode type, which is expandable before its content is read. A
 * file cut off mid-element gives a root with no children whose label explains the failure.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/** An image stack description becomes the properties tree, each image's GUID an expandable node. */
public class ParserTest
{
	@Test
	public void imageGuidBecomesExpandableNodeAndOtherAttributesPlainNodes() throws Exception
	{
		File xdce = File.createTempFile("stack", ".xdce");
		xdce.deleteOnExit();
		// One Image with two attributes and one Well child, enough to see attribute order and
		// element children side by side.
		Files.write(xdce.toPath(), ("<ImageStack><Images><Image filename=\"A - 1(fld 1).tif\" GUID=\"1234-abcd\">"
				+ "<Well label=\"A - 1\"/></Image></Images></ImageStack>").getBytes("UTF-8"));
		JTree tree = new JTree();
		new Parser().parse(xdce, tree);

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals("ImageStack", root.getUserObject());
		// Root, then Images, then the first Image.
		DefaultMutableTreeNode image = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0);
		assertEquals("Image", image.getUserObject());
		// The parser hands attributes over sorted by name.
		DefaultMutableTreeNode guid = (DefaultMutableTreeNode) image.getChildAt(0);
		// Sorted by name, GUID comes before filename because uppercase letters order before
		// lowercase in String comparison: 'G' is 71 and 'f' is 102.
		assertTrue(guid instanceof GUIDNode);
		assertEquals("GUID: 1234-abcd", guid.getUserObject());
		assertFalse("expandable before its attributes are read", guid.isLeaf());
		assertEquals("filename: A - 1(fld 1).tif", ((DefaultMutableTreeNode) image.getChildAt(1)).getUserObject());
		// Element children follow the attributes, so the Well node sits at index 2, after the two
		// attribute nodes.
		assertEquals("Well", ((DefaultMutableTreeNode) image.getChildAt(2)).getUserObject());
	}

	@Test
	public void unreadableFileGivesOneExplainingNode() throws Exception
	{
		File xdce = File.createTempFile("broken", ".xdce");
		xdce.deleteOnExit();
		// The elements are never closed, so the XML is not well-formed.
		Files.write(xdce.toPath(), "<ImageStack><Images>".getBytes("UTF-8"));
		JTree tree = new JTree();
		new Parser().parse(xdce, tree);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals(0, root.getChildCount());
		assertTrue(root.getUserObject().toString().contains("could not be read"));
	}
}
