/*
 * Builds a lamp status reply from one instrument query made in the constructor: _queryLamp fills
 * the status and seconds under the shared scan access lock, then _createMessage writes them into
 * the XML. The values are a snapshot taken at construction.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

/**
 * Reports the lamp state and the seconds until it is ready, by querying the instrument at
 * construction.
 */
public class Lamp extends RoboticsMessage
{
	private String m_Status = LAMP_STATUS_UNKNOWN;
	private int    m_SecondsUntilReady = 0;

	public Lamp()
	{
		_queryLamp();
		_createMessage();
	}

	/**
	 * OFF when the lamp is off, WARMING while the instrument reports seconds until ready, READY
	 * otherwise. UNKNOWN when there is no lamp or the query fails.
	 */
	private void _queryLamp()
	{
		// Released under the same label in finally, so a throwing command never leaves the lock
		// held.
		ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + "._queryLamp");
		try
		{
			ScanManager scanManager = ScanManager.getSharedInstance();
			if (ICScanner.getSharedInstance().getLamp() != null)
			{
				// Each command runs before the value it feeds is read: the lamp status before
				// isLampOn, the ready time before getSecondsUntilReady.
				scanManager.getICCommands().getLampStatus(false);
				if (!scanManager.isLampOn())
				{
					m_Status = LAMP_STATUS_OFF;
				}
				else
				{
					scanManager.getICCommands().getScanGetReadyTime(scanManager.isHighPerformanceThreading());
					m_SecondsUntilReady = ICScanner.getSharedInstance().getLamp().getSecondsUntilReady();
					// For example 90 seconds left gives WARMING and 0 gives READY.
					m_Status = (m_SecondsUntilReady > 0) ? LAMP_STATUS_WARMING : LAMP_STATUS_READY;
				}
			}
		}
		catch (Exception e)
		{
			m_Status = LAMP_STATUS_UNKNOWN;
			m_SecondsUntilReady = 0;
		}
		finally
		{
			ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + "._queryLamp");
		}
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Lamp") + " : " + m_Status;
	}

	private void _createMessage()
	{
		// Status goes in without _xmlEncode, since it only ever holds one of the LAMP_STATUS
		// constants.
		m_SoapMessage = "<m:Lamp><m:Status>" + m_Status + "</m:Status>"
				+ "<m:SecondsUntilReady>" + m_SecondsUntilReady + "</m:SecondsUntilReady></m:Lamp>";
	}
}
