/*
 * Configure variant whose body is wrapped in m:ConfiguredState; it reads the flag straight from
 * app config on every rebuild, so the text carries the config value rather than the private flag
 * held by Configure.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.BoxerConfigEngine;

public class ConfiguredState extends Configure
{
	@Override
	public String toString()
	{
		return RoboticsMessage.getMessageNameFromTag("m:ConfiguredState");
	}

	@Override
	protected void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:ConfiguredState").append(">");
		sb.append("<").append("m:SuppressUnsolicited").append(">");
		// This override is reached from Configure's constructor and setter through dynamic
		// dispatch.
		sb.append(_xmlEncode(Boolean.toString(BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited())));
		sb.append("</").append("m:SuppressUnsolicited").append(">");
		sb.append("</").append("m:ConfiguredState").append(">");
		m_SoapMessage = sb.toString();
	}
}
