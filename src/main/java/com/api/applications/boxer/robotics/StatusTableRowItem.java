/*
 * Holds one status row: the local time when it was made, and a source that decides which column
 * gets the message. The message and the state text are optional and set after construction.
 * getObjectList builds the four cells anew on each call.
 */
package com.api.applications.boxer.robotics;

import com.api.applications.boxer.robotics.messages.RoboticsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the "Status and Communication" table of the remote control dialog. The source tells
 * where the message went: "Robot" rows show it as received, "Imager" rows as sent. A row may carry
 * a state description instead of a message.
 */
public class StatusTableRowItem
{
	private final String m_DateTime;
	private final String m_Source;
	private RoboticsMessage m_RoboticsMessage = null;
	private String m_StateDescription = "";

	public StatusTableRowItem(String source)
	{
		m_DateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		m_Source = source;
	}

	public void setRoboticsMessage(RoboticsMessage message)
	{
		m_RoboticsMessage = message;
	}

	public void setStateDescription(String stateDescription)
	{
		// Null becomes empty, so the state cell is never null.
		m_StateDescription = (stateDescription != null) ? stateDescription : "";
	}

	/**
	 * The cells in the column order of the status table: date / time, received, sent, state.
	 */
	public Object[] getObjectList()
	{
		// The message text is read on each call, so it shows the message as it is at that moment.
		String message = (m_RoboticsMessage != null) ? m_RoboticsMessage.toString() : "";
		// The source is compared exactly. Any other source, including "robot" in lower case, puts
		// the message in neither column.
		String received = "Robot".equals(m_Source) ? message : "";
		String sent = "Imager".equals(m_Source) ? message : "";
		return new Object[] { m_DateTime, received, sent, m_StateDescription };
	}
}
