/*
 * A request with no fields; the constructor sets its XML once to the fixed empty
 * GetPlateHeaterStatus element, which never changes afterwards.
 */
package com.api.applications.boxer.robotics.messages;

public class GetPlateHeaterStatus extends RoboticsMessage
{
	public GetPlateHeaterStatus()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetPlateHeaterStatus");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetPlateHeaterStatus/>";
	}
}
