package com.api.iwl.util;

/**
 * A job for a BackgroundProcessingQueue. process() does the work on the queue's thread and tells
 * whether it completed; getMessage() names the job in the queue's log when it did not.
 */
public abstract class AbstractBackgroundQueueConsumer
{
	/**
	 * Does the job. Returns false when it did not complete.
	 */
	public abstract boolean process() throws Exception;

	public String getMessage()
	{
		return getClass().getName();
	}
}
