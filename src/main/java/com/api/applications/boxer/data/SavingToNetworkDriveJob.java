/*
 * Describes one unit of work for the save-to-network-drive consumer. The job holds its task, so
 * outcomes can be recorded on the task. It also holds its own status object, which the queue tree
 * reads, and the inputs its job type needs.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.imagestack.Image;

/**
 * One job of saving a scan to a network drive, of one of the types the consumer runs: 1 create
 * the remote folder, 2 and 3 copy an image file, 4 write the task log, 5 record a failed
 * acquisition, 6 record a failed local file, 7 and 8 copy the XDCE file, 10 copy an analysis file.
 */
public class SavingToNetworkDriveJob
{
	private final SavingToNetworkDriveTask m_Task;
	/**
	 * Created with the job and never replaced. It starts at status 0, waiting.
	 */
	private final SavingToNetworkDriveStatus m_Status = new SavingToNetworkDriveStatus();
	/**
	 * Stays 0 until setJobType is called. 0 is none of the types the consumer runs.
	 */
	private int m_JobType;
	private String m_Description;
	private Image m_Image;
	/**
	 * May be null for job types that do not handle a local file.
	 */
	private String m_PossibleLocalFilePath;
	private String m_PossibleRemoteFolderPath;

	public SavingToNetworkDriveJob(SavingToNetworkDriveTask task)
	{
		m_Task = task;
	}

	public SavingToNetworkDriveTask getSavingToNetworkDriveTask()
	{
		return m_Task;
	}

	public SavingToNetworkDriveStatus getSavingToNetworkDriveStatus()
	{
		return m_Status;
	}

	public int getJobType()
	{
		return m_JobType;
	}

	public void setJobType(int jobType)
	{
		m_JobType = jobType;
	}

	public String getDescription()
	{
		return m_Description;
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	/**
	 * The image entry of the copied image file, when the job copies one.
	 */
	public Image getImage()
	{
		return m_Image;
	}

	public void setImage(Image image)
	{
		m_Image = image;
	}

	/**
	 * The local file the job handles.
	 */
	public String getPossibleLocalFilePath()
	{
		return m_PossibleLocalFilePath;
	}

	public void setPossibleLocalFilePath(String path)
	{
		m_PossibleLocalFilePath = path;
	}

	/**
	 * The remote folder the job copies to, when it is not the task's job folder.
	 */
	public String getPossibleRemoteFolderPath()
	{
		return m_PossibleRemoteFolderPath;
	}

	public void setPossibleRemoteFolderPath(String path)
	{
		m_PossibleRemoteFolderPath = path;
	}
}
