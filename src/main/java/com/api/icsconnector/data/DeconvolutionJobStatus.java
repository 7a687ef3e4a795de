/*
 * Records how a deconvolution job is doing and where its log file is, in a form one thread can
 * update while others read it.
 */
package com.api.icsconnector.data;

import com.api.icsconnector.interfaces.IProcessingQueueJobStatus;

/**
 * The status of one deconvolution job, set by the consumer that runs it, and the log file of its
 * run. The status starts at 0 (queued).
 */
public class DeconvolutionJobStatus implements IProcessingQueueJobStatus
{
	/**
	 * volatile makes a status set by the consumer thread visible to threads that poll it, without
	 * any locking.
	 */
	private volatile int m_Status = 0;
	private volatile String m_LogFilePath = null;

	public DeconvolutionJobStatus()
	{
	}

	public int getStatus()
	{
		return m_Status;
	}

	public void setStatus(int status)
	{
		m_Status = status;
	}

	public String getLogFilePath()
	{
		return m_LogFilePath;
	}

	public void setLogFilePath(String logFilePath)
	{
		m_LogFilePath = logFilePath;
	}
}
