/*
 * A request with no fields; its XML is the fixed empty PlateInserted element, set once when it is
 * made.
 */
package com.api.applications.boxer.robotics.messages;

public class PlateInserted extends RoboticsMessage
{
	public PlateInserted()
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:PlateInserted");
	}

	/**
	 * Fixed empty element, since this request carries no fields.
	 */
	private void _createMessage()
	{
		m_SoapMessage = "<m:PlateInserted/>";
	}
}
