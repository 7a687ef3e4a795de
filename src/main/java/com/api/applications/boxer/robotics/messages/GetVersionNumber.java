/*
 * A request with no fields; the constructor sets its XML once to the fixed empty GetVersionNumber
 * element, which never changes.
 */
package com.api.applications.boxer.robotics.messages;

public class GetVersionNumber extends RoboticsMessage
{
	public GetVersionNumber()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetVersionNumber");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetVersionNumber/>";
	}
}
