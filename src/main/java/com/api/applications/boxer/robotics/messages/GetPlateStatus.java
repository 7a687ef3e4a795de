/*
 * A request with no fields; its XML is the fixed empty GetPlateStatus element, set once when it is
 * made.
 */
package com.api.applications.boxer.robotics.messages;

public class GetPlateStatus extends RoboticsMessage
{
	public GetPlateStatus()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetPlateStatus");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetPlateStatus/>";
	}
}
