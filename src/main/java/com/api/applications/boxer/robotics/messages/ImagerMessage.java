/*
 * Carries free-text imager messages to the RC client, wrapped as
 * <m:ImagerMessage><m:Message>text</m:Message></m:ImagerMessage>. The constants are standard texts
 * to pass to setImagerMessage, and each set rebuilds the stored body so it matches what the getter
 * returns.
 */
package com.api.applications.boxer.robotics.messages;

public class ImagerMessage extends RoboticsMessage
{
	public static final String IMAGER_MESSAGE_PROTOCOL_NOT_LOADED = "Protocol has not been loaded";
	public static final String IMAGER_MESSAGE_IMAGE_STACK_NOT_ASSIGNED = "Image stack has not been assigned";
	public static final String IMAGER_MESSAGE_SCAN_CANCELLED = "Scan cancelled";
	public static final String IMAGER_MESSAGE_SCAN_START = "Scan start";				
	public static final String IMAGER_MESSAGE_START_TO_SCAN_NEW_WELL = "Start to scan new well";
	public static final String IMAGER_MESSAGE_NETWORK_DRIVE_NOT_AVAILABLE = "Remote network drive is not available on network";
	public static final String IMAGER_MESSAGE_INVALID_STATE_AT_SCAN_START = "Scans may only be started when INCell is in the correct state";

	
	/**
	 * Holds "unknown" until a text is set; the constructor builds the body with this value.
	 */
	private String m_ImagerMessage = "unknown";
	
	public ImagerMessage()
	{
		_createMessage();
	}
	
	public void setImagerMessage(String imageMessage)
	{
		m_ImagerMessage = imageMessage;
		_createMessage();
	}
	
	public String getImagerMessage()
	{
		return m_ImagerMessage;
	}

	
	@Override
	public String toString()
	{
		// The raw text follows the name, e.g. "... : Scan start".
		return RoboticsMessage.getMessageNameFromTag("m:ImagerMessage") + " : " + m_ImagerMessage;
	}
	
	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:ImagerMessage").append(">");
		sb.append("<").append("m:Message").append(">");
		// The text goes through the inherited _xmlEncode before insertion, while toString shows it
		// unencoded.
		sb.append(_xmlEncode(m_ImagerMessage));
		sb.append("</").append("m:Message").append(">");
		sb.append("</").append("m:ImagerMessage").append(">");
		m_SoapMessage = sb.toString();
	}
}
