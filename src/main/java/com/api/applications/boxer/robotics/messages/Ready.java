/*
 * A notification with no fields; the constructor sets its XML once to the fixed empty Ready
 * element.
 */
package com.api.applications.boxer.robotics.messages;

public class Ready extends RoboticsMessage
{
	public Ready()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Ready");
	}

	/**
	 * Fixed empty element, since this notification carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:Ready/>";
	}
}
