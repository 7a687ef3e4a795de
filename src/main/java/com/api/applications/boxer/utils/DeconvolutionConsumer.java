package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.XDCEManagerFactory;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.geometry.RoiBox;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.data.ReportGenerationJob;
import com.api.icsconnector.data.ReviewScanProtocolJob;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.DeconvolutionManager;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.ImageUtil;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.UnableToCreateFileException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.DeltaVisionConstants;
import com.api.image.formats.DeltaVisionImage;
import com.api.image.formats.FileFormat;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.formats.codecs.DeltaVisionDecoder;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.processing.PixelTransform;
import com.api.iwl.util.IQueueConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * <code>DeconvolutionConsumer</code> processes Deconvolution requests by consuming items from
 * the deconvolution queue.
 * <p>
 */

public class DeconvolutionConsumer implements IQueueConsumer {
    //************************************************************************
    //************************** PUBLIC VARIABLES ****************************
    //************************************************************************
    public static final String DECONVOLUTION_SUCCESS = "DECON3D: finished";

    //************************************************************************
    //************************** PRIVATE FIELDS ******************************
    //************************************************************************
    private BoxerAppWindow m_MainFrame = null;
    private Process m_Process;
    private DeconvolutionJob m_Job = null;
    private StringBuilder m_ProcessOutputInfo;
    private ScannerImage m_ScannerImage = null;
    private SavingToNetworkDriveTask m_PossibleSavingToNetworkDriveTask = null;

    //************************************************************************
    //************************** PUBLIC METHODS ******************************
    //************************************************************************
    public DeconvolutionConsumer() {
        // If construction fails, m_ScannerImage stays null and the failure is only logged.
        try {
            //create image instance
            m_ScannerImage = new ScannerImage(2560, 2160, 1, 1, 1, 4);
            m_ScannerImage.setImageInvertedAlongY(false);
        } catch (Exception e) {
            Debug.warn(this, "Failed to initialize ScannerImage", e);
        }
    }

    /**
     * This must be called before process(), because every status update there goes through the
     * main frame's dialog.
     */
    public void setBoxerAppWindow(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;
    }

