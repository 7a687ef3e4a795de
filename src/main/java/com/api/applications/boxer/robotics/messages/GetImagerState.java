/*
 * A request with no fields; its XML is the fixed empty GetImagerState element, set once when it is
 * made.
 */
package com.api.applications.boxer.robotics.messages;

public class GetImagerState extends RoboticsMessage
{
	public GetImagerState()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetImagerState");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetImagerState/>";
	}
}
