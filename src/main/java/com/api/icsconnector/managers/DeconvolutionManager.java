/*
 * Builds deconvolution jobs into command lines and puts them on a shared queue. One lazily created
 * instance holds the OTF folder (by default "otfs" under the application directory), the
 * processing folder, the queue consumers and the current experiment. startDeconvolutionInQueue
 * fills in a job's output path, OTF path, method, TIFF paths, border rolloff, title and command,
 * then queues it. The private helpers derive the command arguments from the job's image size, Z
 * steps, cycle count and chosen corrections. The current experiment must be set before a job is
 * submitted, or the TIFF paths, title and camera offset are left unset.
 */
package com.api.icsconnector.managers;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.iwl.util.DeconvolutionQueue;
import com.api.iwl.util.IQueueConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import com.api.image.processing.actions.decon.DeconvolutionConstants;

public class DeconvolutionManager {
    private final String m_TempFolderName = "temp";

    private File m_OtfFolder = null; // location of otf files
    private File m_TempWorkingFolder = null;
    private final String m_CurrentInputDVImageFilePath = null;

    private static DeconvolutionManager s_Instance = null;

    private DeconvolutionQueue m_DeconvolutionQueue = null;
    /**
     * Created on the first addDeconvolutionQueueConsumer call, so it stays null until a consumer
     * is added.
     */
    private ArrayList<IQueueConsumer> m_ConsumerList;

    private Experiment m_CurrentExperiment = null;

    public static synchronized DeconvolutionManager getSharedInstance() {
        if (s_Instance == null) {
            s_Instance = new DeconvolutionManager();
        }
        return (s_Instance);
    }

    private DeconvolutionManager() {
        // initialize the otf folder in app home
        m_OtfFolder = new File(Platform.getApplicationDir(), "otfs");

        m_DeconvolutionQueue = new DeconvolutionQueue();
        Debug.info(this, "Created deconvolution queue.");
    }

    public boolean hasProcessingJobs() {
        return m_DeconvolutionQueue.isBusy();
    }

    public void waitForExperiment(UUID experimentID) {
        m_DeconvolutionQueue.waitForExperiment(experimentID);
    }

    public void addDeconvolutionQueueConsumer(IQueueConsumer consumer) {
        if (m_ConsumerList == null) {
            m_ConsumerList = new ArrayList<IQueueConsumer>();
        }
        m_ConsumerList.add(consumer);
    }

    public ArrayList<IQueueConsumer> getDeconvolutionQueueConsumers() {
        // Returns the live list rather than a copy, or null if no consumer has been added.
        return m_ConsumerList;
    }

    public DeconvolutionQueue getDeconvolutionQueue() {
        return (m_DeconvolutionQueue);
    }

    public File getOtfFolder() {
        return m_OtfFolder;
    }

    public void setOtfFolder(final File m_OtfFolde) {
        this.m_OtfFolder = m_OtfFolde;
    }

