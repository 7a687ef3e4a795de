/*
 * Times work with a volatile global switch and PerfMark timers that log through Debug.perf.
 * getMark creates a timer named after its owner; each mark then logs the time since the previous
 * mark and since creation or the last reset, and does so only while the switch is on. forceMark
 * logs even when the switch is off.
 */
package com.api.iwl.util;

import com.api.framework.util.Debug;

/**
 * Performance marks: a PerfMark taken at the start of a piece of work logs, at each mark, the
 * milliseconds since the previous mark and since it was taken. Marks are logged only while perf
 * marks are on.
 */
public class PerfUtil
{
	/**
	 * Volatile, so a toggle made on one thread is seen by marks running on other threads.
	 */
	private static volatile boolean s_PerfMarksOn = false;

	public static boolean arePerfMarksOn()
	{
		return s_PerfMarksOn;
	}

	public static void setPerfMarksOn(boolean on)
	{
		s_PerfMarksOn = on;
		Debug.info("Perf marks " + (on ? "on" : "off"));
	}

	public static void togglePerfMarks()
	{
		setPerfMarksOn(!s_PerfMarksOn);
	}

	/**
	 * Starts a mark for the owner: its class name names the marks in the log. A String or a Class
	 * names them itself.
	 */
	public static PerfMark getMark(Object owner)
	{
		String name;
		if (owner instanceof String)
		{
			name = (String) owner;
		}
		else if (owner instanceof Class)
		{
			name = ((Class<?>) owner).getName();
		}
		else if (owner != null)
		{
			name = owner.getClass().getName();
		}
		else
		{
			// A null owner gives an empty name, so its log lines begin with " - ".
			name = "";
		}
		return new PerfMark(name);
	}

	public static class PerfMark
	{
		private final String m_Name;
		private long m_Start;
		private long m_Last;

		private PerfMark(String name)
		{
			m_Name = name;
			m_Start = System.currentTimeMillis();
			m_Last = m_Start;
		}

		/**
		 * Logs the message with the time since the previous mark and since the start.
		 */
		public void mark(String message)
		{
			_mark(message, s_PerfMarksOn);
		}

		/**
		 * Like mark, but logs whether or not perf marks are on.
		 */
		public void forceMark(String message)
		{
			_mark(message, true);
		}

		/**
		 * Starts the timing again from now.
		 */
		public void reset()
		{
			m_Start = System.currentTimeMillis();
			m_Last = m_Start;
		}

		private void _mark(String message, boolean log)
		{
			long now = System.currentTimeMillis();
			if (log)
			{
				Debug.perf(null, m_Name + " - " + message + ": " + (now - m_Last) + " ms (total " + (now - m_Start) + " ms)");
			}
			// The split point moves even when nothing is logged, so the next split counts only
			// from this mark; marks 100 ms and 250 ms after the start log 100 ms and then 150 ms
			// (total 250 ms).
			m_Last = now;
		}
	}
}
