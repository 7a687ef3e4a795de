/*
 * Holds the last image stack path and rebuilds its XML each time it is set.
 */
package com.api.applications.boxer.robotics.messages;

/**
 * The folder of the last image stack; "unknown" until a path is set, as in ImagerStatus.
 */
public class LastImageStack extends RoboticsMessage
{
	private String m_LastImageStack = "unknown";

	public LastImageStack()
	{
		_createMessage();
	}

	public void setLastImageStack(String lastImageStack)
	{
		// Stored as given, with no default for null, unlike the initial "unknown"; the XML is
		// rebuilt at once.
		m_LastImageStack = lastImageStack;
		_createMessage();
	}

	public String getLastImageStack()
	{
		return m_LastImageStack;
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:LastImageStack");
	}

	private void _createMessage()
	{
		m_SoapMessage = "<m:LastImageStack>" + _xmlEncode(m_LastImageStack) + "</m:LastImageStack>";
	}
}
