/*
 * Reads an XML file into a DOM and mirrors it as a Swing tree. parse builds the document and
 * installs the result as the JTree's new model. buildNode recurses over the elements, adding
 * attribute nodes first, then trimmed text and child elements in document order. A non-empty GUID
 * attribute yields a GUIDNode, and any failure yields a one-node tree.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import com.api.framework.util.Debug;

import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns an image stack description (.xdce) into the tree of the image stack properties dialog:
 * one node per element, named after it, with one child per attribute ("name: value") followed by
 * its text and its child elements. An image's GUID attribute becomes a GUIDNode, under which the
 * dialog adds the image's TIFF attributes on demand.
 */
public class Parser
{
	/**
	 * Matched case-sensitively against the attribute name.
	 */
	static final String GUID_ATTRIBUTE = "GUID";

	public Parser()
	{
	}

	/**
	 * Replaces the tree's model with the tree of the file. A file that cannot be read gives a tree
	 * with one node that says so.
	 */
	public void parse(File file, JTree tree)
	{
		DefaultMutableTreeNode root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Rejects any document with a DOCTYPE declaration: parsing it throws, and the file is
			// shown as unreadable.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(file);
			root = buildNode(doc.getDocumentElement());
		}
		catch (Exception ex)
		{
			Debug.warn(this, "Failed to read the image stack " + file.getAbsolutePath(), ex);
			root = new DefaultMutableTreeNode("The image stack " + file.getName() + " could not be read.");
		}
		// The model is replaced on both paths, so a failed read never leaves the previous file's
		// tree on screen.
		tree.setModel(new DefaultTreeModel(root));
	}

	/**
	 * The node of one element and, recursively, of its content.
	 */
	static DefaultMutableTreeNode buildNode(Element element)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			// An empty GUID gives an ordinary "GUID: " label node rather than an expandable one.
			if (GUID_ATTRIBUTE.equals(attribute.getNodeName()) && !attribute.getNodeValue().isEmpty())
			{
				node.add(new GUIDNode(attribute.getNodeValue()));
			}
			else
			{
				node.add(new DefaultMutableTreeNode(attribute.getNodeName() + ": " + attribute.getNodeValue()));
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Comments, processing instructions and whitespace-only text between elements add no
			// nodes.
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				node.add(buildNode((Element) child));
			}
			else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
					&& !child.getNodeValue().trim().isEmpty())
			{
				node.add(new DefaultMutableTreeNode(child.getNodeValue().trim()));
			}
		}
		return node;
	}
}
