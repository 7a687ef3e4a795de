/*
 * A request with no fields; the constructor sets its XML once to the fixed empty GetLastImageStack
 * element, which never changes.
 */
package com.api.applications.boxer.robotics.messages;

public class GetLastImageStack extends RoboticsMessage
{
	public GetLastImageStack()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetLastImageStack");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetLastImageStack/>";
	}
}
