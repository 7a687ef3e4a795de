/*
 * Holds a protocol's plate heater settings: an enable flag, a target temperature in degrees
 * Celsius, a lid heater flag and a flag for recording plate temperatures during acquisition. Each
 * setter stores a new value and calls addChangeCode under the "Plate Heaters" group only when the
 * value actually differs. Equality and hashing cover all four fields.
 */
package com.api.applications.boxer.data.protocoldesign;

public class PlateHeater extends ProtocolMember implements IProtocolParameter
{
	private boolean use; // false by default
	/**
	 * -1.0 is the starting value, and the constructor sets it again.
	 */
	private double temperature_C = -1.0;
	private boolean use_lid_heater; // false by default
	
	// whether to record plate heater temperatures during acquisition
	private boolean m_RecordPlateTemperatures;
	
	public PlateHeater(AcquisitionProtocol parent)
	{
		super(parent);
		
		use = false;
		temperature_C = -1.0;
		use_lid_heater = false;
	}
	
	public PlateHeater(PlateHeater b, AcquisitionProtocol parent)
	{
		// Copies all four fields, so the copy compares equal to the source.
		super(b, parent);
		use = b.use;
		temperature_C = b.temperature_C;
		use_lid_heater = b.use_lid_heater;
		m_RecordPlateTemperatures = b.m_RecordPlateTemperatures;
	}
	
	public boolean isUse_lid_heater()
	{
		return use_lid_heater;
	}

	public void setUse_lid_heater(boolean use_lid_heater)
	{
		if (this.use_lid_heater != use_lid_heater)
		{
			this.use_lid_heater = use_lid_heater;
			addChangeCode("use_lid_heater", "Plate Heaters");
		}
	}

	public boolean isUse()
	{
		return use;
	}

	public void setUse(boolean use)
	{
		if (this.use != use)
		{
			this.use = use;
			addChangeCode("use", "Plate Heaters");
		}
	}

	public double getTemperature_C()
	{
		return temperature_C;
	}

	public void setTemperature_C(double temperature_C)
	{
		// A change counts only above a 0.001 tolerance: going from 37.0 to 37.0005 keeps the
		// stored 37.0 and records no change code.
		if(Math.abs(this.temperature_C - temperature_C) > 1e-3 )
		{
			this.temperature_C = temperature_C;
			addChangeCode("temperature_C", "Plate Heaters");
		}
	}
	
	public boolean isRecordPlateTemperatures()
	{
		return m_RecordPlateTemperatures;
	}
	
	public void setRecordPlateHeaterTemperatures(boolean record)
	{
		if (m_RecordPlateTemperatures != record)
		{
			m_RecordPlateTemperatures = record;
			addChangeCode("m_RecordPlateTemperatures", "Plate Heaters");
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(temperature_C);
		// Folds the 64-bit pattern of the temperature into an int by XOR-ing its high and low
		// halves.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (use ? 1231 : 1237);
		result = prime * result + (use_lid_heater ? 1231 : 1237);
		result = prime * result + (m_RecordPlateTemperatures ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlateHeater other = (PlateHeater) obj;
		// The temperature is compared exactly here, not with the setter's 0.001 tolerance.
		if (temperature_C != other.temperature_C)
			return false;
		if (use != other.use)
			return false;
		if (use_lid_heater != other.use_lid_heater)
			return false;
		if (m_RecordPlateTemperatures != other.m_RecordPlateTemperatures)
			return false;
		
		return true;
	}
}
