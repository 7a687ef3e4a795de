/*
 * Keeps one message as three display strings and stamps the local time, to the second, when the
 * row is made. It hands the strings to the table as a row array.
 */
package com.api.applications.boxer.robotics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the "Messages and Errors" table of the remote control dialog: the time it was made,
 * its type (for example "WARN ", "ERROR" or "MESSAGE") and its text.
 */
public class MessageTableRowItem
{
	private final String m_DateTime;
	private final String m_Type;
	private final String m_Message;

	public MessageTableRowItem(String type, String message)
	{
		// Formatted once here, so the row shows when it was made, not when it is drawn.
		m_DateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		m_Type = type;
		m_Message = message;
	}

	/**
	 * The cells in the column order of the message table: date / time, type, message.
	 */
	public Object[] getObjectList()
	{
		return new Object[] { m_DateTime, m_Type, m_Message };
	}
}
