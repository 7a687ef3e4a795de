/*
 * A checked exception for an error reply from the server. Its message joins the command and the
 * reply, while the reply alone stays available, so callers can show the server's own text without
 * the prefix.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when the instrument control server answers a command with an error reply. The server's
 * own error text is kept and returned by getICSResponseErrorMessage.
 */
public class ErrorMessageException extends Exception
{
	private final String m_ICSResponseErrorMessage;

	public ErrorMessageException(String command, String icsResponseErrorMessage)
	{
		super("Error reply to " + command + ": " + icsResponseErrorMessage);
		m_ICSResponseErrorMessage = icsResponseErrorMessage;
	}

	public String getICSResponseErrorMessage()
	{
		return m_ICSResponseErrorMessage;
	}
}
