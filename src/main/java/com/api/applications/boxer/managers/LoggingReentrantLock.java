/*
 * Adds logging with a caller name around a fair or unfair ReentrantLock. Plain lock() and unlock()
 * still work but log nothing. The log lines pair up per caller, so a waiting line with no matching
 * holds line points at a blocked thread.
 */
package com.api.applications.boxer.managers;

import com.api.framework.util.Debug;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock with a name whose lock(String) and unlock(String) write who takes and
 * releases it to the debug log, so a lock that is held too long can be traced.
 */
public class LoggingReentrantLock extends ReentrantLock
{
	private static final long serialVersionUID = 1L;

	private final String m_Name;

	/**
	 * @param fair whether waiting threads get the lock in arrival order
	 * @param name the name the log shows
	 */
	public LoggingReentrantLock(boolean fair, String name)
	{
		super(fair);
		m_Name = name;
	}

	/**
	 * Takes the lock for the named caller.
	 */
	public void lock(String who)
	{
		// Logged before blocking, so a thread stuck here leaves a waiting line with no holds line
		// after it.
		Debug.debug(m_Name + ": " + who + " waiting for the lock");
		lock();
		// The hold count shows reentry: a thread that takes the lock twice logs 1 and then 2.
		Debug.debug(m_Name + ": " + who + " holds the lock (hold count " + getHoldCount() + ")");
	}

	/**
	 * Releases the lock for the named caller; like unlock(), it throws
	 * IllegalMonitorStateException when the current thread does not hold it.
	 */
	public void unlock(String who)
	{
		unlock();
		Debug.debug(m_Name + ": " + who + " released the lock");
	}
}
