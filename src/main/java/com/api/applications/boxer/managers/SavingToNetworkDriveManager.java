/*
 * Turns image-acquisition and image-processing events into copy jobs on a background queue that
 * uploads locally saved files to a network drive, and shows each job as a node in the shared
 * processing-queue tree dialog. A single shared instance registers itself as a listener for both
 * event kinds when it is built. Callers set the save flag, image stack, local folder, XDCE file
 * and remote path, then call createTask; until the flag is true and a task exists, every event is
 * dropped. On plate-scan start it builds the tree nodes, queues a connection job that fixes the
 * remote job folder, then queues copies of TIFF files already present locally. Later events add
 * per-file copy jobs, failure-recovery jobs and a closing summary job, all tied to the current
 * task and handled by the one consumer attached to the queue.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.ProcessingJobTreeNodeObject;
import com.api.applications.boxer.data.SavingToNetworkDriveJob;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.ui.dialogs.ProcessingQueueInfoDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BackgroundJobQueue;
import com.api.applications.boxer.utils.SavingToNetworkDriveConsumer;
import com.api.applications.boxer.utils.TiffFileFilter;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.interfaces.IProcessingQueueJobStatus;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class SavingToNetworkDriveManager implements ImgAcquisitionListener, ImgProcessListener {
    /**
     * Created on the first getSharedInstance call; the mainFrame passed to any later call is
     * ignored.
     */
    private static SavingToNetworkDriveManager s_Instance = null;
    private BoxerAppWindow m_MainFrame = null;
    private ProcessingQueueInfoDialog m_ProcessingQueueInfoDialog = null;
    /**
     * Gate for both listeners: while false, every acquisition and processing event returns at once
     * without queuing anything.
     */
    private boolean m_SaveToNetworkDrive = false;
    private File m_XdceFile = null;
    private ImageStack m_ImageStack = null;
    /**
     * Local image stack folder, read for the TIFF scan at start, as the folder where the final
     * XDCE name and report files are looked up, and as the base for the XFPC lookup.
     */
    private File m_LocalImageStackDestinationFolder = null;
    private String m_RemoteNetworkDrivePath = null;
    private BackgroundJobQueue m_BackgroundJobQueue = null;
    /**
     * Parent node for the current task's job nodes in the dialog tree; reset clears it, so jobs
     * added afterwards get a null parent.
     */
    private DefaultMutableTreeNode m_CurrentTaskJobTreeNode = null;
    /**
     * Copy of the last task-job node that reset does not clear, so analysis-file jobs that arrive
     * after a reset can still be attached under the previous task's node.
     */
    private DefaultMutableTreeNode m_LastTaskJobTreeNode = null;

    /**
     * Null until createTask and again after reset; both listeners ignore events while it is null.
     */
    private SavingToNetworkDriveTask m_CurrentTask = null;

    /**
     * Synchronized so concurrent first calls cannot build two managers, each of which would
     * register its own listeners and queue.
     */
    public static synchronized SavingToNetworkDriveManager getSharedInstance(BoxerAppWindow mainFrame) {
        if (s_Instance == null) {
            s_Instance = new SavingToNetworkDriveManager(mainFrame);
        }
        return s_Instance;
    }

    private SavingToNetworkDriveManager(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;

        m_BackgroundJobQueue = new BackgroundJobQueue("Saving to Network");
        int maxJobCnt = BoxerConfigEngine.getSharedInstance().getAppConfig().getMaxQueueSize();
        int drainPct = BoxerConfigEngine.getSharedInstance().getAppConfig().getDrainPct();
        // Queue capacity and drain percentage come from the application config once, at
        // construction; later config changes do not reach this queue.
        m_BackgroundJobQueue.setQueueParams(maxJobCnt, drainPct);

        // Just add a single consumer of jobs to process;
        SavingToNetworkDriveConsumer consumer = new SavingToNetworkDriveConsumer(m_MainFrame);
        // Only this one consumer takes jobs from the queue, so jobs run on it alone.
        m_BackgroundJobQueue.addConsumer(consumer);

        m_ProcessingQueueInfoDialog = ProcessingQueueInfoDialog.getSharedInstance(m_MainFrame);

        // Listeners are live from construction onward, which is why both handlers check the save
        // flag and the current task first.
        EventNotifier.addImgAcquisitionEventListener(this);
        EventNotifier.addImgProcessEventListener(this);
    }


    /**
     * Clears per-task settings but leaves the last task-job node, the queue and the listener
     * registrations in place, so jobs already queued keep running.
     */
    public void reset() {
        m_SaveToNetworkDrive = false;
        m_XdceFile = null;
        m_ImageStack = null;
        m_LocalImageStackDestinationFolder = null;
        m_RemoteNetworkDrivePath = null;
        m_CurrentTaskJobTreeNode = null;
        m_CurrentTask = null;
    }

    public BackgroundJobQueue getBackgroundJobQueue() {
        return m_BackgroundJobQueue;
    }

    public boolean shouldSavingToNetworkDrive() {
        return m_SaveToNetworkDrive;
    }

    public void setShouldSavingToNetworkDrive(boolean bool) {
        m_SaveToNetworkDrive = bool;
    }

    public void setImageStack(ImageStack platescanImageStack) {
        m_ImageStack = platescanImageStack;
    }

    public void setXdceFile(File xdcePlateScanFile) {
        m_XdceFile = xdcePlateScanFile;
    }

    public void setLocalImageStackDestinationFolder(File localImageStackDestinationFolder) {
        m_LocalImageStackDestinationFolder = localImageStackDestinationFolder;
    }

    public void setRemoteNetworkDrivePath(String remoteNetworkDrivePath) {
        m_RemoteNetworkDrivePath = remoteNetworkDrivePath;
    }

    /**
     * Snapshots the current settings into a new task; later setter calls do not change it.
     * Requires setImageStack to have been called, because the image stack's protocol is read here.
     * Jobs already queued keep their own reference to the previous task.
     */
    public SavingToNetworkDriveTask createTask() {
        m_CurrentTask = new SavingToNetworkDriveTask();
        m_CurrentTask.setImageStack(m_ImageStack);
        m_CurrentTask.setAutoLeadAcquisitionProtocol(m_ImageStack.getProtocol());
        m_CurrentTask.setLocalImageStackDestinationFolder(m_LocalImageStackDestinationFolder);
        m_CurrentTask.setRemoteNetworkDrivePath(m_RemoteNetworkDrivePath);
        m_CurrentTask.setXdceFile(m_XdceFile);
        return m_CurrentTask;
    }

    public SavingToNetworkDriveTask getCurrentTask() {
        return m_CurrentTask;
    }

    /**
     * Needs the XDCE file and local folder to be set, since their absolute paths are printed.
     */
    public void showInfo() {
        System.out.println("m_SaveToNetworkDrive = " + m_SaveToNetworkDrive);
        System.out.println("m_XdceFile = " + m_XdceFile.getAbsolutePath());
        System.out.println("m_LocalImageStackDestinationFolder = " + m_LocalImageStackDestinationFolder.getAbsolutePath());
        System.out.println("m_RemoteNetworkDrivePath = " + m_RemoteNetworkDrivePath);
    }

    @Override
    public void evtImgAcqusition(final ImgAcquisitionEvent event) {
        if (!m_SaveToNetworkDrive) {
            return;
        }
        if (m_CurrentTask == null) {
            return;
        }
        // Start time for the handler's own duration; runs longer than 2 ms are logged at the end,
        // for example a 5 ms handler logs "dt=5".
        long currentTime = System.currentTimeMillis();
        if (event.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED) {
            m_CurrentTask.markAcquisitionStartTime();
            // A task that already has a root node reuses it, so a second scan start for the same
            // task adds another job group under the same root instead of a new root.
            DefaultMutableTreeNode experimentRootTreeNode = m_CurrentTask.getExperimentRootTreeNode();
            if (experimentRootTreeNode == null) {
                String name = m_CurrentTask.getTaskDisplayName();
                ProcessingJobTreeNodeObject expRootNodeObject =
                        new ProcessingJobTreeNodeObject(name, 1, 1);
                expRootNodeObject.setToolTipText(m_LocalImageStackDestinationFolder.getAbsolutePath());
                experimentRootTreeNode = m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(expRootNodeObject, m_ProcessingQueueInfoDialog.getRootNode());
                m_CurrentTask.setExperimentRootTreeNode(experimentRootTreeNode);
            }
            ProcessingJobTreeNodeObject taskJobTreeNodeObject =
                    new ProcessingJobTreeNodeObject("Saving to Network Drive Jobs", 1, 0);
            m_CurrentTaskJobTreeNode = m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(taskJobTreeNodeObject, experimentRootTreeNode);
            // Remembered separately so analysis-file jobs can find this node even after reset.
            m_LastTaskJobTreeNode = m_CurrentTaskJobTreeNode;
            m_CurrentTask.setTaskJobTreeNode(m_CurrentTaskJobTreeNode);

            // First create a job to setup network connection and set the remote UNC job folder in m_CurrentTask
            // This job will have to preceed all other jobs.
            // Add jobs to create remote UNC folder
            _createConnectionJob();

            // Scan the local folder for any tiff image files and add them to the queue for 
            // copy.
            File localFolder = m_CurrentTask.getLocalImageStackDestinationFolder();

            // listFiles returns null when the folder is not a directory or cannot be read, so the
            // null check skips copying in that case.
            File[] tiffImageStackChildIMages = localFolder.listFiles(new TiffFileFilter());
            if (tiffImageStackChildIMages != null && tiffImageStackChildIMages.length > 0) {
                for (int j = 0; j < tiffImageStackChildIMages.length; j++) {
                    File file = tiffImageStackChildIMages[j];
                    // No image object and no explicit task, so each of these jobs falls back to
                    // the current task.
                    putSavingFileJobToQueue(file.getAbsolutePath(), null, null);
                }
            }
        } else if (event.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED) {
            // Cancelled scans end with status 3 and failed scans with status 2; when the scan
            // includes deconvolution no summary job is created in either case.
            m_CurrentTask.setScanEndStatus(3);
            m_CurrentTask.setTaskFailedReason("Plate Scan Cancelled");
            if (!m_CurrentTask.isPlateScanContainsDeconvolution()) {
                _createSummaryJob();
            }
        } else if (event.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED) {
            m_CurrentTask.setScanEndStatus(2);
            m_CurrentTask.setTaskFailedReason("Plate Scan Failed");
            if (!m_CurrentTask.isPlateScanContainsDeconvolution()) {
                _createSummaryJob();
            }
        } else if (event.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED) {
            // Nothing to do when the plate scan finishes
        } else if (event.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED) {
            // Panel images of scan type 3 are received but nothing is queued for them.
            if (event.getScanType() == 3) {
                if (event.shouldImageFileBeSaved()) {
                    // Panel images are not queued for copying
                }
            }
        } else if (event.getEventID() == ImgAcquisitionEvent.EID_FAILED_TO_RECEIVE_FIELD_IMAGE) {
            // Fail to receive an image
            // Add one job to recover from this failure
            ChannelSetupInfo channelSetupInfo = event.getCurrentChannelSetupInfo();
            WellInfo wellInfo = event.getCurrentWellInfo();
            int fieldIndex = event.getCurrentFieldIndex();

            SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
            job.setJobType(5);
            String description = "Image acquisition for well '" + wellInfo.getWellID() + "' wavelength '" + channelSetupInfo.toString() + "' field index " + fieldIndex;
            job.setDescription(description);

            m_BackgroundJobQueue.put(job);
            Debug.warn(this,description + " failed");
        }
        // Same timing check as at the top, applied to whichever branch ran.
        long dt = System.currentTimeMillis() - currentTime;
        if (dt > 2) {
            Debug.info(this, " event " + event.getEventID() + ", dt=" + dt);
        }
    }

    @Override
    public void evtImgProcess(final ImgProcessEvent event) {
        if (!m_SaveToNetworkDrive) {
            return;
        }
        if (m_CurrentTask == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // TIFF, DV and D3D-log saves all become ordinary file copy jobs; a task carried by the
        // event takes priority over the current task.
        if ((event.getEventID() == ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_SUCCESS) ||
                (event.getEventID() == ImgProcessEvent.EID_DV_IMAGE_FILE_SAVED_SUCCESS) ||
                (event.getEventID() == ImgProcessEvent.EID_D3D_LOG_CREATED)) {
            putSavingFileJobToQueue(event.getImagePath(), (Image) event.getValue(), event.getSavingToNetworkDriveTask());
        } else if (event.getEventID() == ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_FAILED) {
            // Fail to create a CIA Image
            // Add one job to recover from this failure
            SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
            // Type 6 job records the path of the TIFF that could not be written, taken from the
            // event's value as a String.
            job.setJobType(6);
            String imagePath = (String) event.getValue();
            job.setPossibleLocalFilePath(imagePath);
            m_BackgroundJobQueue.put(job);
            Debug.warn(this, "Failed to create local tiff image file " + imagePath);
        } else if (event.getEventID() == ImgProcessEvent.EID_XDCE_FILE_SAVED_SUCCESS) {
            SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
            job.setJobType(7);
            // The event value must be a String path; only its file name is used further on.
            File xdceFile = new File((String) event.getValue());

            // A leading '~' marks a temporary file name; copy the final one
            String xdceFileName = xdceFile.getName();
            // For example "~Plate1.xdce" becomes "Plate1.xdce", and the job points at that name
            // inside the local image stack folder, not at the event's folder.
            if (xdceFileName.startsWith("~")) {
                xdceFileName = xdceFileName.substring(1);
            }
            File uncXdceFile = new File(m_LocalImageStackDestinationFolder, xdceFileName);
            job.setPossibleLocalFilePath(uncXdceFile.getAbsolutePath());

            String description = "Copy XDCE file " + uncXdceFile.getName();
            ProcessingJobTreeNodeObject jobTreeNodeObject =
                    new ProcessingJobTreeNodeObject(description, 1, 2);
            jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());

            File dstFolder = m_CurrentTask.getRemoteUncJobFolder();
            // The remote folder is null if no connection job has run for this task, in which case
            // the node gets no tooltip.
            if (dstFolder != null) {
                jobTreeNodeObject.setToolTipText("Copy " + uncXdceFile.getAbsolutePath() + " to " + dstFolder.getAbsolutePath());
            }
            m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
            m_ProcessingQueueInfoDialog.refresh();

            // The XDCE copy is queued before the summary job created just below.
            m_BackgroundJobQueue.put(job);

            // Now add one job for summary
            m_CurrentTask.setScanEndStatus(1);
            _createSummaryJob();
        } else if (event.getEventID() == ImgProcessEvent.EID_REVIEW_SCAN_ANALYSES_FINISHED) {
            // The event carries the local base image stack folder as value and the remote analyses
            // folder as value1, both as File objects.
            File localBaseImageStackFolder = (File) event.getValue();
            File remoteUncAnalysesJobFolder = (File) event.getValue1();

            File[] images = localBaseImageStackFolder.listFiles();
            for (File file : images) {
                // Matches names that start with the folder name plus ".xdce.", e.g. folder
                // "Plate1" matches "Plate1.xdce.csv" but not "Plate1.xdce" itself, which lacks the
                // trailing dot.
                if (file.getName().startsWith(localBaseImageStackFolder.getName() + ".xdce" + ".")) {
                    // Add one job to copy the .xdce.* file to the remote UNC folder
                    SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
                    job.setJobType(10);
                    job.setPossibleLocalFilePath(file.getAbsolutePath());
                    job.setPossibleRemoteFolderPath(remoteUncAnalysesJobFolder.getAbsolutePath());

                    String description = "Copy analysis file " + file.getName();
                    ProcessingJobTreeNodeObject jobTreeNodeObject =
                            new ProcessingJobTreeNodeObject(description, 1, 2);
                    jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());

                    if (remoteUncAnalysesJobFolder != null) {
                        jobTreeNodeObject.setToolTipText("Copy " + file.getAbsolutePath() + " to " + remoteUncAnalysesJobFolder.getAbsolutePath());
                    }
                    // Without a remembered task-job node the job is still queued, only without a
                    // tree node.
                    if (m_LastTaskJobTreeNode != null) {
                        m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_LastTaskJobTreeNode);
                    }
                    m_ProcessingQueueInfoDialog.refresh();

                    // Unlike the other jobs here, these go through the two-argument put with true.
                    m_BackgroundJobQueue.put(job, true);

                }
            }
        } else if (event.getEventID() == ImgProcessEvent.EID_ALL_REVIEW_SCANS_FINSISHED) {
            // Copy the review scan protocol chain file next to the remote job folder's grandparent
            SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
            // Type 9 job copies the review scan protocol chain file, looked up by its fixed name.
            job.setJobType(9);
            String xfpcFileName = "ReviewScanProtocolChain.xfpc";
            File dstFolder = null;

            // Try look for reviewScanXFPC file in the grandparent of the local base image stack folder
            dstFolder = FileUtility.getGrandparentFolder(m_LocalImageStackDestinationFolder);

            // If the folder or the XFPC file is missing, the job built above is dropped and
            // nothing is queued.
            if (dstFolder != null) {
                File srcFile = new File(dstFolder, xfpcFileName);
                if (srcFile.exists()) {
                    File srcFolder = FileUtility.getGrandparentFolder(m_CurrentTask.getRemoteUncJobFolder());

                    job.setPossibleLocalFilePath(srcFile.getAbsolutePath());
                    // An empty string is stored when the remote job folder has no grandparent.
                    job.setPossibleRemoteFolderPath(srcFolder != null ? srcFolder.getAbsolutePath() : "");

                    String description = "Copy XFPC file " + srcFile.getName();
                    ProcessingJobTreeNodeObject jobTreeNodeObject =
                            new ProcessingJobTreeNodeObject(description, 1, 2);
                    jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());

                    if (srcFolder != null) {
                        jobTreeNodeObject.setToolTipText("Copy " + srcFile.getAbsolutePath() + " to " + srcFolder.getAbsolutePath());
                    }

                    m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
                    m_ProcessingQueueInfoDialog.refresh();

                    m_BackgroundJobQueue.put(job);
                }
            }
        } else if (event.getEventID() == ImgProcessEvent.EID_REPORT_FILE_SAVED_SUCCESS) {
            // A report file is produced
            // Must save the local file to remote UNC folder
            SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
            // Type 11 job; the event value is only the report file name, which is resolved inside
            // the local image stack folder.
            job.setJobType(11);
            String reportFileName = (String) event.getValue();
            File dstFolder;

            // Try look for report file in the local base image stack folder
            dstFolder = m_LocalImageStackDestinationFolder;
            if (dstFolder != null) {
                File reportFile = new File(dstFolder, reportFileName);
                // A report name with no matching local file leaves the job unqueued.
                if (reportFile.exists()) {
                    File remoteFolder = m_CurrentTask.getRemoteUncJobFolder();
                    job.setPossibleLocalFilePath(reportFile.getAbsolutePath());
                    job.setPossibleRemoteFolderPath(remoteFolder.getAbsolutePath());

                    String description = "Copy Report file " + reportFile.getName();
                    ProcessingJobTreeNodeObject jobTreeNodeObject =
                            new ProcessingJobTreeNodeObject(description, 1, 2);
                    jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());

                    if (remoteFolder != null) {
                        jobTreeNodeObject.setToolTipText("Copy " + reportFile.getAbsolutePath() + " to " + remoteFolder.getAbsolutePath());
                    }
                    m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
                    m_ProcessingQueueInfoDialog.refresh();

                    m_BackgroundJobQueue.put(job);
                }
            }
        }
        long dt = System.currentTimeMillis() - currentTime;
        if (dt > 2) {
            Debug.info(this, " event " + event.getEventID() + ", dt=" + dt);
        }
    }

    /**
     * Builds one file copy job and queues it at once, while its tree node is added later on the
     * event thread.
     */
    private void putSavingFileJobToQueue(final String imagePath, Image image, SavingToNetworkDriveTask task) {
        SavingToNetworkDriveJob job;
        if(task != null) {
            job = new SavingToNetworkDriveJob(task);
        }
        else {
            job = new SavingToNetworkDriveJob(m_CurrentTask);
        }
        
        BoxerConfigConstants.SaveToNetworkDeletePolicy savingToNetworkDriveDeletePolicy = 
                BoxerConfigEngine.getSharedInstance().getAppConfig().getDeletePolicy();

        // Type 3 when the delete policy is DELETE_ON_PLATE_COMPLETION or the current protocol has
        // analysis, otherwise type 2; for example, keep policy plus an analysis protocol still
        // gives type 3.
        if ((savingToNetworkDriveDeletePolicy == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_PLATE_COMPLETION)
                || ProtocolConfig.getCurrentProtocol().protocolHasAnalysis()) {
            job.setJobType(3);
        } else {
            job.setJobType(2);
        }

        job.setImage(image);
        job.setPossibleLocalFilePath(imagePath);
        // Path and status are passed as runnable arguments so the event thread sees the values
        // from this call; m_CurrentTask and the task-job node are read only when the runnable
        // runs. The job is queued before the node appears, so the consumer may start on it first.
        SwingUtilities.invokeLater(new RunnableWithArgs(imagePath, job.getSavingToNetworkDriveStatus()) {
            @Override
            public void run() {
                String imagePath = (String) getArgs()[0];
                IProcessingQueueJobStatus savingToNetworkDriveStatus = (IProcessingQueueJobStatus) getArgs()[1];
                File image = new File(imagePath);
                String description = "Copy image file " + image.getName();
                ProcessingJobTreeNodeObject jobTreeNodeObject =
                        new ProcessingJobTreeNodeObject(description, 1, 2);
                jobTreeNodeObject.setJobStatus(savingToNetworkDriveStatus);
                File dstFolder = m_CurrentTask.getRemoteUncJobFolder();
                if (dstFolder != null) {
                    jobTreeNodeObject.setToolTipText("Copy " + imagePath + " to " + dstFolder.getAbsolutePath());
                }
                m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
                m_ProcessingQueueInfoDialog.refresh();
            }
        });
        // Put immediately, on the caller's thread, so file jobs keep the order of their events.
        m_BackgroundJobQueue.put(job);
    }

    /**
     * Builds the remote job folder as base path, then protocol name, then image stack folder name;
     * e.g. base "\\srv\share", protocol "P1" and stack "Plate1" give "\\srv\share\P1\Plate1".
     * Storing it on the task lets the later jobs and tooltips use it.
     */
    private void _createConnectionJob() {
        SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
        job.setJobType(1);

        // The remote path comes from the task, which copied it in createTask, not from this
        // manager's current field.
        File uncBasePathFolder = new File(m_CurrentTask.getRemoteNetworkDrivePath());

        File protocolFolder = new File(uncBasePathFolder, m_CurrentTask.getProtocolName());
        File unc = new File(protocolFolder, m_CurrentTask.getImageStackFolderName());
        m_CurrentTask.setRemoteUncJobFolder(unc);

        String description = "Connect to " + m_CurrentTask.getRemoteNetworkDrivePath();
        ProcessingJobTreeNodeObject jobTreeNodeObject =
                new ProcessingJobTreeNodeObject(description, 1, 2);
        jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());
        jobTreeNodeObject.setToolTipText("Create remote UNC folder " + unc.getAbsolutePath());

        m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
        m_ProcessingQueueInfoDialog.refresh();

        m_BackgroundJobQueue.put(job);
    }

    /**
     * Closes the task: records the end time, sets the delete flag, adds the "Generate task log
     * file" node and queues a type 4 job for the task log.
     */
    private void _createSummaryJob() {
        m_CurrentTask.markAcquisitionEndTime();

        // The temporary local image files are deleted after a successful task when a review scan
        // is in process or the delete policy asks for deletion on plate completion.
        BoxerConfigConstants.SaveToNetworkDeletePolicy savingToNetworkDriveDeletePolicy =
                BoxerConfigEngine.getSharedInstance().getAppConfig().getDeletePolicy();
        // Temporary local files are marked for deletion on success if a review scan is running or
        // the policy is DELETE_ON_PLATE_COMPLETION; otherwise they are kept.
        m_CurrentTask.setDeleteTempImageFilesIfTaskSuccess(
                (ReviewScanManager.getInstance().isReviewScanInProcess())
                || (savingToNetworkDriveDeletePolicy == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_PLATE_COMPLETION));

        SavingToNetworkDriveJob job = new SavingToNetworkDriveJob(m_CurrentTask);
        job.setJobType(4);

        String logFilePathname = m_CurrentTask.getLogFilePath();
        // The log file path is taken from the task so the job knows where to write.
        job.setPossibleLocalFilePath(logFilePathname);

        String description = "Generate task log file";
        ProcessingJobTreeNodeObject jobTreeNodeObject =
                new ProcessingJobTreeNodeObject(description, 1, 2);
        jobTreeNodeObject.setJobStatus(job.getSavingToNetworkDriveStatus());
        jobTreeNodeObject.setToolTipText("Generate log file " + logFilePathname);

        m_ProcessingQueueInfoDialog.addProcessingJobTreeNodeObject(jobTreeNodeObject, m_CurrentTaskJobTreeNode);
        m_ProcessingQueueInfoDialog.refresh();

        // The summary job is put from the event thread, after any event-thread work already
        // pending, unlike other jobs which are put directly; file jobs already put by the calling
        // thread stay ahead of it.
        SwingUtilities.invokeLater(new RunnableWithArgs(job) {
            @Override
            public void run() {
                SavingToNetworkDriveJob job = (SavingToNetworkDriveJob) getArgs()[0];
                m_BackgroundJobQueue.put(job);
            }
        });
    }

    /**
     * Returns the manager's current remote path, which can differ from the path stored in a task
     * created earlier.
     */
    public String getRemoteNetworkDrivePath() {
        return m_RemoteNetworkDrivePath;
    }

}
