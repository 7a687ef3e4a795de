/*
 * Keeps the password text and rebuilds the Password element on each set; while unset or null the
 * element is written with no text.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * The password is the element's own text. toString never shows it.
 */
public class Password extends RoboticsMessage
{
	private String m_Password = null;

	public Password()
	{
		_createMessage();
	}

	public void setPassword(String password)
	{
		m_Password = password;
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Password");
	}

	private void _createMessage()
	{
		m_SoapMessage = "<m:Password>" + (m_Password != null ? _xmlEncode(m_Password) : "") + "</m:Password>";
	}
}
