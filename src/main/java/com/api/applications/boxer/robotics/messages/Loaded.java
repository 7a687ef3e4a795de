/*
 * A notification with no fields; the constructor sets its XML once to the fixed empty Loaded
 * element.
 */
package com.api.applications.boxer.robotics.messages;

public class Loaded extends RoboticsMessage
{
	public Loaded()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Loaded");
	}

	/**
	 * Fixed empty element, since this notification carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:Loaded/>";
	}
}
