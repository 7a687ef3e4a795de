/*
 * Works through queued network-save jobs, one per call to process, and branches on each job's
 * numeric type. Depending on the type, it creates the remote job folder, copies image files along
 * with their cached thumbnails, copies a file plus info.txt, copies a file into a folder named by
 * the job, or writes the task log and removes local images. Each job carries a shared task and a
 * status object. process sets status 4, refreshes the queue dialog, does the work, sets 1, 2 or 3,
 * and refreshes again. Copy types 2, 3, 7 and 8 only copy if an earlier type 1 job flagged the
 * task's remote folder as created. When a job arrives with status 3, the else branch records only
 * bookkeeping for each type.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.data.SavingToNetworkDriveJob;
import com.api.applications.boxer.data.SavingToNetworkDriveStatus;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.iwl.util.IQueueConsumer;
import com.api.iwl.util.PerfUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;

import javax.swing.JOptionPane;

public class SavingToNetworkDriveConsumer implements IQueueConsumer
{

	private BoxerAppWindow m_MainFrame = null;
	/**
	 * Set after any failed type 2 or 3 copy and cleared at the start of every type 7 or 8 job, so
	 * between resets the warning dialog is shown at most once.
	 */
	private boolean m_CopyFailure;
	
	public SavingToNetworkDriveConsumer(BoxerAppWindow v_AppWindow)
	{
		m_MainFrame = v_AppWindow;
	}
	
	@Override
	public void process(Object v_Object) throws Exception
	{
		// The cast assumes every queued object is a SavingToNetworkDriveJob; any other object
		// throws ClassCastException out of process before any status change.
		SavingToNetworkDriveJob t_Job = (SavingToNetworkDriveJob) v_Object;
		SavingToNetworkDriveTask t_Task = t_Job.getSavingToNetworkDriveTask();
		SavingToNetworkDriveStatus t_JobStatus = t_Job.getSavingToNetworkDriveStatus();
		// Any status other than 3 goes through the real work below; status 3 skips to the else
		// branch, which only records steps in the task log.
		if (t_JobStatus.getStatus() != 3)
		{
			// Status 4 is set and the dialog refreshed before any I/O, so the dialog reflects this
			// job from here until the refresh at the end of process.
			t_JobStatus.setStatus(4);
			m_MainFrame.getProcessingQueueInfoDialog().refresh();
			// Handle different types of jobs
			if (t_Job.getJobType() == 1)
			{
				t_Task.markTaskStartTime();
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder();
				try
				{
					Debug.info(this,"Creating remote folder: " + t_RemoteUncJobFolder.getAbsolutePath());
					// mkdirs returns false when the folder already exists, so success is judged by
					// exists() instead; a folder left by an earlier run therefore counts as
					// created.
					t_RemoteUncJobFolder.mkdirs();
					if (t_RemoteUncJobFolder.exists()) {
						// Remote folder exists
						t_Task.setIsRemoteNetworkDirveFolderCreated(true);
						t_Task.recordJobProcessingStatus("Connect to network", "success", t_Task.getLocalImageStackDestinationFolder().getAbsolutePath(), t_RemoteUncJobFolder.getAbsolutePath());
						Debug.info(this,"Finished creating remote folder: " + t_RemoteUncJobFolder.getAbsolutePath());
						// Created remote folder success
						t_JobStatus.setStatus(1);
					} else {
						// Remote folder does not exist
						t_Task.recordJobProcessingStatus("Connect to network", "failed", t_Task.getLocalImageStackDestinationFolder().getAbsolutePath(), t_RemoteUncJobFolder.getAbsolutePath());
						Debug.warn(this,"Unable to create remote folder: " + t_RemoteUncJobFolder.getAbsolutePath());
						// Unable to create remote folder
						t_JobStatus.setStatus(2);
					}
				} catch (Exception e) {
					// An exception from mkdirs or exists is handled exactly like a folder that
					// could not be made: log step failed, status 2, and the created flag stays
					// unset.
					t_Task.recordJobProcessingStatus("Connect to network", "failed", t_Task.getLocalImageStackDestinationFolder().getAbsolutePath(), t_RemoteUncJobFolder.getAbsolutePath());
					Debug.warn(this,"Unable to create remote folder '" + t_RemoteUncJobFolder.getAbsolutePath()
							+ "' : " + e.getMessage());
					// Unable to create remote folder
					t_JobStatus.setStatus(2);
				}
			}
			else if (t_Job.getJobType() == 5)
			{
				// Types 5 and 6 do no I/O; they only add a failed step to the task log, using the
				// job's description or local path as the source.
				t_Task.recordJobProcessingStatus("Imager acquisition", "failed", t_Job.getDescription(), null);
			}
			else if (t_Job.getJobType() == 6)
			{
				t_Task.recordJobProcessingStatus("Create local file", "failed", t_Job.getPossibleLocalFilePath(), null);
			} 
			// Copy file to network
			else if ((t_Job.getJobType() == 2)
					|| (t_Job.getJobType() == 3))
			{
				PerfUtil.PerfMark perf = PerfUtil.getMark(this);
				// Wait for pending TIFF saves and thumbnail writes before copying
				ConcurrencyManager.s_TiffSaveLock.lock(this.getClass().getName()
						+ ".process");
				ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getName()
						+ ".process");
				perf.mark("TiffSaveLock obtained");
                // Same wait as above, for thumbnail writes, done after the TIFF wait so the cached
                // thumbnail copied below is complete.
                ConcurrencyManager.s_ThumbnailLock.lock(this.getClass().getName() + ".process");
                ConcurrencyManager.s_ThumbnailLock.unlock(this.getClass().getName() + ".process");
				perf.mark("ThumbnailLock obtained");
                
                
				File t_LocalFile = new File(t_Job.getPossibleLocalFilePath());
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder(); 
				File t_RemoteUncFile = new File(t_RemoteUncJobFolder, t_LocalFile.getName());
				if (t_Task.isRemoteNetworkDriveFolderCreated())
				{
					try
					{
						Debug.info(this,"Copying " + t_LocalFile.getAbsolutePath()
								+ " to " + t_RemoteUncFile.getAbsolutePath() + " (a)...");
						long t_Time1 = System.currentTimeMillis();
						int cnt = 0;
						// Polls at most 3 times, 100 ms apart (about 300 ms). A file still missing
						// is only logged and the copy is attempted anyway, so the failure surfaces
						// as an exception from copyFileFast in the catch.
						while (cnt < 3 && !t_LocalFile.exists()) {
							Debug.info("Waiting for file to exist on local drive " + cnt + "...");
							cnt ++;
							Thread.sleep(100);
						}
						if(!t_LocalFile.exists()) {
							// Debug & continue
							Debug.warn("Local file " + t_LocalFile.getName() + " not found. Continuing...");
						}
						// Copy file to remote folder
						BoxerUtil.getSharedInstance().copyFileFast(t_LocalFile, t_RemoteUncFile);
                        
                        // The thumbnail goes to a thumbs subfolder beside the remote file with a
                        // .jpg suffix. For example, remote file X/A01.tif gives X/thumbs/A01.jpg.
                        // A missing cache file is skipped silently.
                        if(t_Job.getImage()!=null)
                        {
                            String t_CachePath = ThumbnailUtils.getThumbnailCachePath(
                                    t_Job.getImage().getGUID().toString());
                            File t_CachePathFile = new File(t_CachePath);

                            // Determine if the cache exists
                            boolean t_CacheExists = t_CachePathFile.exists();
                            File t_CopyThumbnailPath = new File(t_RemoteUncFile.getParent() + File.separator 
                                    + "thumbs" + File.separator
                                    + FileUtility.getFilenameNoSuffix(t_RemoteUncFile.getName()) + ".jpg");

                            // Copy the cached thumbnail to the remote thumbs folder
                            if (t_CacheExists)
                            {
                                try
                                {
                                    BoxerUtil.getSharedInstance().copyFileFast(t_CachePathFile, t_CopyThumbnailPath);
                                }
                                catch (IOException e)
                                {
                                    Debug.warn("Unable to copy thumbnail: " + t_CachePathFile + " to " 
                                            + t_CopyThumbnailPath, e);
                                }
                                perf.mark("Thumbnail copied: " + t_CopyThumbnailPath);
                            } 
                        }
						
						perf.mark("Remote file copied");
						t_Task.recordJobProcessingStatus("Copy file to network", "success", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
						long t_Time2 = System.currentTimeMillis();
						Debug.info(this,"Finished copying " + t_LocalFile.getAbsolutePath() + " to " + t_RemoteUncFile.getAbsolutePath()
								+ "; dt=" + (t_Time2-t_Time1));
						// Delete local temp file
						if (t_Job.getJobType() == 2)
						{
							t_LocalFile.delete();
							perf.mark("File delete");
						}
						// Listeners receive the remote path and the task's image stack, so they
						// refer to the network copy rather than the local file.
						ImgProcessEvent event = new ImgProcessEvent(ImgProcessEvent.EID_REMOTE_IMAGE_COPIED,t_Job.getImage());
						event.setImageStack(t_Task.getImageStack());
						event.setImagePath(t_RemoteUncFile.getAbsolutePath());
						EventNotifier.notifyImgProcessListeners(event);
						perf.mark("Remote file notification complete");
						// Status 1 comes only after listeners return; an exception thrown by a
						// listener lands in the catch and marks the job 2 even though the file was
						// copied.
						t_JobStatus.setStatus(1);
					} catch (Exception e) {
						t_Task.recordJobProcessingStatus("Copy file to network", "failed", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
						// Unable to copy file
						t_JobStatus.setStatus(2);
						String t_Msg = "Unable to copy " + t_LocalFile.getAbsolutePath()
								+ " to " + t_RemoteUncFile.getAbsolutePath();
						Debug.warn(this,t_Msg + ": " + e.getMessage());

						// showMessageDialog blocks this call until the user dismisses it, so the
						// queue waits on the first failure; later failures only log until the flag
						// is reset.
						if (!m_CopyFailure)
						{
							String dfMsg = "A problem was detected during a file copy procedure.\n\n" +
									   "From: " + t_LocalFile.getParent() +
									   "\nTo: " + t_RemoteUncFile.getParent() +
									   "\n\nOnce the scan completes you may need to manually copy files from \n" +
									   t_LocalFile.getParent() + 
									   "\nto the remote storage location.\n\n" +
									   "See the log file for details about the problem.\n\n" +
									   "Note that temporary files are deleted by INCell during initialization.\n" +
									   "Retrieve the files before restarting the software.";
							
							JOptionPane.showMessageDialog(m_MainFrame, dfMsg, "Remote Drive Unavailable", JOptionPane.WARNING_MESSAGE);
						}
						
						m_CopyFailure = true;
					}
				} else {
					// Task canceled
					t_Task.recordJobProcessingStatus("Copy file to network", "canceled", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
					// A task whose type 1 job never created the folder gets status 3 for each copy
					// job, the same value the top-level check treats as cancelled.
					Debug.warn(this,"Folder \"" + t_Task.getRemoteUncJobFolder() + "\" does not exist on the remote drive (a).");
					Debug.warn(this,"Unable to copy " + t_LocalFile.getAbsolutePath()
							+ " to " + t_RemoteUncFile.getAbsolutePath());
					// Unable to copy file
					t_JobStatus.setStatus(3);
				}
			}
			else if ((t_Job.getJobType() == 7)
					|| (t_Job.getJobType() == 8))
			{
				// Clearing the flag here means the next type 2 or 3 failure shows the dialog
				// again.
				m_CopyFailure = false;
				File t_LocalFile = new File(t_Job.getPossibleLocalFilePath());
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder(); 
				File t_RemoteUncFile = new File(t_RemoteUncJobFolder, t_LocalFile.getName());
				if (t_Task.isRemoteNetworkDriveFolderCreated())
				{
					try
					{
						Debug.info(this,"Copying " + t_LocalFile.getAbsolutePath()
								+ " to " + t_RemoteUncFile.getAbsolutePath() + " (b)...");
						// Copy file to remote folder
						BoxerUtil.getSharedInstance().copyFileFast(t_LocalFile, t_RemoteUncFile);
						// An info.txt beside the local file is copied too when present; if that
						// second copy throws, the whole job is marked failed although the main
						// file was copied.
						File info = new File(t_LocalFile.getParent(), "info.txt");
						if (info.exists())
						{
							BoxerUtil.getSharedInstance().copyFileFast(info, new File(t_Task.getRemoteUncJobFolder(), info.getName()));
						}
						// The remote path is stored on the task; only type 7 also announces it to
						// listeners, with the path as the event payload, while type 8 copies
						// silently.
						t_Task.setRemoteXdceUncPath(t_RemoteUncFile.getAbsolutePath());
						t_Task.recordJobProcessingStatus("Copy file to network", "success", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
						Debug.info(this,"Finished copying " + t_LocalFile.getAbsolutePath() + " to " + t_RemoteUncFile.getAbsolutePath());
						t_JobStatus.setStatus(1);
						if (t_Job.getJobType() == 7)
						{
							EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_XDCE_FILE_COPIED_SUCCESS, t_Task.getRemoteXdceUncPath()));
						}
					} catch (Exception e) {
						t_Task.recordJobProcessingStatus("Copy file to network", "failed", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
						String t_Msg = "Unable to copy " + t_LocalFile.getAbsolutePath()
								+ " to " + t_RemoteUncFile.getAbsolutePath();
						Debug.warn(this,t_Msg + " : " + e.getMessage());
						// Unable to copy file
						t_JobStatus.setStatus(2);
					}
				} else {
					// Task canceled
					t_Task.recordJobProcessingStatus("Copy file to network", "canceled", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
					Debug.warn(this,"Folder \"" + t_Task.getRemoteUncJobFolder() + "\" does not exist on the remote drive (b).");
					Debug.warn(this,"Unable to copy " + t_LocalFile.getAbsolutePath()
							+ " to " + t_RemoteUncFile.getAbsolutePath());
					// Unable to copy file
					t_JobStatus.setStatus(3);
				}
			}
			else if (t_Job.getJobType() == 9 || t_Job.getJobType() == 11 || t_Job.getJobType() == 10)
			{
				// Types 9, 10 and 11 ignore the task's remote folder and created flag; the target
				// folder comes from the job itself. They record a log step only on failure.
				File t_LocalFile = new File(t_Job.getPossibleLocalFilePath());
				File t_RemoteFolderFile = new File(t_Job.getPossibleRemoteFolderPath());
				File t_RemoteUncFile = new File(t_RemoteFolderFile, t_LocalFile.getName());
				try
				{
					Debug.info(this,"Copying " + t_LocalFile.getAbsolutePath()
							+ " to " + t_RemoteUncFile.getAbsolutePath() + " (c)...");
					BoxerUtil.getSharedInstance().copyFileFast(t_LocalFile, t_RemoteUncFile);
					Debug.info("Finished copying " + t_LocalFile.getAbsolutePath() + " to " + t_RemoteUncFile.getAbsolutePath());
					// Set file copy success
					t_JobStatus.setStatus(1);
					// Delete source file if necessary
					if (t_Job.getJobType() == 10)
					{
						t_LocalFile.delete();
					}
				} catch (Exception e) {
					t_Task.recordJobProcessingStatus("Copy file to network", "failed", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());
					String t_Msg = "Unable to copy " + t_LocalFile.getAbsolutePath()
							+ " to " + t_RemoteUncFile.getAbsolutePath();
					Debug.warn(this,t_Msg + " : " + e.getMessage());
					// Unable to copy file
					t_JobStatus.setStatus(2);
				}
			}
			else if (t_Job.getJobType() == 4)
			{
				// The log is written first. The HTML report is then copied from the log file's
				// folder, outside any try, so an IOException here leaves process before the final
				// refresh.
				_summarizeTask(t_Job, t_Task, t_JobStatus);
				// Copy the HTML report next to the task log to the remote folder
				File t_LogFile = new File(t_Job.getPossibleLocalFilePath());
				File t_HtmlFile = new File(t_LogFile.getParent(), "Save to Network.html");
				if (t_HtmlFile.exists())
				{
					BoxerUtil.getSharedInstance().copyFileFast(t_HtmlFile, new File(t_Task.getRemoteUncJobFolder(), t_HtmlFile.getName()));
				}
			}
		} else {
			// Job canceled
			t_Task.setTaskFailedReason("Job Cancelled");
			if (t_Job.getJobType() == 1)
			{
				t_Task.markTaskStartTime();
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder(); 
				t_Task.recordJobProcessingStatus("Connect to network", "canceled", t_Task.getLocalImageStackDestinationFolder().getAbsolutePath(), t_RemoteUncJobFolder.getAbsolutePath());
			}
			else if (t_Job.getJobType() == 5)
			{
				t_Task.recordJobProcessingStatus("Imager acquisition", "failed", t_Job.getDescription(), null);
			}
			else if (t_Job.getJobType() == 6)
			{
				t_Task.recordJobProcessingStatus("Create local file", "failed", t_Job.getPossibleLocalFilePath(), null);
			} 
			// Copy file to network
			else if (t_Job.getJobType() == 2)
			{
				File t_LocalFile = new File(t_Job.getPossibleLocalFilePath());
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder(); 
				File t_RemoteUncFile = new File(t_RemoteUncJobFolder, t_LocalFile.getName());
				t_Task.recordJobProcessingStatus("Copy file to network", "canceled", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());

			}
			else if (t_Job.getJobType() == 7)
			{
				File t_LocalFile = new File(t_Job.getPossibleLocalFilePath());
				File t_RemoteUncJobFolder = t_Task.getRemoteUncJobFolder(); 
				File t_RemoteUncFile = new File(t_RemoteUncJobFolder, t_LocalFile.getName());
				t_Task.recordJobProcessingStatus("Copy file to network", "canceled", t_LocalFile.getAbsolutePath(), t_RemoteUncFile.getAbsolutePath());

			}
			else if (t_Job.getJobType() == 4)
			{
				_summarizeTask(t_Job, t_Task, t_JobStatus);
			}
		}
		// Refreshed again so the dialog shows the final status set above; the early exits by
		// exception skip this refresh.
		m_MainFrame.getProcessingQueueInfoDialog().refresh();
	} // end process

	//////////////////////////////////////////////////////////////
	/**
	 * Internal only used by this class
	 * @param v_Job
	 * @param v_Task
	 * @param t_JobStatus
	 */
	private void _summarizeTask(SavingToNetworkDriveJob v_Job,
			SavingToNetworkDriveTask v_Task,
			SavingToNetworkDriveStatus t_JobStatus)
	{
		// Ends the task and writes its log to the job's local path. Only when the task and parent
		// task succeeded, the scan end status is 1 and the delete option is on, it deletes local
		// images that also appear by name in the remote folder. The job status depends solely on
		// writing the log: 1 if written, 2 if not, whatever the cleanup did.
		boolean t_SaveLogSuccess = true;
		v_Task.markTaskEndTime();
		String t_Filename = v_Job.getPossibleLocalFilePath();
		// Create task log file
		try
		{
			Debug.info(this,"Creating task log: " + t_Filename);
			v_Task.createTaskLogFile(t_Filename);
			Debug.info(this,"Finished creating task log: " + t_Filename);
			// The log path is stored on the status only when the log was written, so a failed
			// write leaves the status without a path.
			t_JobStatus.setLogFilePath(t_Filename);
		} catch (Exception e) {
			t_SaveLogSuccess = false;
			Debug.warn(this,"Unable to create task log: " + e.getMessage());
		}
		
		// Delete local file if option is set and nothing failed
		if (v_Task.isTaskFinishedSuccessfully()
				&& v_Task.isParentTaskFinishedSuccessfully()
				&& (v_Task.getScanEndStatus() == 1)
				&& v_Task.shouldDeleteTempImageFilesIfTaskSuccess())
		{

			Debug.info(this, "Waiting for analysis to complete...");
			
			// Wait for analysis to finish
			ReviewScanManager.getInstance().lock();
			ReviewScanManager.getInstance().unlock();
			
			Debug.info(this, "Network file save successful. Attempting to remove local image files...");
			PerfUtil.PerfMark perf = PerfUtil.getMark(this);
			File t_LocalImageFileFolder = v_Task.getLocalImageStackDestinationFolder();
			File t_RemoteUncFolder = v_Task.getRemoteUncJobFolder();
			boolean doDelete = true;
			// Either folder missing or null skips all deletion, but the status below is still set
			// from the log result.
			if (t_LocalImageFileFolder == null || !t_LocalImageFileFolder.exists()) {
				Debug.warn("SaveToNetwork: Files not deleted. Local directory is not accessible.");
				doDelete = false;
			}
			if (t_RemoteUncFolder == null || !t_RemoteUncFolder.exists()) {
				Debug.warn("SaveToNetwork: Files not deleted. Remote directory is not accessible.");
				doDelete = false;
			}
			if (doDelete) {
				// listFiles returns null on an I/O error. A null remote list gives an empty set,
				// so every local file is skipped with a warning; a null local list deletes
				// nothing.
				File[] t_LocalImageFiles = t_LocalImageFileFolder.listFiles(new SavingToNetworkDriveConsumer.CleanedFileFilter());
				File[] t_RemoteFiles =  t_RemoteUncFolder.listFiles(new SavingToNetworkDriveConsumer.CleanedFileFilter());
				HashSet<String> t_RemoteFileSet = new HashSet<String>();
				if (t_RemoteFiles != null)
				{
					for (File f : t_RemoteFiles)
					{
					 t_RemoteFileSet.add(f.getName());
					}
				}
				perf.mark("File lists built");
				if ((t_LocalImageFiles != null) && (t_LocalImageFiles.length > 0))
				{
					for (int i=0; i<t_LocalImageFiles.length; i++)
					{
						// Remove file only if the same file name exists in remote folder
						if (t_RemoteFileSet.contains(t_LocalImageFiles[i].getName()))
						{
							try
							{
								if (!t_LocalImageFiles[i].delete())
								{
									Debug.warn(this, "Unable to delete " + t_LocalImageFiles[i].getAbsolutePath());
								}
							} catch (Exception e){
								Debug.warn(this, "Unable to delete " + t_LocalImageFiles[i].getAbsolutePath() + " : " + e.getMessage());
							}
						} else {
							Debug.warn(this,"Skipped deletion of " + t_LocalImageFiles[i].getName() + " because the file was not found in the remote folder " + t_RemoteUncFolder.getAbsolutePath());
						}
					}
				}
				perf.mark("Local files deleted");
			}
		}
		// Set task status
		if (t_SaveLogSuccess)
		{
			t_JobStatus.setStatus(1);
		} else {
			t_JobStatus.setStatus(2);
		}
	}
	
	/**
	 * Accepts regular files whose lower-cased name ends in .tif, .tiff or .dv, so IMG.TIF passes
	 * and folders never do. The same filter is used on both sides, so only these image files are
	 * compared or deleted.
	 */
	private class CleanedFileFilter implements FileFilter
	{
		public boolean accept(File v_File)
		{
			if (v_File.isDirectory())
			{
				return false;
			} else {
				String t_Name = v_File.getName().toLowerCase();
				if (t_Name.endsWith(".tif") || t_Name.endsWith(".tiff") || t_Name.endsWith(".dv"))
				{
					return true;
				}
			}
			return false;
		}
	}
}
