/*
 * Holds the data behind one node of the liquid handling tree: a name and a type fixed at
 * construction, and a value that can be attached or swapped later. The tree's label comes from
 * toString, so it follows the attached object rather than the stored name.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.data.LiquidHandlingOperation;

/**
 * The user object of a node of the liquid handling tree: its name, its type (0 for an operation,
 * 1 for an event) and the operation or event it stands for.
 */
public class LiquidHandingIndexTreeNode
{
	private final String m_NodeName;
	private final int m_NodeType;
	/**
	 * Null until setValue is called; the wash card casts it to the event type it expects.
	 */
	private Object m_Value = null;

	public LiquidHandingIndexTreeNode(String nodeName, int nodeType)
	{
		m_NodeName = nodeName;
		m_NodeType = nodeType;
	}

	public String getNodeName()
	{
		return m_NodeName;
	}

	public int getNodeType()
	{
		return m_NodeType;
	}

	public Object getValue()
	{
		return m_Value;
	}

	public void setValue(Object value)
	{
		m_Value = value;
	}

	/**
	 * The tree's label: an operation shows its current name, so renaming it renames the node.
	 */
	@Override
	public String toString()
	{
		if (m_Value instanceof LiquidHandlingOperation)
			return ((LiquidHandlingOperation) m_Value).getOperationName();
		// Events, and nodes with no value yet, keep the name given at construction.
		return m_NodeName;
	}
}
