/*
 * Gathers one scan's save-to-network-drive state. Paths and tree nodes are set up front, and the
 * outcome flags are updated by the consumer threads. recordJobProcessingStatus adds one log line
 * per job and marks the task failed on any non-success status. createTaskLogFile later writes
 * those lines under a header built from the folders, times and outcome. Both of these methods are
 * synchronized, so jobs recorded from several threads do not mix with the write.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One scan's saving to a network drive: the local image stack folder, the remote folder it is
 * copied to (remote path / protocol name / image stack folder name), the outcome of each job and
 * of the scan, and the task log written at the end.
 */
public class SavingToNetworkDriveTask
{
	/**
	 * The log file name, which getLogFilePath places in the local image stack folder.
	 */
	private static final String LOG_FILE_NAME = "SaveToNetworkDrive_log.txt";

	private ImageStack m_ImageStack;
	private AcquisitionProtocol m_Protocol;
	private File m_LocalImageStackDestinationFolder;
	private String m_RemoteNetworkDrivePath;
	private File m_XdceFile;
	private File m_RemoteUncJobFolder;
	private String m_RemoteXdceUncPath;
	private DefaultMutableTreeNode m_ExperimentRootTreeNode;
	private DefaultMutableTreeNode m_TaskJobTreeNode;
	/**
	 * Outcome flags are volatile because consumer threads set them while others read them.
	 */
	private volatile boolean m_RemoteFolderCreated = false;
	/** 0 while the scan runs, then 1 finished, 2 failed or 3 cancelled. */
	private volatile int m_ScanEndStatus = 0;
	private volatile String m_TaskFailedReason;
	/**
	 * Starts true, so a task with no parent task is not failed by this flag.
	 */
	private volatile boolean m_ParentTaskFinishedSuccessfully = true;
	private volatile boolean m_DeleteTempImageFilesIfTaskSuccess = false;
	/**
	 * Sticky: the first failed job sets it, and no method clears it.
	 */
	private volatile boolean m_JobFailed = false;
	/**
	 * 0 means not marked; the log then shows "-" for that time.
	 */
	private long m_AcquisitionStartTime;
	private long m_AcquisitionEndTime;
	private long m_TaskStartTime;
	private long m_TaskEndTime;
	/**
	 * Only touched inside synchronized methods, which guard it.
	 */
	private final List<String> m_JobRecords = new ArrayList<String>();

	public SavingToNetworkDriveTask()
	{
	}

	public ImageStack getImageStack()
	{
		return m_ImageStack;
	}

	public void setImageStack(ImageStack imageStack)
	{
		m_ImageStack = imageStack;
	}

	public void setAutoLeadAcquisitionProtocol(AcquisitionProtocol protocol)
	{
		m_Protocol = protocol;
	}

	/**
	 * The name of the scan's protocol, "" without one.
	 */
	public String getProtocolName()
	{
		// The name is trimmed. A missing protocol or a null name gives "".
		return (m_Protocol != null && m_Protocol.getNameP() != null) ? m_Protocol.getNameP().trim() : "";
	}

	public File getLocalImageStackDestinationFolder()
	{
		return m_LocalImageStackDestinationFolder;
	}

	public void setLocalImageStackDestinationFolder(File folder)
	{
		m_LocalImageStackDestinationFolder = folder;
	}

	/**
	 * The name of the local image stack folder, "" without one.
	 */
	public String getImageStackFolderName()
	{
		return (m_LocalImageStackDestinationFolder != null) ? m_LocalImageStackDestinationFolder.getName() : "";
	}

	public String getTaskDisplayName()
	{
		// For example, protocol "Cells " and folder "Scan1" give "Cells - Scan1". Without a
		// protocol the result is " - Scan1".
		return getProtocolName() + " - " + getImageStackFolderName();
	}

	public String getRemoteNetworkDrivePath()
	{
		return m_RemoteNetworkDrivePath;
	}

	public void setRemoteNetworkDrivePath(String path)
	{
		m_RemoteNetworkDrivePath = path;
	}

	public void setXdceFile(File xdceFile)
	{
		m_XdceFile = xdceFile;
	}

	public File getRemoteUncJobFolder()
	{
		return m_RemoteUncJobFolder;
	}

	public void setRemoteUncJobFolder(File folder)
	{
		m_RemoteUncJobFolder = folder;
	}

	public String getRemoteXdceUncPath()
	{
		return m_RemoteXdceUncPath;
	}

	public void setRemoteXdceUncPath(String path)
	{
		m_RemoteXdceUncPath = path;
	}

	public DefaultMutableTreeNode getExperimentRootTreeNode()
	{
		return m_ExperimentRootTreeNode;
	}

	public void setExperimentRootTreeNode(DefaultMutableTreeNode node)
	{
		m_ExperimentRootTreeNode = node;
	}

	public void setTaskJobTreeNode(DefaultMutableTreeNode node)
	{
		m_TaskJobTreeNode = node;
	}

	public boolean isRemoteNetworkDriveFolderCreated()
	{
		return m_RemoteFolderCreated;
	}

	public void setIsRemoteNetworkDirveFolderCreated(boolean created)
	{
		m_RemoteFolderCreated = created;
	}

	public int getScanEndStatus()
	{
		return m_ScanEndStatus;
	}

