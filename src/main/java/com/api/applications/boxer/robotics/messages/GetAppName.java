/*
 * Each setAppName call stores the name and rebuilds the XML, so the message switches from the
 * request form to the reply form.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * The request from the robot is an empty element; the reply is the same message with the
 * application name set as its text.
 */
public class GetAppName extends RoboticsMessage
{
	private String m_AppName = null;

	public GetAppName()
	{
		_createMessage();
	}

	public void setAppName(String appName)
	{
		m_AppName = appName;
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:GetAppName");
	}

	private void _createMessage()
	{
		// Null, the value before any set, gives the empty request element.
		if (m_AppName == null)
		{
			m_SoapMessage = "<m:GetAppName/>";
		}
		else
		{
			m_SoapMessage = "<m:GetAppName>" + _xmlEncode(m_AppName) + "</m:GetAppName>";
		}
	}
}
