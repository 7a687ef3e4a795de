/*
 * Holds one piece of client text and rebuilds the XML whenever it changes, so m_SoapMessage always
 * matches the text.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * Free text from the remote client. Text starting with "ADD_LOG_NOTE," is also written to the
 * instrument log by the state machine.
 */
public class ClientMessage extends RoboticsMessage
{
	private String m_ClientMessage = null;

	public ClientMessage()
	{
		// Built at once, so a new message already has its empty Message child.
		_createMessage();
	}

	public void setClientMessage(String clientMessage)
	{
		m_ClientMessage = clientMessage;
		_createMessage();
	}

	/**
	 * Null when the Message element was missing or empty.
	 */
	public String getClientMessage()
	{
		return m_ClientMessage;
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:ClientMessage");
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:ClientMessage").append(">");
		sb.append("<").append("m:Message").append(">");
		// Without text the Message child is still written, empty:
		// <m:ClientMessage><m:Message></m:Message></m:ClientMessage>.
		if (m_ClientMessage != null)
		{
			sb.append(_xmlEncode(m_ClientMessage));
		}
		sb.append("</").append("m:Message").append(">");
		sb.append("</").append("m:ClientMessage").append(">");
		m_SoapMessage = sb.toString();
	}
}
