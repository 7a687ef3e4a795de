/*
 * Fixed request for plate sensor status; the body is the self-closing element
 * <m:GetPlateSensorStatus/>, built once on construction with nothing to change.
 */
package com.api.applications.boxer.robotics.messages;

public class GetPlateSensorStatus extends RoboticsMessage {
	public GetPlateSensorStatus()
	{
		_createMessage();
	}
	
	@Override
	public String toString()
	{
		return RoboticsMessage.getMessageNameFromTag("m:GetPlateSensorStatus");
	}
	
	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:GetPlateSensorStatus").append("/>");
		m_SoapMessage = sb.toString();
	}

}
