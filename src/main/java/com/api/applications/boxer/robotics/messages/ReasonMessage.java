/*
 * Builds the XML for any element whose tag the subclass passes in, rebuilding it on each
 * setReason.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * Base of the robot's Abort and Cancel messages: an element of the subclass's tag with an
 * optional Reason child.
 */
public abstract class ReasonMessage extends RoboticsMessage
{
	/**
	 * Assigned before the first _createMessage in the constructor, since the build needs it; it
	 * never changes afterwards.
	 */
	private final String m_Tag;

	/**
	 * Null until the robot sends a Reason element; the element is then left out of the message.
	 */
	private String m_Reason = null;

	protected ReasonMessage(String tag)
	{
		m_Tag = tag;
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
		// Named from the subclass's tag, so Abort and Cancel share this method.
		return getMessageNameFromTag(m_Tag);
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(m_Tag).append(">");
		if (m_Reason != null)
		{
			sb.append("<").append("m:Reason").append(">");
			sb.append(_xmlEncode(m_Reason));
			sb.append("</").append("m:Reason").append(">");
		}
		sb.append("</").append(m_Tag).append(">");
		m_SoapMessage = sb.toString();
	}
}
