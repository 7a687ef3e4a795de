package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.BoxerConfigEngine;

public class Configure extends RoboticsMessage
{
	private boolean m_SuppressUnsolicited = BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited();

	public Configure()
	{
		_createMessage();
	}

	public void setSuppressUnsolicited(boolean suppressUnsolicited)
	{
		_createMessage();
	}

	@Override
	public String toString()
	{
		return RoboticsMessage.getMessageNameFromTag("m:Configure");
	}

	/**
	 * Reads the setting from the config each time it is built. With suppression on, this gives
	 * <m:Configure><m:SuppressUnsolicited>true</m:SuppressUnsolicited></m:Configure>.
	 */
	protected void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:Configure").append(">");
		sb.append("<").append("m:SuppressUnsolicited").append(">");
		sb.append(_xmlEncode(Boolean.toString(BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited())));
		sb.append("</").append("m:SuppressUnsolicited").append(">");
		sb.append("</").append("m:Configure").append(">");
		m_SoapMessage = sb.toString();
	}
}
