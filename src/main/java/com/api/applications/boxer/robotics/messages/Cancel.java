package com.api.applications.boxer.robotics.messages;

public class Cancel extends RoboticsMessage
{
	/**
	 * Null until the robot sends a Reason element; the element is then left out of the message.
	 */
	private String m_Reason = null;

	public Cancel()
	{
		_createMessage();
	}

	public void setReason(String reason)
	{
		m_Reason = reason;
		_createMessage();
	}

	public String getReason()
	{
		return m_Reason;
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Cancel");
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:Cancel").append(">");
		if (m_Reason != null)
		{
			sb.append("<").append("m:Reason").append(">");
			sb.append(_xmlEncode(m_Reason));
			sb.append("</").append("m:Reason").append(">");
		}
		sb.append("</").append("m:Cancel").append(">");
		m_SoapMessage = sb.toString();
	}
}
