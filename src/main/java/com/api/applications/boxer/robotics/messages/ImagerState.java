/*
 * Reports the imager's numeric state and, optionally, the ID of the RC command that caused an
 * error. Each setter rebuilds the body. With no message ID the body holds only the number, e.g.
 * state 3 gives <m:ImagerState><m:Number>3</m:Number></m:ImagerState>.
 */
package com.api.applications.boxer.robotics.messages;

public class ImagerState extends RoboticsMessage
{
	private int m_ImagerState = 0;
	/**
	 * A null ID means the MessageID element is left out of the body.
	 */
	private String m_MessageID = null;


	public ImagerState()
	{
		_createMessage();
	}
	
	public void setImagerState(int imagerState)
	{
		m_ImagerState = imagerState;
		_createMessage();
	}
	
	public int getImagerState()
	{
		return m_ImagerState;
	}
	
	
	/**
	 * A unique identifier of an RC command that was the cause of an error.
	 * @param messageID
	 */
	public void setMessageID (String messageID)
	{
		m_MessageID = messageID;
		_createMessage();
	}
	
	public String getMessageID()
	{
		return m_MessageID;
	}

	@Override
	public String toString()
	{
		// The state number appears in parentheses, e.g. "(3)".
		return RoboticsMessage.getMessageNameFromTag("m:ImagerState") + " (" + m_ImagerState + ")";
	}
	
	private void _createMessage()
	{
		// The branch is picked from the ID at rebuild time, so setting the ID after the state
		// still adds it.
		if (m_MessageID != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<").append("m:ImagerState").append(">");
			sb.append("<").append("m:Number").append(">");
			sb.append(m_ImagerState);
			sb.append("</").append("m:Number").append(">");
			sb.append("<").append("m:MessageID").append(">");
			// The ID is appended as given, without _xmlEncode.
			sb.append(m_MessageID);
			sb.append("</").append("m:MessageID").append(" >");
			sb.append("</").append("m:ImagerState").append(">");
			m_SoapMessage = sb.toString();
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<").append("m:ImagerState").append(">");
			sb.append("<").append("m:Number").append(">");
			sb.append(m_ImagerState);
			sb.append("</").append("m:Number").append(">");
			sb.append("</").append("m:ImagerState").append(">");
			m_SoapMessage = sb.toString();
		}
	}
}
