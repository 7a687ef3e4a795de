/*
 * Builds the XML body of a Configure robotics message carrying one suppress-unsolicited flag. The
 * flag starts from the app config and can be changed through the setter, and each change rebuilds
 * the stored message text so the text always matches the flag.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.BoxerConfigEngine;

public class Configure extends RoboticsMessage
{
	/**
	 * Field initializers run before the constructor body, so the first _createMessage call already
	 * sees the config value.
	 */
	private boolean m_SuppressUnsolicited = BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited();

	public Configure()
	{
		_createMessage();
	}

	public void setSuppressUnsolicited(boolean suppressUnsolicited)
	{
		// The flag must be set before rebuilding, or the stored text would keep the old value.
		m_SuppressUnsolicited = suppressUnsolicited;
		_createMessage();
	}

	@Override
	public String toString()
	{
		return RoboticsMessage.getMessageNameFromTag("m:Configure");
	}

	/**
	 * Uses the message's own setting, which starts from the config value. With suppression on, this gives
	 * <m:Configure><m:SuppressUnsolicited>true</m:SuppressUnsolicited></m:Configure>.
	 */
	protected void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:Configure").append(">");
		sb.append("<").append("m:SuppressUnsolicited").append(">");
		sb.append(_xmlEncode(Boolean.toString(m_SuppressUnsolicited)));
		sb.append("</").append("m:SuppressUnsolicited").append(">");
		sb.append("</").append("m:Configure").append(">");
		m_SoapMessage = sb.toString();
	}
}
