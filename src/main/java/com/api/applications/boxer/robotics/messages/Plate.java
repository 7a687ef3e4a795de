/*
 * Builds the plate status reply by calling the static getPlateStatus once from the constructor, so
 * the XML is a snapshot of the sensor. getPlateStatus can also be called on its own, without
 * making a message.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.icsconnector.managers.ScanManager;

/**
 * Reports whether a sample plate is loaded, by querying the instrument at construction.
 */
public class Plate extends RoboticsMessage
{
	public Plate()
	{
		_createMessage();
	}

	/**
	 * Returns LOADED or UNLOADED from the instrument's sample plate sensor, or UNKNOWN when the
	 * query fails.
	 */
	public static String getPlateStatus()
	{
		String status = PLATE_STATUS_UNKNOWN;
		// The default is set before the lock is taken, so a failing query returns UNKNOWN, and
		// finally frees the lock on every path.
		ConcurrencyManager.s_ScanAccessLock.lock(Plate.class.getSimpleName() + ".getPlateStatus");
		try
		{
			boolean isLoaded = ScanManager.getSharedInstance().getICCommands().isSamplePlateLoaded();
			status = isLoaded ? PLATE_STATUS_LOADED : PLATE_STATUS_UNLOADED;
		}
		catch (Exception e)
		{
			// status stays UNKNOWN
		}
		finally
		{
			ConcurrencyManager.s_ScanAccessLock.unlock(Plate.class.getSimpleName() + ".getPlateStatus");
		}
		return status;
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:Plate");
	}

	private void _createMessage()
	{
		m_SoapMessage = "<m:Plate><m:Status>" + getPlateStatus() + "</m:Status></m:Plate>";
	}
}
