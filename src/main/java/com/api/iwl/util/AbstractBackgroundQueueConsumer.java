/*
 * Base for jobs run on a background queue's thread: after process() returns false, getMessage()
 * falls back to the class name when the job left m_Message null. The flag and the message are
 * volatile because the job writes them on the queue thread while another thread reads them.
 * waitUntilStarted checks the flag every 2 ms.
 */
package com.api.iwl.util;

/**
 * A job for a BackgroundProcessingQueue. process() does the work on the queue's thread and tells
 * whether it completed; getMessage() says in the queue's log why it did not.
 * <p>
 * A job that sets m_IsStarted when its process() begins lets the thread that queued it wait for
 * that moment with waitUntilStarted().
 */
public abstract class AbstractBackgroundQueueConsumer
{
	/**
	 * How long waitUntilStarted sleeps between two looks at m_IsStarted, in milliseconds.
	 */
	private static final long START_POLL_INTERVAL_MS = 2;

	/**
	 * Set by the job when its process() has begun.
	 */
	protected volatile boolean m_IsStarted = false;

	/**
	 * Why the job did not complete, set by the job; null while nothing went wrong.
	 */
	protected volatile String m_Message = null;

	/**
	 * Does the job. Returns false when it did not complete.
	 */
	public abstract boolean process() throws Exception;

	/**
	 * The reason the job gave for not completing, or the job's class name when it gave none.
	 */
	public String getMessage()
	{
		// Reads the volatile field once, so the null check and the return see the same value even
		// if the job changes it between them.
		String message = m_Message;
		return (message != null) ? message : getClass().getName();
	}

	/**
	 * Blocks until the job has set m_IsStarted, or until the waiting thread is interrupted (the
	 * interrupt stays set).
	 */
	public void waitUntilStarted()
	{
		while (!m_IsStarted)
		{
			try
			{
				Thread.sleep(START_POLL_INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				// Sleep clears the interrupt flag when it throws, so this sets it again for the
				// caller to see; the method then returns although the job may not have started.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
