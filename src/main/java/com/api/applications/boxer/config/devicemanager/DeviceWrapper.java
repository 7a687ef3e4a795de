/*
 * Adapts an IDevice for a combo box, with display text, equality and hashing that delegate to the
 * wrapped device.
 */
package com.api.applications.boxer.config.devicemanager;

/**
 * An entry of the plate and slide combo box: the device, shown by its name. Entries are equal
 * when their devices are.
 */
public class DeviceWrapper
{
	private IDevice m_Device;

	public DeviceWrapper(IDevice device)
	{
		m_Device = device;
	}

	public IDevice getDevice()
	{
		return m_Device;
	}

	public void setDevice(IDevice device)
	{
		m_Device = device;
	}

	@Override
	public String toString()
	{
		return (m_Device != null) ? m_Device.getName() : "";
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof DeviceWrapper))
			return false;
		IDevice other = ((DeviceWrapper) obj).m_Device;
		// Null-safe: two wrappers of null are equal, and hashCode gives 0 for null, which keeps it
		// consistent with equals.
		return (m_Device == null) ? other == null : m_Device.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (m_Device == null) ? 0 : m_Device.hashCode();
	}
}
