/*
 * Node object for the processing queue tree, whose label is built by toString each time the tree
 * draws it. Setting a job status makes the label follow that status's current value.
 */
package com.api.applications.boxer.data;

import com.api.icsconnector.interfaces.IProcessingQueueJobStatus;

/**
 * A node of the processing queue tree: an experiment, a group of jobs or one job, shown by its
 * title and, for a job, the text of its status.
 */
public class ProcessingJobTreeNodeObject
{
	private final String m_Title;
	private IProcessingQueueJobStatus m_JobStatus;
	private String m_ToolTipText;

	/**
	 * @param title the text the tree shows
	 * @param queueType the processing queue the node belongs to (1 for saving to a network drive)
	 * @param nodeType 0 for a group of jobs, 1 for an experiment, 2 for a job
	 */
	public ProcessingJobTreeNodeObject(String title, int queueType, int nodeType)
	{
		m_Title = title;
	}

	public void setJobStatus(IProcessingQueueJobStatus status)
	{
		m_JobStatus = status;
	}

	public void setToolTipText(String text)
	{
		m_ToolTipText = text;
	}

	/**
	 * Uses the same codes as SavingToNetworkDriveStatus. Any other code shows as its number, for
	 * example 7 gives "Status 7".
	 */
	private static String _statusText(int status)
	{
		switch (status)
		{
		case 0:
			return "Waiting";
		case 1:
			return "Finished";
		case 2:
			return "Failed";
		case 3:
			return "Cancelled";
		case 4:
			return "In progress";
		default:
			return "Status " + status;
		}
	}

	@Override
	public String toString()
	{
		// Without a status the label is the title alone. For example, title "Copy" with status 2
		// gives "Copy - Failed".
		return (m_JobStatus == null) ? m_Title : m_Title + " - " + _statusText(m_JobStatus.getStatus());
	}
}