	public void setScanEndStatus(int status)
	{
		m_ScanEndStatus = status;
	}

	public void setTaskFailedReason(String reason)
	{
		m_TaskFailedReason = reason;
	}

	/**
	 * Whether the task this one follows (a deconvolution of the scan) finished well.
	 */
	public boolean isParentTaskFinishedSuccessfully()
	{
		return m_ParentTaskFinishedSuccessfully;
	}

	public void setParentTaskFinishedSuccessfully(boolean success)
	{
		m_ParentTaskFinishedSuccessfully = success;
	}

	public boolean shouldDeleteTempImageFilesIfTaskSuccess()
	{
		return m_DeleteTempImageFilesIfTaskSuccess;
	}

	public void setDeleteTempImageFilesIfTaskSuccess(boolean delete)
	{
		m_DeleteTempImageFilesIfTaskSuccess = delete;
	}

	/**
	 * Whether the plate scan writes deconvolved images; their copy is then finished by the
	 * deconvolution, not by the scan's end.
	 */
	public boolean isPlateScanContainsDeconvolution()
	{
		// False without a protocol.
		return m_Protocol != null && m_Protocol.usesDeconvolution();
	}

	public void markAcquisitionStartTime()
	{
		m_AcquisitionStartTime = System.currentTimeMillis();
	}

	public void markAcquisitionEndTime()
	{
		m_AcquisitionEndTime = System.currentTimeMillis();
	}

	public void markTaskStartTime()
	{
		m_TaskStartTime = System.currentTimeMillis();
	}

	public void markTaskEndTime()
	{
		m_TaskEndTime = System.currentTimeMillis();
	}

	/**
	 * Records the outcome of one job; a status other than "success" makes the task unsuccessful.
	 */
	public synchronized void recordJobProcessingStatus(String action, String status, String source, String destination)
	{
		// The comparison is exact and case-sensitive, so a null or "Success" status also marks the
		// task failed.
		if (!"success".equals(status))
			m_JobFailed = true;
		// Record format is time, action, status and source, separated by tabs, with a null source
		// written as "". A tab and the destination are added only when there is one, for example
		// "…\tcopy\tsuccess\ta.tif\tZ:\\x".
		m_JobRecords.add(_time(System.currentTimeMillis()) + "\t" + action + "\t" + status + "\t" + (source != null ? source : "")
				+ (destination != null ? "\t" + destination : ""));
	}

	/**
	 * True while every recorded job succeeded.
	 */
	public boolean isTaskFinishedSuccessfully()
	{
		// Ignores the parent task. createTaskLogFile combines the two when it writes the result.
		return !m_JobFailed;
	}

	/**
	 * The task log, in the local image stack folder.
	 */
	public String getLogFilePath()
	{
		// Without a local folder the log goes in the process's working directory.
		File dir = (m_LocalImageStackDestinationFolder != null) ? m_LocalImageStackDestinationFolder : new File(".");
		return new File(dir, LOG_FILE_NAME).getAbsolutePath();
	}

	private static String _time(long time_ms)
	{
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return (time_ms == 0) ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time_ms));
	}

	private static String _scanEndText(int status)
	{
		switch (status)
		{
		case 1:
			return "finished";
		case 2:
			return "failed";
		case 3:
			return "cancelled";
		default:
			// Also used for 0, while the scan runs, and for any unknown code.
			return "not finished";
		}
	}

	/**
	 * Writes the task log: the task, its folders and times, its outcome and one line per job.
	 */
	public synchronized void createTaskLogFile(String fileName) throws IOException
	{
		// Creates the file, or empties an existing one, and writes it as UTF-8. try-with-resources
		// closes it even when the error below is thrown.
		try (PrintWriter out = new PrintWriter(new File(fileName), StandardCharsets.UTF_8.name()))
		{
			out.println("Task: " + getTaskDisplayName());
			out.println("Local folder: " + (m_LocalImageStackDestinationFolder != null ? m_LocalImageStackDestinationFolder.getAbsolutePath() : ""));
			out.println("Remote folder: " + (m_RemoteUncJobFolder != null ? m_RemoteUncJobFolder.getAbsolutePath() : ""));
			out.println("XDCE file: " + (m_XdceFile != null ? m_XdceFile.getAbsolutePath() : "") + (m_RemoteXdceUncPath != null ? " -> " + m_RemoteXdceUncPath : ""));
			out.println("Acquisition: " + _time(m_AcquisitionStartTime) + " to " + _time(m_AcquisitionEndTime));
			out.println("Task: " + _time(m_TaskStartTime) + " to " + _time(m_TaskEndTime));
			out.println("Scan: " + _scanEndText(m_ScanEndStatus));
			// The result is "success" only when no job failed and the parent task succeeded. For
			// example, all jobs succeeded but the parent failed gives "failed", with the reason
			// added when one was set.
			out.println("Result: " + ((isTaskFinishedSuccessfully() && m_ParentTaskFinishedSuccessfully) ? "success" : "failed")
					+ (m_TaskFailedReason != null ? " (" + m_TaskFailedReason + ")" : ""));
			out.println();
			for (String record : m_JobRecords)
				out.println(record);
			// PrintWriter does not throw on write errors, so checkError is the only way a failed
			// write becomes an IOException.
			if (out.checkError())
				throw new IOException("Failed to write " + fileName);
		}
	}
}
