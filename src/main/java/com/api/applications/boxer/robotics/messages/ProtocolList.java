/*
 * Keeps a vector of protocol names and rebuilds the ProtocolList XML each time a list is set.
 */
package com.api.applications.boxer.robotics.messages;

import java.util.Vector;

/**
 * The names of the acquisition protocols in the repository, one m:Protocol element each.
 */
public class ProtocolList extends RoboticsMessage
{
	private Vector m_ProtocolList = new Vector();

	public ProtocolList()
	{
		_createMessage();
	}

	/**
	 * Each element must be a String. A null list is sent as an empty list.
	 */
	public void setProtocolList(Vector protocolList)
	{
		// The vector is kept by reference, so later changes to it reach the XML only when
		// setProtocolList runs again.
		m_ProtocolList = (protocolList != null) ? protocolList : new Vector();
		_createMessage();
	}

	public Vector getProtocolList()
	{
		return m_ProtocolList;
	}

	@Override
	public String toString()
	{
		// For example, three names show as the message name followed by " (3)".
		return getMessageNameFromTag("m:ProtocolList") + " (" + m_ProtocolList.size() + ")";
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:ProtocolList").append(">");
		// Names are written in vector order; an empty vector gives a ProtocolList element with no
		// children.
		for (int i = 0; i < m_ProtocolList.size(); i++)
		{
			sb.append("<").append("m:Protocol").append(">");
			sb.append(_xmlEncode((String) m_ProtocolList.elementAt(i)));
			sb.append("</").append("m:Protocol").append(">");
		}
		sb.append("</").append("m:ProtocolList").append(">");
		m_SoapMessage = sb.toString();
	}
}
