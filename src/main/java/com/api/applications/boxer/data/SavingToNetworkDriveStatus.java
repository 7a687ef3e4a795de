/*
 * A mutable status holder for one job. The consumer thread writes it, and other threads such as
 * the queue tree read it.
 */
package com.api.applications.boxer.data;

import com.api.icsconnector.interfaces.IProcessingQueueJobStatus;

/**
 * The status of one job of saving a scan to a network drive, set by the consumer that runs it: 0
 * waiting, 1 finished, 2 failed, 3 cancelled, 4 in progress. The summary job also records the
 * path of the task log it wrote.
 */
public class SavingToNetworkDriveStatus implements IProcessingQueueJobStatus
{
	/**
	 * Volatile, so a value set on the consumer's thread is seen by readers on other threads
	 * without locking. A job starts as 0, waiting.
	 */
	private volatile int m_Status = 0;
	private volatile String m_LogFilePath = null;

	@Override
	public int getStatus()
	{
		return m_Status;
	}

	@Override
	public void setStatus(int status)
	{
		m_Status = status;
	}

	@Override
	public String getLogFilePath()
	{
		return m_LogFilePath;
	}

	@Override
	public void setLogFilePath(String logFilePath)
	{
		m_LogFilePath = logFilePath;
	}
}
