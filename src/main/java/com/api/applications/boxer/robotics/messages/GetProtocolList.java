/*
 * A request with no fields; the constructor sets its XML once to the fixed empty GetProtocolList
 * element, which never changes.
 */
package com.api.applications.boxer.robotics.messages;

public class GetProtocolList extends RoboticsMessage
{
	public GetProtocolList()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetProtocolList");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:GetProtocolList/>";
	}
}
