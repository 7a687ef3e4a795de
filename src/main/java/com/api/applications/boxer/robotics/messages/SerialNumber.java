/*
 * Queries the instrument serial number once in the constructor under the scan access lock, then
 * builds the SerialNumber element from it; the value is fixed for the life of the message.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.managers.ScanManager;

/**
 * The instrument serial number, queried at construction; "unknown" when the query fails.
 */
public class SerialNumber extends RoboticsMessage
{
	private String m_SerialNumber = "unknown";

	public SerialNumber()
	{
		ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + ".SerialNumber");
		try
		{
			m_SerialNumber = ScanManager.getSharedInstance().getICCommands().getInfoString(ICCommandStrings.GET_SERNUM);
		}
		catch (Exception e)
		{
			// stays unknown
		}
		finally
		{
			// Released in finally, so a failing query still frees the lock before the XML is
			// built.
			ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + ".SerialNumber");
		}
		_createMessage();
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:SerialNumber");
	}

	private void _createMessage()
	{
		m_SoapMessage = "<m:SerialNumber>" + _xmlEncode(m_SerialNumber) + "</m:SerialNumber>";
	}
}
