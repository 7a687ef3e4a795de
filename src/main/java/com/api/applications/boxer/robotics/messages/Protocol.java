/*
 * Holds one protocol name and rebuilds the Protocol element, with its XAQP child, each time the
 * name is set.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * Asks the imager to open the named acquisition protocol (the XAQP child).
 */
public class Protocol extends RoboticsMessage
{
	private String m_ProtocolName = null;

	public Protocol()
	{
		_createMessage();
	}

	public void setProtocolName(String protocolName)
	{
		m_ProtocolName = protocolName;
		_createMessage();
	}

	/**
	 * Null when the message had no XAQP element.
	 */
	public String getProtocolName()
	{
		return m_ProtocolName;
	}

	@Override
	public String toString()
	{
		// String concatenation shows "null" here while no name is set.
		return getMessageNameFromTag("m:Protocol") + " : " + m_ProtocolName;
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:Protocol").append(">");
		sb.append("<").append("m:XAQP").append(">");
		// The XAQP child is written even without a name, just empty, so the element always has the
		// same shape.
		if (m_ProtocolName != null)
		{
			sb.append(_xmlEncode(m_ProtocolName));
		}
		sb.append("</").append("m:XAQP").append(">");
		sb.append("</").append("m:Protocol").append(">");
		m_SoapMessage = sb.toString();
	}
}
