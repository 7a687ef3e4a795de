/*
 * Contract for a job's progress: an integer status and a log file path, each with a getter and a
 * setter. No meaning is fixed for the status codes.
 */
package com.api.icsconnector.interfaces;

/**
 * The status of a job of a processing queue (deconvolution, copying to a network drive, ...): a
 * status code the job sets as it goes, and the path of the log file it writes.
 */
public interface IProcessingQueueJobStatus
{
	public int getStatus();

	public void setStatus(int status);

	public String getLogFilePath();

	public void setLogFilePath(String logFilePath);
}
