package com.api.applications.boxer.data;

import com.api.icsconnector.interfaces.IProcessingQueueJobStatus;

/**
 * A node of the processing queue tree: an experiment, a group of jobs or one job, shown by its
 * title and, for a job, the text of its status.
 */
public class ProcessingJobTreeNodeObject
{
	/** Node types. */
	public static final int NODE_JOB_GROUP = 0;
	public static final int NODE_EXPERIMENT = 1;
	public static final int NODE_JOB = 2;

	private final String m_Title;
	private final int m_QueueType;
	private final int m_NodeType;
	private IProcessingQueueJobStatus m_JobStatus;
	private String m_ToolTipText;

	/**
	 * @param title the text the tree shows
	 * @param queueType the processing queue the node belongs to (1 for saving to a network drive)
	 * @param nodeType NODE_JOB_GROUP, NODE_EXPERIMENT or NODE_JOB
	 */
	public ProcessingJobTreeNodeObject(String title, int queueType, int nodeType)
	{
		m_Title = title;
		m_QueueType = queueType;
		m_NodeType = nodeType;
	}

	public String getTitle()
	{
		return m_Title;
	}

	public int getQueueType()
	{
		return m_QueueType;
	}

	public int getNodeType()
	{
		return m_NodeType;
	}

	public IProcessingQueueJobStatus getJobStatus()
	{
		return m_JobStatus;
	}

	public void setJobStatus(IProcessingQueueJobStatus status)
	{
		m_JobStatus = status;
	}

	public String getToolTipText()
	{
		return m_ToolTipText;
	}

	public void setToolTipText(String text)
	{
		m_ToolTipText = text;
	}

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
		return (m_JobStatus == null) ? m_Title : m_Title + " - " + _statusText(m_JobStatus.getStatus());
	}
}
