/*
 * A mutable holder of the lamp state; all fields are zero or false until set. The setters store
 * values without checks, and nothing here is synchronized, so readers see the last value written.
 */
package com.api.icsconnector.hardware;

/**
 * The illuminator of the scanner as last read from the instrument: on or off, the seconds until it
 * is warmed up, and the age of its bulb.
 */
public class ICLamp
{
	private boolean m_LampOn = false;
	/**
	 * Seconds of warm-up left. After switching the lamp on, ScanManager's plate scan multiplies
	 * this by 1000 to get the length of its wait.
	 */
	private int m_SecondsUntilReady = 0;
	private float m_BulbAge_hours = 0;

	public ICLamp()
	{
	}

	public boolean isLampOn()
	{
		return m_LampOn;
	}

	public void setLampOn(boolean lampOn)
	{
		m_LampOn = lampOn;
	}

	public int getSecondsUntilReady()
	{
		return m_SecondsUntilReady;
	}

	public void setSecondsUntilReady(int seconds)
	{
		m_SecondsUntilReady = seconds;
	}

	public float getBulbAge_hours()
	{
		return m_BulbAge_hours;
	}

	public void setBulbAge_hours(float hours)
	{
		m_BulbAge_hours = hours;
	}

	public void showInfo()
	{
		System.out.println("\n---------------- Lamp Info ----------------------");
		System.out.println("Lamp on             = " + m_LampOn);
		System.out.println("Seconds until ready = " + m_SecondsUntilReady);
		System.out.println("Bulb age (hours)    = " + m_BulbAge_hours);
	}
}
