/*
 * A request with no fields; the constructor sets its XML to the fixed empty GetLampStatus element,
 * and it never changes.
 */
package com.api.applications.boxer.robotics.messages;

public class GetLampStatus extends RoboticsMessage
{
	public GetLampStatus()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetLampStatus");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetLampStatus/>";
	}
}
