/*
 * Fixed request for imager status whose body is the empty element <m:GetStatus/>, built once in
 * the constructor.
 */
package com.api.applications.boxer.robotics.messages;

public class GetImagerStatus extends RoboticsMessage
{
	public GetImagerStatus()
	{
		_createMessage();
	}
	
	@Override
	public String toString()
	{
		return RoboticsMessage.getMessageNameFromTag("m:GetStatus");
	}
	
	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:GetStatus").append("/>");
		m_SoapMessage = sb.toString();
	}
}
