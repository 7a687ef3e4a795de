/*
 * Builds the plate heater reply from one query made in the constructor: _queryPlateHeater reads
 * the state and temperatures under the scan access lock, then _createMessage formats them into the
 * XML. The order matters, as _createMessage only reads the fields.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.icsconnector.hardware.ICPlateHeater;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.CommonUtil;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/**
 * Reports the plate heater state and its target and current temperatures, read from the
 * instrument at construction. Temperatures carry one decimal place, as in ImagerStatus.
 */
public class PlateHeater extends RoboticsMessage
{
	private String m_Status = "UNKNOWN";
	/**
	 * Both temperatures stay 0.0 when there is no heater, and are then written as 0.0.
	 */
	private float  m_TargetTemperature = 0.0f;
	private float  m_CurrentTemperature = 0.0f;

	public PlateHeater()
	{
		_queryPlateHeater();
		_createMessage();
	}

	/**
	 * The status stays UNKNOWN when there is no heater or the query fails.
	 */
	private void _queryPlateHeater()
	{
		ConcurrencyManager.s_ScanAccessLock.lock(getClass().getSimpleName() + "._queryPlateHeater");
		try
		{
			ICPlateHeater heater = ICScanner.getSharedInstance().getPlateHeater();
			if (heater != null)
			{
				// The heater info command runs before the on flag and temperatures are read from
				// the heater object.
				ScanManager.getSharedInstance().getICCommands().getPlateHeaterInfo(false, false);
				m_Status = heater.isPlateHeaterOn() ? PLATE_HEATER_STATUS_ON : PLATE_HEATER_STATUS_OFF;
				m_TargetTemperature = heater.getSetPointTemperature();
				m_CurrentTemperature = heater.getCurrentTemperature();
			}
		}
		catch (Exception e)
		{
			// Only the status is reset; a temperature read before the failure keeps its value.
			m_Status = "UNKNOWN";
		}
		finally
		{
			ConcurrencyManager.s_ScanAccessLock.unlock(getClass().getSimpleName() + "._queryPlateHeater");
		}
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:PlateHeater") + " : " + m_Status;
	}

	private void _createMessage()
	{
		// The pattern always gives at least one integer digit and exactly one decimal, for example
		// 5 as 5.0.
		NumberFormatter formatter = new NumberFormatter(new DecimalFormat("###########0.0"));
		formatter.setValueClass(float.class);
		m_SoapMessage = "<m:PlateHeater><m:Status>" + m_Status + "</m:Status>"
				+ "<m:TargetTemperature>" + CommonUtil.getRequiredFloatFormatString(m_TargetTemperature, formatter) + "</m:TargetTemperature>"
				+ "<m:CurrentTemperature>" + CommonUtil.getRequiredFloatFormatString(m_CurrentTemperature, formatter) + "</m:CurrentTemperature>"
				+ "</m:PlateHeater>";
	}
}
