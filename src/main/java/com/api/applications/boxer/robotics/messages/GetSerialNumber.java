/*
 * A request with no fields; the constructor sets its XML once to the fixed empty GetSerialNumber
 * element, which never changes.
 */
package com.api.applications.boxer.robotics.messages;

public class GetSerialNumber extends RoboticsMessage
{
	public GetSerialNumber()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetSerialNumber");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetSerialNumber/>";
	}
}