    /**
     * De-queues a deconvolution request from the queue and processes it.
     *
     * @param element the {@link DeconvolutionJob} to process
     */
    @Override
    public void process(Object element) {
        // This is reset per element so that a network task from a previous job is never updated by
        // this one.
        m_PossibleSavingToNetworkDriveTask = null;
        try {
            m_Job = (DeconvolutionJob) element;

            if (m_Job.getExperiment() != null) {
                m_PossibleSavingToNetworkDriveTask = m_Job.getExperiment().getPossibleSavingToNetworkDriveTask();
            }

            if (m_Job.getJobType() == 1) {

                // A job already at status 3 keeps that value, so the cancellation check after the
                // DV conversion still sees it and exits before the external command runs.
                if (m_Job.getDeconvolutionJobStatus().getStatus() != 3) {
                    // Mark current deconvolution as "In Progress" unless it was cancelled
                    m_Job.getDeconvolutionJobStatus().setStatus(4);
                }
                // Refresh deconvolution queue status
                m_MainFrame.getProcessingQueueInfoDialog().refresh();

                //prepare
                String[][][] filenames = m_Job.getFilenames();

                // Update the status info in the status dialog
                m_MainFrame.getProcessingQueueInfoDialog().showStatus("Deconvolution processing: " + m_Job.getJobTitle());

                // s_DVLock is shared through DeltaVisionDecoder, so all DeltaVision reads and
                // writes here run one at a time. It is unlocked in finally so a failed conversion
                // cannot leave it held.
                DeltaVisionDecoder.s_DVLock.lock();
                try {
                    // Read the first tiff in the data set
                    if (DeltaVisionConstants.DV_WRITE_STRATEGY == DeltaVisionConstants.DeltaVisionWriteStrategy.USE_TEMP_TIFF_FILES) {
                        TiffImage tiffImage = new TiffImage();
                        tiffImage.setMultiFileImagesSupported(true);
                        // The first file of the data set is the entry point for reading.
                        // Multi-file support must be enabled before initializeDecoder for the
                        // decoder to be set up with it.
                        tiffImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, filenames[0][0][0]);
                        tiffImage.readMetaData();

                        // Set the new wavelength/label
                        tiffImage.setChannelLabel(0, (int) m_Job.getCurrentWavelength_nm());

                        // Create a DeltaVisionImage from the tiff
                        DeltaVisionImage dvImage = new DeltaVisionImage();
                        // The DV image takes its metadata from the TIFF before the DV-specific
                        // fields below override it. The channel label set above is a wavelength
                        // truncated to whole nm, so 525.7 becomes 525.
                        dvImage.copy(tiffImage);

                        // Add any params specific to DV formatting
                        dvImage.setDestinationDataType(4);
                        dvImage.setLensID((short) m_Job.getLensID());
                        dvImage.setFrameSequenceOrdering(FiveDImage.FRAME_SEQUENCE_ORDERING.CZT_ORDERING);

                        Debug.info("Setting the lens id in the dv file to " + dvImage.getLensID() + "...\n");

                        // Save the file
                        dvImage.save5DImage(tiffImage, null, m_Job.getSourceDVImageFilePath(), null);

                        // Close out the images
                        tiffImage.close();
                        dvImage.close();
                    }
                } finally {
                    DeltaVisionDecoder.s_DVLock.unlock();
                }

                // Copy the dv file out to the experiment folder if the user wants to keep
                // the original deconvolution file
                if (m_Job.shouldKeepOriginalDVFile()) {
                    String dvFile = m_Job.getExperiment().getOriginalDVImageFilePath(
                            m_Job.getWellRowLabel(),
                            m_Job.getWellCol(),
                            m_Job.getChannelIndex(),
                            m_Job.getFieldIndex(),
                            m_Job.getTimePointIndex(),
                            m_Job.getMeasurementTime_ms(),
                            m_Job.getNumberOfFieldsInWell(),
                            m_Job.getExFilterName(),
                            m_Job.getEmFilterName(),
                            m_Job.getImageType()
                    );

                    try {
                        // A failed copy is only logged. The job still goes on to deconvolve.
                        BoxerUtil.getSharedInstance().copyFileFast(new File(m_Job.getSourceDVImageFilePath()), new File(dvFile));

                        // Notify listeners that a dv file has been added to the image stack
                        ImgProcessEvent imgEvent = new ImgProcessEvent(ImgProcessEvent.EID_DV_IMAGE_FILE_SAVED_SUCCESS, null);
                        imgEvent.setImagePath(dvFile);
                        EventNotifier.notifyImgProcessListeners(imgEvent);

                    } catch (IOException ex) {
                        Debug.warn(this, "Failed to copy dv file to destination folder");
                    }
                }

                // Check again to make sure that the job has not been cancelled
                // prior to running the app
                if (m_Job.getDeconvolutionJobStatus() != null && m_Job.getDeconvolutionJobStatus().getStatus() == 3) {

                    // Job has been cancelled, so clean up
                    HashMap<String, Object> jobInputParams = new HashMap<String, Object>();

                    // Cancellation is checked only once, before exec. A status change after the
                    // process starts is not looked at again.
                    jobInputParams.put("deconvolutionJob", m_Job);
                    jobInputParams.put("currentStatus", m_Job.getDeconvolutionJobStatus().getStatus());
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);

                    // Remove the source data and file(s)/folder(s) associated with this deconv job
                    _clean(m_Job);

                    if (m_PossibleSavingToNetworkDriveTask != null) {
                        m_PossibleSavingToNetworkDriveTask.setParentTaskFinishedSuccessfully(false);
                        m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Parent deconvolution task canceled.");
                    }

                    return;
                }

                //get command
                String cmd = m_Job.getDeconvolutionCommand();

                // Run the d3d command
                long t1 = System.currentTimeMillis();

                //log command
                Debug.info(this, "Deconvolution Command: " + cmd);

                //run it
                m_ProcessOutputInfo = new StringBuilder();

                //update dv tmp
                String tmpDV = "DV_TMP=" + m_Job.getSourceDataTempFolder();
                String[] handle = new String[]{tmpDV};

                // Passing a non-null environment array to Runtime.exec starts the child with only
                // these variables, so DV_TMP is the sole entry it sees. exec(String, String[])
                // also splits the command on whitespace, so any single argument inside cmd must
                // itself contain no spaces.
                m_Process = Runtime.getRuntime().exec(cmd, handle);
                BufferedReader stdInput = new BufferedReader(new
                        InputStreamReader(m_Process.getInputStream()));
                final BufferedReader stdErr = new BufferedReader(new InputStreamReader(
                        m_Process.getErrorStream()));
                final StringBuilder stdErrLines = new StringBuilder();

                // Standard error is drained on a thread of its own while standard output is read
                // here, so the child cannot stall on a full error pipe either.
                Thread stdErrReader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String errLine = null;
                            while ((errLine = stdErr.readLine()) != null) {
                                stdErrLines.append(errLine + "\n");
                            }
                        } catch (IOException ex) {
                            Debug.warn(DeconvolutionConsumer.this, "Failed to read the deconvolution error output", ex);
                        }
                    }
                });
                stdErrReader.start();

                String line = null;
                // Standard output is drained to end-of-stream before waitFor, so the child cannot
                // stall on a full output pipe while this thread waits for it to exit.
                while ((line = stdInput.readLine()) != null) {
                    m_ProcessOutputInfo.append(line + "\n");
                }

                StringBuilder errors = null;

                // Both waitFor and exitValue are used. exitValue alone would throw if the process
                // were still running, but it is only reached after waitFor returns.
                m_Process.waitFor();
                stdErrReader.join();

                // Standard error is kept only for a positive exit code. A negative code skips this
                // but still takes the failure branch below, because success requires exactly 0.
                if (m_Process.exitValue() > 0) {
                    errors = new StringBuilder();

                    errors.append("\nAbnormal deconvolution job exit code " + m_Process.exitValue() + " (well " + m_Job.getWellRowLabel() + " ch " + m_Job.getChannelIndex() + " fld " + m_Job.getFieldIndex() + ")\n");
                    errors.append(stdErrLines);
                }

                stdInput.close();
                // The captured stdout, followed by any stderr block, becomes the log text written
                // by _saveLog.
                m_ProcessOutputInfo.append((errors != null ? (CharSequence) errors : ""));

                long t2 = System.currentTimeMillis();
                // The elapsed time is reported in seconds to one decimal place. Example: 12345 ms
                // prints as "12.3".
                Debug.info(this, "\t\nFinished deconvolving. dt=" + String.format("%.1f", ((t2 - t1) / 1000.0)) + " secs\n" +
                        m_ProcessOutputInfo.toString() + "\n");

                //test to see if failed
                boolean success = false;
                if (m_Process.exitValue() == 0) {

                    // D3D completed successfully
                    HashMap<String, Object> jobInputParams = new HashMap<String, Object>();
                    // The per-plane entries added by _process3DD or _processAdv2DD go into this
                    // same map, alongside this marker, currentStatus and imagestack.
                    jobInputParams.put("3ddeconvolutionStack", "3ddeconvolutionStack");
                    success = true;

                    // Connect up to the image stack before attempting to add the deconvolution image
                    DeltaVisionDecoder.s_DVLock.lock();
                    try {
                        FileFormat format = ImageUtil.determineImageFileFormat(m_Job.getOutputDVImageFilePath());
                        if (format != null) {
                            DeltaVisionImage dvImage = null;

                            FiveDImage tempImage = ImageUtil.createImage(format);
                            if (tempImage instanceof DeltaVisionImage) {
                                dvImage = (DeltaVisionImage) tempImage;
                            }
                            if (dvImage != null) {
                                dvImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, m_Job.getOutputDVImageFilePath());
                                dvImage.readMetaData();

                                TiffFileAttributesModel attributesModel = new TiffFileAttributesModel();
                                attributesModel.setTransformPixelType(4);
                                attributesModel.setTransformScalingMethod(PixelTransform.TransformMethod.TRANSFORM_METHOD_DATATYPE);
                                attributesModel.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
                                // Use the magnification to scale the image
                                String tiffImagePath = null;
                                String[] tiffStackList = m_Job.getTiffImageFilePathList();
                                double mag = m_Job.getObjectiveMagnification();
                                ICCamera camera = ICScanner.getSharedInstance().getCamera();
                                int do2DD2 = ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue();
                                if (m_Job.getImageType() == do2DD2) {
                                    // Advanced 2D deconvolution produces a single plane
                                    _processAdv2DD(jobInputParams, dvImage, attributesModel, tiffStackList, tiffImagePath, mag, camera);
                                } else {
                                    // Save the image to a tiff file for each z section/slice and notify those listening
                                    _process3DD(jobInputParams, dvImage, attributesModel, tiffStackList, tiffImagePath, mag, camera);
                                }

                                // The output DV file is closed while s_DVLock is still held,
                                // before the finally block releases it.
                                dvImage.close();

                            }
                        }
                    } catch (Exception ex) {
                        // Any exception fails this job. Only an IOException thrown directly, or as
                        // the immediate cause, also triggers the flush.
                        Debug.warn(this, "Failed to add the deconvolved images of " + m_Job.getJobTitle(), ex);
                        success = false;
                        if (ex instanceof IOException || (ex.getCause() != null && ex.getCause() instanceof IOException)) {
                            // Flush the queue to stop further deconv jobs from being processed
                            // and report that deconv has failed.
                            DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().flushQueue();
                            // flushQueue empties the whole deconvolution queue, so every pending
                            // job is dropped, not just this one.
                            m_Job.getDeconvolutionJobStatus().setStatus(2);
                            m_MainFrame.getProcessingQueueInfoDialog().refresh();
                            m_MainFrame.getProcessingQueueInfoDialog().showStatus("Deconvolution failed: " + m_Job.getJobTitle());

                            // Clean up the resources associated with this job
                            _clean(m_Job);
                        }
                    } finally {
                        DeltaVisionDecoder.s_DVLock.unlock();
                    }

                    if (success) {
                        // Mark current deconvolution as "Finished Successfully"
                        m_Job.getDeconvolutionJobStatus().setStatus(1);
                    } else {
                        // Mark current deconvolution as "Finished Unsuccessfully"
                        m_Job.getDeconvolutionJobStatus().setStatus(2);

                        if (m_PossibleSavingToNetworkDriveTask != null) {
                            m_PossibleSavingToNetworkDriveTask.setParentTaskFinishedSuccessfully(false);
                            m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Parent deconvolution task failed.");
                        }
                    }

                    // Save the data for this job so that it can be used later
                    jobInputParams.put("currentStatus", m_Job.getDeconvolutionJobStatus().getStatus());
                    // Type-1 jobs need a non-null experiment here and in _saveLog. Only the
                    // branches for other job types check for null.
                    jobInputParams.put("imagestack", m_Job.getExperiment().getImageStack());

                    // Only run the job if deconvolved images were added and no error occurred
                    if (jobInputParams.size() > 2 && success) {
                        // Run the de-convolution job to add the n images to the image stack
                        XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);
                    }

                    // Tell the queue status dialog whether this deconv finished or failed
                    m_MainFrame.getProcessingQueueInfoDialog().showStatus((success ? "Deconvolution finished: " : "Deconvolution failed: ") + m_Job.getJobTitle());
                    m_MainFrame.getProcessingQueueInfoDialog().refresh();

                } else {
                    // Mark current deconvolution as "Finished Unsuccessfully"
                    m_Job.getDeconvolutionJobStatus().setStatus(2);
                    m_MainFrame.getProcessingQueueInfoDialog().refresh();
                    m_MainFrame.getProcessingQueueInfoDialog().showStatus("Deconvolution failed: " + m_Job.getJobTitle());

                    // Send out a job reporting that the deconvolution failed
                    HashMap<String, Object> jobInputParams = new HashMap<String, Object>();
                    int currentStatus = m_Job.getDeconvolutionJobStatus().getStatus();
                    jobInputParams.put("currentStatus", currentStatus);
                    jobInputParams.put("deconvolutionJob", m_Job);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);

                    if (m_PossibleSavingToNetworkDriveTask != null) {
                        m_PossibleSavingToNetworkDriveTask.setParentTaskFinishedSuccessfully(false);
                        m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Parent deconvolution task failed.");
                    }
                }

                //save the deconvolution log
                _saveLog(m_Job);

                //clean up, it was successful
                if (m_Process.exitValue() == 0) {
                    // The source DV file, the output DV file and the temp folder are removed only
                    // after a zero exit code. Failed runs keep them in place.
                    _clean(m_Job);
                }

            } else if (m_Job.getScanStatus() == 1) {
                // Only wait for the experiment if one is attached to the job
                if (m_Job.getExperiment() != null) {

                    if (m_PossibleSavingToNetworkDriveTask != null) {
                        m_PossibleSavingToNetworkDriveTask.setScanEndStatus(1);
                    }

                    // Wait until this experiment is no longer in use
                    DeconvolutionManager.getSharedInstance().waitForExperiment(m_Job.getExperiment().getXdceUUID());

                    // Doesn't matter what the result was at this point since we are just trying to update
                    // the image stack
                    m_Job.getDeconvolutionJobStatus().setStatus(5);

                    // Save the XDCE after the scan has completed
                    String currXDCEFileName = m_Job.getExperiment().getXdceName();
                    File currXDCEFile = new File(m_Job.getExperiment().getImageStackDestinationFolder());
                    HashMap<String, Object> jobInputParams = new HashMap<String, Object>();
                    jobInputParams.put("xdcefile", m_Job.getExperiment().getXdceFile());
                    jobInputParams.put("xdcename", currXDCEFileName);
                    jobInputParams.put("destfolder", currXDCEFile);
                    jobInputParams.put("copyxdce", true);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);

                    // Add the image stack to the batch
                    HashMap<String, Object> jobInputParams3 = new HashMap<String, Object>();
                    jobInputParams3.put("addtobatch", m_Job.getExperiment().getImageStack());
                    jobInputParams3.put("xdcename", m_Job.getExperiment().getXdceName());
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams3);

                    // Run the Report generation and save in the output folder
                    // of the xdce- this action is post-deconvolution
                    Debug.info(this, "ACQ: Report generation requested (D3D). Adding to the processing queue...");
                    // The report file is the XDCE name with every "~" removed, placed in the image
                    // stack destination folder.
                    ReportGenerationJob rgj = new ReportGenerationJob(new File(currXDCEFile, currXDCEFileName.replace("~", "")));
                    jobInputParams = new HashMap<String, Object>();
                    jobInputParams.put("runreports", rgj);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);

                    //Run Review Scan Protocol when scan is finished
                    Debug.info(this, "ACQ: Review scan analysis requested (D3D). Adding to the processing queue...");
                    ReviewScanProtocolJob rSPJob = new ReviewScanProtocolJob(m_Job.getExperiment().getXdceName(), m_Job.getScanStatus());
                    jobInputParams = new HashMap<String, Object>();
                    jobInputParams.put("runReviewScan", rSPJob);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams);
                }
            } else if (m_Job.getScanStatus() == 2) {

                Debug.info(this, "Plate Scan for Experiment which contains deconvolution job has been cancelled");

                // Only wait for the experiment if one is attached to the job
                if (m_Job.getExperiment() != null) {

                    if (m_PossibleSavingToNetworkDriveTask != null) {
                        m_PossibleSavingToNetworkDriveTask.setScanEndStatus(3);
                        m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Plate Scan Cancelled");
                    }

                    // Wait until this experiment is no longer in use
                    DeconvolutionManager.getSharedInstance().waitForExperiment(m_Job.getExperiment().getXdceUUID());

                    // Doesn't matter what the result was at this point since we are just trying to update
                    // the image stack
                    m_Job.getDeconvolutionJobStatus().setStatus(6);

                    // Save the XDCE after the scan has been cancelled
                    int currentStatus = m_Job.getDeconvolutionJobStatus().getStatus();
                    HashMap<String, Object> jobInputParams2 = new HashMap<String, Object>();
                    jobInputParams2.put("xdcefile", m_Job.getExperiment().getXdceFile());
                    jobInputParams2.put("xdcename", m_Job.getExperiment().getXdceName());
                    jobInputParams2.put("destfolder", new File(m_Job.getExperiment().getImageStackDestinationFolder()));
                    jobInputParams2.put("copyxdce", true);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams2);

                    // Add the image stack to the batch
                    HashMap<String, Object> jobInputParams3 = new HashMap<String, Object>();
                    jobInputParams3.put("addtobatch", m_Job.getExperiment().getImageStack());
                    jobInputParams3.put("xdcename", m_Job.getExperiment().getXdceName());
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams3);
                }
            } else if (m_Job.getScanStatus() == 3) {

                // Only wait for the experiment if one is attached to the job
                if (m_Job.getExperiment() != null) {
                    if (m_PossibleSavingToNetworkDriveTask != null) {
                        m_PossibleSavingToNetworkDriveTask.setScanEndStatus(2);
                        m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Plate Scan Failed");
                    }

                    // Wait until this experiment is no longer in use
                    DeconvolutionManager.getSharedInstance().waitForExperiment(m_Job.getExperiment().getXdceUUID());

                    // Doesn't matter what the result was at this point since we are just trying to update
                    // the image stack
                    m_Job.getDeconvolutionJobStatus().setStatus(7);

                    // Save the XDCE after the scan has failed
                    int currentStatus = m_Job.getDeconvolutionJobStatus().getStatus();
                    HashMap<String, Object> jobInputParams2 = new HashMap<String, Object>();
                    jobInputParams2.put("xdcefile", m_Job.getExperiment().getXdceFile());
                    jobInputParams2.put("xdcename", m_Job.getExperiment().getXdceName());
                    jobInputParams2.put("destfolder", new File(m_Job.getExperiment().getImageStackDestinationFolder()));
                    jobInputParams2.put("copyxdce", true);
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams2);

                    // Add the image stack to the batch
                    HashMap<String, Object> jobInputParams3 = new HashMap<String, Object>();
                    jobInputParams3.put("addtobatch", m_Job.getExperiment().getImageStack());
                    jobInputParams3.put("xdcename", m_Job.getExperiment().getXdceName());
                    XDCEManagerFactory.getXDCEManager().handleJob(jobInputParams3);
                }
            }
        } catch (Exception ex) {
            Debug.warn(this, "Failed to run the deconvolution", ex);

            // Mark current deconvolution as "Failed"
            m_Job.getDeconvolutionJobStatus().setStatus(7);

            // Refresh deconvolution queue status
            m_MainFrame.getProcessingQueueInfoDialog().refresh();
            m_MainFrame.getProcessingQueueInfoDialog().showStatus("Deconvolution failed: " + m_Job.getJobTitle());

            if (m_PossibleSavingToNetworkDriveTask != null) {
                m_PossibleSavingToNetworkDriveTask.setParentTaskFinishedSuccessfully(false);
                m_PossibleSavingToNetworkDriveTask.setTaskFailedReason("Parent deconvolution task failed.");
            }
        }

        // Reset the current job
        m_Job = null;
    }

    private String _process3DD(HashMap<String, Object> jobInputParams, DeltaVisionImage dvImage, TiffFileAttributesModel attributesModel, String[] tiffStackList, String tiffImagePath, double mag, ICCamera camera) throws FailedToAllocateMemoryException, ErrorProcessingFileException, UnsupportedFileFormatException, UnableToCreateFileException, FileNotFoundException, IOException {

        if (mag <= 0) {
            mag = 1;
        }
        // tiffStackList must hold at least getNumZSections() entries, or indexing throws. A null
        // entry reuses the previous plane's path, so that plane overwrites the earlier file.
        for (int zIndex = 0; zIndex < dvImage.getNumZSections(); zIndex++) {
            //get the tiff path
            if (tiffStackList[zIndex] != null) {
                tiffImagePath = tiffStackList[zIndex];
            }

            RoiBox roi = dvImage.createDefaultRoi();
            roi.setMinZ(zIndex);
            roi.setMaxZ(zIndex);

            //crop out edge pixels on the deconvolved image
            int cropPixels = m_Job.getDeconvolvedPixelsToCrop();
            // The crop is applied on all four sides. Example: width 2560 and cropPixels 8 give
            // left 8 and right 2551, which keeps 2544 columns. A crop of half the width or more
            // leaves right below left.
            roi.setLeft(cropPixels);
            roi.setTop(cropPixels);
            roi.setRight(dvImage.getImageWidth() - 1 - cropPixels);
            roi.setBottom(dvImage.getImageHeight() - 1 - cropPixels);
            TiffImage tiffImage = TiffImage.copy5DImage(dvImage, roi);
            try {
                // XResolution (282), RATIONAL (5)
                int xres = (int) (10000 / ((camera.getCCDPixelSizeX_um() * camera.getBinning()) / mag));
                // This is the TIFF XResolution tag in pixels per ResolutionUnit, which is
                // centimetres (tag 296 = 3). 10000 is micrometres per centimetre, divided by the
                // effective pixel size in the specimen. Example: 6.5 um pixels, binning 1 and mag
                // 20 give 10000 / (6.5 / 20) = 30769.
                IFDEntry xResolutionEntry = new IFDEntry(282, 5, xres, 1L);
                tiffImage.addTagEntry(xResolutionEntry);

                // YResolution (283), RATIONAL (5)
                int yres = (int) (10000 / ((camera.getCCDPixelSizeY_um() * camera.getBinning()) / mag));
                IFDEntry yResolutionEntry = new IFDEntry(283, 5, yres, 1L);
                tiffImage.addTagEntry(yResolutionEntry);

                // Tags 280 and 281, SHORT (3)
                IFDEntry tag11Entry = new IFDEntry(280, 3, (short) 0);
                tiffImage.addTagEntry(tag11Entry);

                // In the TIFF standard, tags 280 and 281 are MinSampleValue and MaxSampleValue.
                // The short -1 has the bit pattern 0xFFFF, which is 65535 when read as an unsigned
                // SHORT.
                IFDEntry tag12Entry = new IFDEntry(281, 3, (short) -1);
                tiffImage.addTagEntry(tag12Entry);
            } catch (Exception ex) {
                Debug.warn(this, "LOG:: exception ", ex);
            }

            // Add 3 as the resolution unit info (tag 296)
            IFDEntry tagEntry = new IFDEntry(296, 3, (short) 3);
            // Tag 296 is the TIFF ResolutionUnit, and 3 means centimetre. It is added outside the
            // try, so it is written even if the resolution tags above failed.
            tiffImage.addTagEntry(tagEntry);

            tiffImage.save5DImage(dvImage, roi, tiffImagePath, attributesModel);


            //check to make sure the file is still valid
            File tiffFile = new File(tiffImagePath);
            // A missing or zero-length output file does not throw. It is recorded as success=false
            // for that plane only, and the remaining planes still run.
            boolean success = tiffFile.exists() && (tiffFile.length() > 0);

            //close
            tiffImage.close();

            // Retrieve the deconvolution job info used to create the tiff and pass into the data model
            int currentStatus = m_Job.getDeconvolutionJobStatus().getStatus();

            // Update the image stack model with new image info after the de-conv finishes running
            HashMap<String, Object> jobInputParamsMap = new HashMap<String, Object>();
            jobInputParamsMap.put("currentTiff", tiffImagePath);
            jobInputParamsMap.put("currentZIndex", zIndex);
            jobInputParamsMap.put("currentStatus", currentStatus);
            jobInputParamsMap.put("deconvolutionJob", m_Job);
            jobInputParamsMap.put("success", success);
            // Each plane is stored under its own key in the caller's map, for example
            // "3ddeconvolutionImage|4" for z index 4. The caller hands the whole map to handleJob
            // in one call.
            jobInputParams.put("3ddeconvolutionImage|" + zIndex, jobInputParamsMap);

        }

        // The return value is the path used for the last plane, or the incoming tiffImagePath when
        // there are no z sections.
        return tiffImagePath;

    }

    private void _processAdv2DD(HashMap<String, Object> jobInputParams, DeltaVisionImage dvImage, TiffFileAttributesModel attributesModel, String[] tiffStackList, String tiffImagePath, double mag, ICCamera camera) throws FailedToAllocateMemoryException, ErrorProcessingFileException, UnsupportedFileFormatException, UnableToCreateFileException, FileNotFoundException, IOException {
        //get the tiff path
        if (tiffStackList[0] != null) {
            tiffImagePath = tiffStackList[0];
        }

        RoiBox roi = dvImage.createDefaultRoi();
        // Only the decoder's current z section is exported, and it is always reported as z index
        // 0.
        roi.setMinZ(dvImage.getCurrentZSection());
        roi.setMaxZ(dvImage.getCurrentZSection());

        //crop out edge pixels on the deconvolved image
        int cropPixels = m_Job.getDeconvolvedPixelsToCrop();
        roi.setLeft(cropPixels);
        roi.setTop(cropPixels);
        roi.setRight(dvImage.getImageWidth() - 1 - cropPixels);
        roi.setBottom(dvImage.getImageHeight() - 1 - cropPixels);
        TiffImage tiffImage = TiffImage.copy5DImage(dvImage, roi);
        try {
            // XResolution (282), RATIONAL (5)
            int xRes = (int) (mag * 10000.0 / (camera.getCCDPixelSizeX_um() * camera.getBinning()));
            // This uses the same pixels-per-centimetre formula as _process3DD, but mag is not
            // clamped here. A mag of 0 therefore produces a resolution of 0. Example: mag 20, 6.5
            // um pixels and binning 1 give 20 * 10000 / 6.5 = 30769.
            IFDEntry xResolutionEntry = new IFDEntry(282, 5, xRes, 1L);
            tiffImage.addTagEntry(xResolutionEntry);

            // YResolution (283), RATIONAL (5)
            int yRes = (int) (mag * 10000.0 / (camera.getCCDPixelSizeY_um() * camera.getBinning()));
            IFDEntry yResolutionEntry = new IFDEntry(283, 5, yRes, 1L);
            tiffImage.addTagEntry(yResolutionEntry);

            // Tags 280 and 281, SHORT (3)
            IFDEntry entry11 = new IFDEntry(280, 3, (short) 0);
            tiffImage.addTagEntry(entry11);

            IFDEntry entry12 = new IFDEntry(281, 3, (short) -1);
            tiffImage.addTagEntry(entry12);
        } catch (Exception ex) {
            Debug.warn(this, "LOG:: exception ", ex);
        }
        // Add 3 as the resolution unit info (tag 296)
        IFDEntry tagEntry = new IFDEntry(296, 3, (short) 3);
        tiffImage.addTagEntry(tagEntry);

        tiffImage.save5DImage(dvImage, roi, tiffImagePath, attributesModel);


        // This closes dvImage before returning. The caller also calls close on the same object
        // after this method returns.
        dvImage.close();

        //check to make sure the file is still valid
        File tiffFile = new File(tiffImagePath);
        boolean success = tiffFile.exists() && (tiffFile.length() > 0);

        // Retrieve the deconvolution job info used to create the tiff and pass into the data model
        int currentStatus = m_Job.getDeconvolutionJobStatus().getStatus();

        // Update the image stack model with new image info after the de-conv finishes running
        HashMap<String, Object> jobInputParamsMap = new HashMap<String, Object>();
        jobInputParamsMap.put("currentTiff", tiffImagePath);
        jobInputParamsMap.put("currentZIndex", 0);
        jobInputParamsMap.put("currentStatus", currentStatus);
        jobInputParamsMap.put("deconvolutionJob", m_Job);
        jobInputParamsMap.put("success", success);
        jobInputParams.put("3ddeconvolutionImage|" + 0, jobInputParamsMap);

    }

    /**
     * Returns the job currently being processed.
     *
     * @return the current job, or null if none is being processed
     */
    public DeconvolutionJob getJob() {
        return m_Job;
    }

    /**
     * Removes the source and deconvolved dv files and the source data temp folder from the system.
     *
     * @param job the job whose files are removed
     */
    private void _clean(DeconvolutionJob job) {
        try {
            //get source dv and deconvolved dv and temp folder
            File dv1 = new File(job.getSourceDVImageFilePath());
            File dv2 = new File(job.getOutputDVImageFilePath());
            File src = new File(job.getSourceDataTempFolder());

            //remove source dv
            if (dv1.exists()) {
                dv1.delete();
            }

            //remove deconvolved dv
            if (dv2.exists()) {
                dv2.delete();
            }

            //remove the tmp data folder
            if (src.exists() && src.isDirectory()) {
                //first remove the files in the folder
                File[] tempFiles = src.listFiles();
                // An empty temp folder is left in place, because the folder is deleted only after
                // at least one file has been listed and removed.
                if (tempFiles != null && tempFiles.length > 0) {
                    boolean[] fileDeleted = new boolean[tempFiles.length];
                    for (int i = 0; i < tempFiles.length; i++) {
                        // Only direct children are deleted. A non-empty subfolder fails to delete,
                        // and that alone keeps the temp folder from being removed.
                        boolean deleted = tempFiles[i].delete();
                        if (deleted) {
                            fileDeleted[i] = true;
                        }
                    }

                    //all files deleted then remove the folder
                    boolean allFilesDeletedInFolder = true;
                    for (int i = 0; i < fileDeleted.length; i++) {
                        if (!fileDeleted[i]) {
                            allFilesDeletedInFolder = false;
                            break;
                        }
                    }

                    // The folder is removed only when every listed child was deleted. The result
                    // of the folder delete is not used.
                    if (allFilesDeletedInFolder) {
                        if (src.delete()) {
                            //works but ignore it anyway
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Debug.warn(this, "\nFailed to delete temp dv file", ex);
        }
    }


    //************************************************************************
    //*********************** PRIVATE METHODS ********************************
    //************************************************************************

    /**
     * Saves the d3d log.
     *
     * @param job the job whose process output is saved
     */
    private void _saveLog(DeconvolutionJob job) {
        FileOutputStream fout = null;
        PrintStream out = null;

        // m_ProcessOutputInfo is set only when a process has been run. When it is null, no log is
        // written and no event is sent.
        if (m_ProcessOutputInfo != null) {

            // The log is named after the job title, for example "A1_D3D_log.txt" for a title of
            // "A1". An existing file with that name is overwritten.
            File logFile = new File(job.getExperiment().getImageStackDestinationFolder(), job.getJobTitle() + "_D3D_log.txt");

            try {
                //Create an output stream to the file.
                fout = new FileOutputStream(logFile);
                // The streams are closed inside the try, and closed again in finally when a write
                // fails, so a partial write does not leave the file handle open.
                out = new PrintStream(fout);
                out.println(m_ProcessOutputInfo.toString());
                //Flush and close the connection
                out.close();
                fout.close();

                //save path to job and send global event
                job.getDeconvolutionJobStatus().setLogFilePath(logFile.getAbsolutePath());

                ImgProcessEvent imgEvent = new ImgProcessEvent(ImgProcessEvent.EID_D3D_LOG_CREATED, null);
                imgEvent.setImagePath(logFile.getAbsolutePath());
                EventNotifier.notifyImgProcessListeners(imgEvent);

            } catch (Exception e) {
                // Check to see if the exception was thrown because it could not write the file
                if (e instanceof IOException || (e.getCause() != null && e.getCause() instanceof IOException)) {
                    Debug.warn(this, "Flushing the deconvolution queue (removes all deconvolution jobs)...\n");
                    // A log write I/O failure flushes every queued deconvolution job and cleans up
                    // this job's files. Other exceptions are only logged.
                    DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().flushQueue();
                    m_Job.getDeconvolutionJobStatus().setStatus(2);
                    m_MainFrame.getProcessingQueueInfoDialog().refresh();
                    m_MainFrame.getProcessingQueueInfoDialog().showStatus("Deconvolution failed: " + m_Job.getJobTitle());

                    // Clean up the resources associated with this job
                    _clean(m_Job);
                }
                Debug.warn(this, "Failed to save deconvolution log file " + logFile.getAbsolutePath(), e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException e) {
                    // Ignore this
                }
            }
        }

    }

}
