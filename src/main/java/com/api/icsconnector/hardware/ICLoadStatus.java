/*
 * A single mutable door flag, false until set. ScanManager's polling compares it before and after
 * a status read to detect a change.
 */
package com.api.icsconnector.hardware;

/**
 * The load state of the scanner as last read from the instrument: whether its door is open.
 */
public class ICLoadStatus
{
	private boolean m_DoorOpen = false;

	public ICLoadStatus()
	{
	}

	public boolean isDoorOpen()
	{
		return m_DoorOpen;
	}

	public void setDoorOpen(boolean doorOpen)
	{
		m_DoorOpen = doorOpen;
	}
}
