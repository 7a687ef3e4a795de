/*
 * A request with no fields; its XML is the fixed empty StartScan element, set once when it is
 * made.
 */
package com.api.applications.boxer.robotics.messages;

public class StartScan extends RoboticsMessage
{
	public StartScan()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:StartScan");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:StartScan/>";
	}
}