    /**
     * Missing parent folders are created too; the folder is recorded even if mkdirs returns false,
     * and only an exception leaves the earlier folder in place.
     */
    public void setDeconvolutionProcessingQueueFolder(String folderPath) {
        try {
            File f = new File(folderPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            m_TempWorkingFolder = f;
            Debug.debug("\n DeconvolutionManager setter ::: m_TempWorkingFolder = " + m_TempWorkingFolder);
        } catch (Exception e) {
            Debug.warn(this,
                    "Unable to create deconvolution processing queue folder " + folderPath
                            + ", using the default path instead " + m_TempWorkingFolder.getAbsolutePath(), e);
        }
    }

    public File getDeconvolutionProcessingQueueFolder() {
        return m_TempWorkingFolder;
    }

    public String getSourceDVImageFilePath() {
        return (m_CurrentInputDVImageFilePath);
    }

    public Experiment getCurrentExperiment() {
        return (m_CurrentExperiment);
    }

    public void setCurrentExperiment(final Experiment m_CurrentExperiment) {
        this.m_CurrentExperiment = m_CurrentExperiment;
    }

    public void startDeconvolutionInQueue(final DeconvolutionJob djob) {
        DeconvolutionJob deconJob = djob;
        // For example, a temp folder "/tmp/a" and temp name "job1" give "/tmp/a/job1_D3D.dv" on a
        // system that uses "/" as separator.
        String outputDVImageFilePath = deconJob.getSourceDataTempFolder() + File.separator + deconJob.getTempName()
                + "_D3D.dv";
        deconJob.setOutputDVImageFilePath(outputDVImageFilePath);

        // otf file is looked up in the otf folder
        File otfFile = new File(m_OtfFolder, deconJob.getOtfFileName());
        // The advanced 2D image type always gets the ratio method, whatever the job held before,
        // and this is set before the current settings are mapped into the job.
        if (deconJob.getImageType() == ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue()) {
            deconJob.setDeconvolutionMethod(DeconvolutionConstants.DECON_METHOD_RATIO);
        }
        deconJob.mapCurrentSettingsIntoDeconJob(deconJob);
        deconJob.setOtfFileFullPath(otfFile.getAbsolutePath());
        deconJob.setExperiment(m_CurrentExperiment);

        String[] tiffImageFilePathList = null;
        if (deconJob.getImageType() == ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue()) {
            // The 2D type gets a single path built with Z index 0, whatever the job's Z step count
            // is.
            tiffImageFilePathList = new String[1];// instead of deconJob.getNumZSteps()
            // Without an experiment the array keeps null entries and is still stored on the job.
            if (m_CurrentExperiment != null) {
                tiffImageFilePathList[0] = (m_CurrentExperiment.getOutputImageFilePath(deconJob.getWellRowLabel(),
                        false, deconJob.getWellCol(), deconJob.getChannelIndex(), deconJob.getFieldIndex(), 0,
                        deconJob.getTimePointIndex(), deconJob.getMeasurementTime_ms(), deconJob.getPlateScanDT(),
                        deconJob.getNumberOfFieldsInWell(), deconJob.getNumZSteps(), deconJob.getExFilterName(),
                        deconJob.getEmFilterName(), deconJob.getImageType()));
            } else {
                Debug.warn(this, "SignalMax: could not find current experiment instance.");
            }
        } else {
            int nz = deconJob.getNumZSteps();
            // One path per Z plane, from 0 to nz-1; a job with 0 Z steps gets an empty array.
            tiffImageFilePathList = new String[nz];
            if (m_CurrentExperiment != null) {
                for (int z = 0; z < nz; z++) {
                    tiffImageFilePathList[z] = (m_CurrentExperiment.getOutputImageFilePath(deconJob.getWellRowLabel(),
                            false, deconJob.getWellCol(), deconJob.getChannelIndex(), deconJob.getFieldIndex(), z,
                            deconJob.getTimePointIndex(), deconJob.getMeasurementTime_ms(), deconJob.getPlateScanDT(),
                            deconJob.getNumberOfFieldsInWell(), deconJob.getNumZSteps(), deconJob.getExFilterName(),
                            deconJob.getEmFilterName(), deconJob.getImageType()));
                }// for
            } else {
                Debug.warn(this, "3DD: could not find current experiment instance.");
            }
        }
        deconJob.setTiffImageFilePathList(tiffImageFilePathList);
        // The same rolloff is computed again for the -apodize argument when the command is built.
        deconJob.setDeconvolvedImageBorderRolloff(_getBorderRolloff(deconJob));

        if (m_CurrentExperiment != null) {
            String jtitle = m_CurrentExperiment.getJobTitle(deconJob.getWellRowLabel(), deconJob.getWellCol(),
                    deconJob.getChannelIndex(), deconJob.getFieldIndex(), deconJob.getTimePointIndex(),
                    deconJob.getMeasurementTime_ms(), deconJob.getPlateScanDT(), deconJob.getNumberOfFieldsInWell(),
                    deconJob.getExFilterName(), deconJob.getEmFilterName(), deconJob.getImageType());

            deconJob.setJobTitle(jtitle);
        }
        // Must come after every setter above, since the command reads the output path, OTF path,
        // method and experiment from the job.
        deconJob.setDeconvolutionCommand(_getDeconvolutionCommand(deconJob));
        // put the job into the queue
        int deconQueueSize = m_DeconvolutionQueue.getQueueSize();

        // The logged size counts the jobs queued before this one is added.
        Debug.info(this, "Adding deconvolution job to the queue (" + deconQueueSize + " existing jobs)...");
        m_DeconvolutionQueue.put(deconJob);
    }

    private String _getDeconvolutionCommand(final DeconvolutionJob deconJob) {
        // The executable depends only on the image type: 2D advanced jobs use the 2D path and all
        // other types use the 3D path.
        String deconCommand = (deconJob.getImageType() == ImageModeConfig.IMAGE_TYPE_ADV_2DD.intValue())
                ? DeconvolutionJob.DECON_2D_EXECUTABLE_PATH
                : DeconvolutionJob.DECON_3D_EXECUTABLE_PATH;

        // With pstype fixed at 5, -nsmod is 4 when the job has exactly 5 cycles and 5 otherwise.
        int pstype = 5;
        int nsmodval = 5;
        // -nsmod drops to 4 when the cycle count equals 5
        if (pstype == deconJob.getNumberOfCycles()) {
            nsmodval = 4;
        }
        int numProcs = BoxerConfigEngine.getSharedInstance().getAppConfig().getOmpNumThreads();
        // Pixel and Z ranges are inclusive from 0, so a 512-pixel width gives -x=0:511. Adding
        // 0.001 before truncating means a wavelength of 519.9995 becomes 520 instead of 519.
        deconCommand += " \"" + deconJob.getSourceDVImageFilePath() + "\" \"" + deconJob.getOutputDVImageFilePath()
                + "\" \"" + deconJob.getOtfFileFullPath() + "\" -x=0:" + (deconJob.getImageWidth() - 1) + " -y=0:"
                + (deconJob.getImageHeight() - 1) + " -z=0:" + (deconJob.getNumZSteps() - 1) + " -t=0:0" + " -w="
                + (int) (deconJob.getCurrentWavelength_nm() + 0.001) + " -ncycl=" + deconJob.getNumberOfCycles()
                + _getDeconMethod(deconJob.getDeconvolutionMethod()) + " -smooth=0.15:0.8"
                + " -apodize=" + _getBorderRolloff(deconJob) + " -nsmod=" + nsmodval + " -wiener=0.9"
                + " -fft_type=2" + " -nzpad=" + _getNZPad(deconJob)
                + " -prefilter=" + String.format("%.3f:%.3f", deconJob.getPrefilterStart_um(),
                        deconJob.getPrefilterEnd_um())
                + " -scale=0.25" + " -nprocs=" + numProcs
                + _getCorrectionOptionParameters(deconJob);
        // The camera bias is written with no decimal places, rounded by String.format.
        if (deconJob.getExperiment() != null) {
            deconCommand += " -camIntensityOffset="
                    + String.format("%.0f", deconJob.getExperiment().getImageStack().getProtocol().getCamera().getBias());
        }
        return deconCommand;
    }

    private int _getBorderRolloff(final DeconvolutionJob deconJob) {
        int s = 0;
        int max_border = 32;
        int min_border = 6;

        // The border is (width+height)/64, kept between 6 and 32. For example, 512x512 gives 16,
        // 128x128 gives 4 and is raised to 6, and 2048x2048 gives 64 and is cut to 32.
        s = (deconJob.getImageWidth() + deconJob.getImageHeight()) / 64;
        if (s < min_border) {
            s = min_border;
        } else if (s > max_border) {
            s = max_border;
        }
        return s;
    }

    private String _getDeconMethod(final int methoddec) {
        String s = null;
        // Any method value not listed falls back to -method=4, the same as enhanced ratio.
        if (methoddec == DeconvolutionConstants.DECON_METHOD_ENHANCED_RATIO) {
            s = " -method=4";
        } else if (methoddec == DeconvolutionConstants.DECON_METHOD_RATIO) {
            s = " -method=2";
        } else if (methoddec == DeconvolutionConstants.DECON_METHOD_ADDITIVE) {
            s = " -method=1";
        } else if (methoddec == DeconvolutionConstants.DECON_METHOD_ENHANCED_ADDITIVE) {
            s = " -method=3";
        } else {
            s = " -method=4";
        }
        return s;
    }

    private int _getNZPad(final DeconvolutionJob deconJob) {
        // Doubles from 32 until the value reaches the Z step count, then doubles once more if the
        // result is below 256. For example, 20 steps gives 32 then 64, 40 gives 128, 200 gives
        // 256, and 300 gives 512.
        int pad = 32;
        while (pad < deconJob.getNumZSteps()) {
            pad *= 2;
        }
        if (pad < 256) {
            pad *= 2;
        }
        return pad;
    }

    private String _getCorrectionOptionParameters(final DeconvolutionJob deconJob) {
        String s = null;
        // If any correction is chosen, -cor is emitted followed by opt-out flags for the unchosen
        // ones, while z-line smoothing is opt-in. For example, choosing only bleaching gives "
        // -cor -nonorm -nozline -nophoton". If nothing is chosen, -cor is omitted.
        if (deconJob.isNormalizeIntensityChoosed() || deconJob.isCorrectBleachingChoosed()
                || deconJob.isReplaceZLinesChoosed() ||
                deconJob.isSmoothZLinesChoosed()) {
            StringBuffer sb = new StringBuffer();
            sb.append(" -cor");
            if (!deconJob.isNormalizeIntensityChoosed()) {
                sb.append(" -nonorm");
            }
            if (!deconJob.isCorrectBleachingChoosed()) {
                sb.append(" -nobleach");
            }
            if (!deconJob.isReplaceZLinesChoosed()) {
                sb.append(" -nozline");
            }
            if (deconJob.isSmoothZLinesChoosed()) {
                sb.append(" -smzline");
            }
            // -nophoton is appended in both branches, so it is never left out.
            sb.append(" -nophoton");
            s = sb.toString();
        } // if
        else {
            s = " -nonorm -nobleach -nozline -nophoton";
        } // else
        return s;
    }
}
