/*
 * A notification with no fields; its XML is the fixed empty ScanComplete element, set once when it
 * is made.
 */
package com.api.applications.boxer.robotics.messages;

public class ScanComplete extends RoboticsMessage
{
	public ScanComplete()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:ScanComplete");
	}

	/**
	 * Fixed empty element, since this notification carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:ScanComplete/>";
	}
}
