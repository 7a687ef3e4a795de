/*
 * Drives an external utility that computes a Phase or DIC image from three images taken at
 * negative, in-focus and positive Z. Callers set geometry and optical values, write the three
 * images to temp files with the image setters, then call executePhaseDICCalculation. That method
 * sends a line-based command block to a shared server process and waits for a "Return: " line.
 * getPhaseResultImage_cb or getDICResultImage_cb then reads the float result file and rescales it
 * into unsigned shorts in the caller's buffer, and cleanUpIatiaTempFiles deletes the temp files.
 */
package com.api.applications.boxer.adapters.iatia;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * Qpi processing class for IATIA API.
 *
 *
 */
public class QpiProcessor
{

    /**
     * Values for the -mm field, sent only on DIC runs; the default is disabled.
     */
    public final static int DIC_MODULATION_DISABLED = 0;
    public final static int DIC_MODULATION_STANDARD = 1;
    public final static int DIC_MODULATION_ENHANCED = 2;
    /**
     * Codes parsed from the utility's "Return: " line. 0 means success, and qpiErrorCodes gives
     * text for the others.
     */
    public final static int QPI_PROCESS_SUCCESS = 0;
    public final static int QPI_PROCESS_PARSE_ARGUMENTS_FAILURE = 20;
    public final static int QPI_PROCESS_INVALID_ARGUMENTS_FAILURE = 25;
    public final static int QPI_PROCESS_COMM_FAILURE = 30;
    public final static int QPI_PROCESS_LICENSE_FAILURE = 40;
    public final static int QPI_PROCESS_OBJECT_NOT_FOUND = 50;
    public final static int QPI_PROCESS_PROCESSING_FAILURE = 60;
    public final static int QPI_PROCESS_OUT_OF_MEMORY_FAILURE = 70;

    /**
     * An anonymous HashMap subclass filled by an instance initializer. Any code not listed here is
     * reported as "failed".
     */
    private final static HashMap<Integer, String> qpiErrorCodes = new HashMap<Integer, String>()
    {
        {
            put(QPI_PROCESS_PARSE_ARGUMENTS_FAILURE,
                    "parse argument failure");
            put(QPI_PROCESS_INVALID_ARGUMENTS_FAILURE,
                    "invalid argument failure");
            put(QPI_PROCESS_COMM_FAILURE, "COM failure");
            put(QPI_PROCESS_LICENSE_FAILURE, "license failure");
            put(QPI_PROCESS_OBJECT_NOT_FOUND, "object not found");
            put(QPI_PROCESS_PROCESSING_FAILURE, "processing failure");
            put(QPI_PROCESS_OUT_OF_MEMORY_FAILURE,
                    "out of memory failure");
        }
    };

    /**
     * These values are sent as they stand, so a setter that is never called sends 0, except bit
     * depth, which defaults to 16.
     */
    private int m_IlluminationType = 0;
    private int m_Nx = 0;
    private int m_Ny = 0;
    private int m_BitDepth = 16;
    private double m_ZSpacing = 0.0;
    private double m_Magnification = 0.0;
    private float m_Wavelength = 0.0f;
    private float m_HighPassFilter = 0.0f;
    private double m_PixelSize = 0.0;
    private boolean m_IsInvertPhase = false;

    /**
     * A fixed name in the user temp folder, so every instance writes and reads the same result
     * file.
     */
    private final static String m_ResultImgFileName = "iatia_result_img.img";

    private File m_NegZImgFile = null;
    private File m_InFocusImgFile = null;
    private File m_PosZImgFile = null;
    /**
     * The DIC fields go into the command only when isDIC is true; the contrast angle is 2.356
     * unless setDICContrastAngle changes it.
     */
    private float m_DICContrastAngle = 2.356f;
    private float m_DICCombinerPrism = 0.0f;
    private int m_DICModulationMode = DIC_MODULATION_DISABLED;
    private float m_DICAbsorptionRate = 0.0f;

    /**
     * Byte helper used by both result callbacks to read 4-byte floats from the result file and
     * write 2-byte values into the caller's buffer.
     */
    private ByteArrayIOSwapped m_ByteUtilBS = null;

    /**
     * The utility runs as one shared server process for all instances. It is started on first use
     * and reused until its output ends or an I/O error occurs.
     */
    private static Process s_QpiProc = null;
    /**
     * Writer and reader over the server's stdin and stdout. They are reset to null together with
     * s_QpiProc whenever the process is dropped, so a null s_QpiProc means all three must be
     * rebuilt.
     */
    private static BufferedWriter s_QpiInput = null;
    private static BufferedReader s_QpiOutput = null;

    public QpiProcessor()
    {
        m_ByteUtilBS = new ByteArrayIOSwapped();
    }

    /**
     * Sets size parameters for the imaging utility.
     * @param nx Pixel length of each side.
     * @param ny Pixel length of each side.
     * @param bitDepth Bit depth for generated image.
     */
    public void setImageBufferGeometry(final int nx, final int ny,
            final int bitDepth)
    {
        // nx * ny sets how much the result callbacks read (nx*ny*4 bytes) and write (nx*ny*2
        // bytes), so these must match the images passed to the image setters.
        m_Nx = nx;
        m_Ny = ny;
        m_BitDepth = bitDepth;
    }

    /**
     * Sets Z-spacing parameter for the imaging utility in micrometers.
     * @param zSpacing Z-spacing parameter in micrometers.
     */
    public void setZStep(final double zSpacing)
    {
        m_ZSpacing = zSpacing;
    }

    /**
     * Sets illumination type.
     * @param illuminationType int value corresponding to QpiLib illumination
     * type.
     */
    public void setIlluminationType(final int illuminationType)
    {
        m_IlluminationType = illuminationType;
    }

    /**
     * Sets magnification parameter.
     * @param magnification 
     */
    public void setMagnification(final double magnification)
    {
        m_Magnification = magnification;
    }

    /**
     * Sets wavelength parameter
     * @param wavelength 
     */
    public void setWavelength(final float wavelength)
    {
        m_Wavelength = wavelength;
    }

    /**
     * Sets high pass filter parameter.
     * @param highPassFilter 
     */
    public void setHighPass(final float highPassFilter)
    {
        m_HighPassFilter = highPassFilter;
    }

    /**
     * Sets pixel size parameter.
     * @param pixelSize 
     */
    public void setPixelSize(final double pixelSize)
    {
        m_PixelSize = pixelSize;
    }

    /**
     * If the phase image should be inverted.
     * @param isInvertPhase 
     */
    public void setInvertPhase(final boolean isInvertPhase)
    {
        m_IsInvertPhase = isInvertPhase;
    }

    /**
     * Sets the negative Z image to use during imaging. A temporary image will
     * be created in the working folder.
     * @param imgBytes 
     * @throws IatiaImagingException 
     */
    public void setNegativeZImage(final byte[] imgBytes)
            throws IatiaImagingException
    {
        // A fixed file name, so a second call overwrites the earlier image and all instances share
        // the file. The field is set only after write and close succeed, so on failure it keeps
        // its earlier value.
        File focusImgFile = new File(PreferenceConfigInfo.getSharedInstance()
                .getUserTempFolder(), "iatia_neg_focus.img");
        try
        {
            FileOutputStream fos = new FileOutputStream(focusImgFile);
            fos.write(imgBytes);
            fos.close();
            m_NegZImgFile = focusImgFile;
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught first because it is a subclass of IOException. Both
            // become IatiaImagingException carrying only the cause's message.
            Debug.warn(this, "File not found", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
        catch (IOException ex)
        {
            Debug.warn(this, "Error setting negative Z image", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
    }

    /**
     * Sets the in focus Z image to use during imaging. A temporary image will
     * be created in the working folder.
     * @param imgBytes 
     * @throws IatiaImagingException 
     */
    public void setInFocusImage(final byte[] imgBytes)
            throws IatiaImagingException
    {
        // Same pattern as the negative image, with its own fixed file name and field.
        File focusImgFile = new File(PreferenceConfigInfo.getSharedInstance()
                .getUserTempFolder(), "iatia_in_focus.img");
        try
        {
            FileOutputStream fos = new FileOutputStream(focusImgFile);
            fos.write(imgBytes);
            fos.close();
            m_InFocusImgFile = focusImgFile;
        }
        catch (FileNotFoundException ex)
        {
            Debug.warn(this, "File not found", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
        catch (IOException ex)
        {
            Debug.warn(this, "Error setting in focus Z image", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
    }

    /**
     * Sets the positive Z image to use during imaging. A temporary image will
     * be created in the working folder.
     * @param imgBytes 
     * @throws IatiaImagingException 
     */
    public void setPositiveZImage(final byte[] imgBytes)
            throws IatiaImagingException
    {
        // Same pattern again; all three files must be set before executePhaseDICCalculation.
        File focusImgFile = new File(PreferenceConfigInfo.getSharedInstance()
                .getUserTempFolder(), "iatia_pos_focus.img");
        try
        {
            FileOutputStream fos = new FileOutputStream(focusImgFile);
            fos.write(imgBytes);
            fos.close();
            m_PosZImgFile = focusImgFile;
        }
        catch (FileNotFoundException ex)
        {
            Debug.warn(this, "File not found", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
        catch (IOException ex)
        {
            Debug.warn(this, "Error setting positive Z image", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
    }

    /**
     * Distribute method for performing the actual execution of Phase or DIC
     * calculations.
     * @param isDIC 
     * @throws IatiaImagingException 
     */
    public void executePhaseDICCalculation(final boolean isDIC)
            throws IatiaImagingException
    {
        // Start time for the duration logged after a successful run.
        long start = System.currentTimeMillis();
        // Path to the executable under the application's bin folder, wrapped in double quotes.
        String qpiCommand = "\"" + Platform.getApplicationDir()
                + File.separator + "bin" + File.separator
                + "qpi_util.exe\"";
        String procTypeStr = isDIC ? "DIC" : "Phase";
        try
        {
            // The server is started only when none is running, so later calls reuse it. stderr is
            // merged into stdout, so its output reaches the reply loop below.
            if (s_QpiProc == null)
            {
                ProcessBuilder pb = new ProcessBuilder(qpiCommand, "server");
                pb.redirectErrorStream(true);
                s_QpiProc = pb.start();
                s_QpiInput = new BufferedWriter(new OutputStreamWriter(s_QpiProc
                        .getOutputStream()));
                s_QpiOutput = new BufferedReader(new InputStreamReader(s_QpiProc
                        .getInputStream()));
            }
            // Each flag is on its own line with its value on the next; -ip has no value, and the
            // block ends with END. For a 512 by 512, 16-bit image it starts
            // "-type\nPhase\n-width\n512\n-height\n512\n-bitdepth\n16\n".
            StringBuffer command = new StringBuffer();
            command.append("-type\n" + procTypeStr + "\n");
            command.append("-width\n" + Integer.toString(m_Nx) + "\n");
            command.append("-height\n" + Integer.toString(m_Ny) + "\n");
            command.append("-bitdepth\n" + Integer.toString(m_BitDepth) + "\n");
            // Z spacing is narrowed to float before printing, so only float precision is sent.
            command.append("-dd\n" + Float.toString((float) m_ZSpacing) + "\n");
            command.append("-ps\n" + Double.toString(m_PixelSize) + "\n");
            command.append("-tm\n" + Double.toString(m_Magnification) + "\n");
            // The float fields are widened to double for printing, so a value such as 0.1f goes
            // out as 0.10000000149011612.
            command.append("-wave\n" + Double.toString(m_Wavelength) + "\n");
            command.append("-hf\n" + Double.toString(m_HighPassFilter) + "\n");
            command.append("-mt\n" + Integer.toString(m_IlluminationType) + "\n");
            if (m_IsInvertPhase)
            {
                command.append("-ip\n");
            }
            if (isDIC)
            {
                command.append("-mm\n" + Integer.toString(m_DICModulationMode) + "\n");
                command.append("-ca\n" + Double.toString(m_DICContrastAngle) + "\n");
                command.append("-af\n" + Double.toString(m_DICAbsorptionRate) + "\n");
                command.append("-cp\n" + Double.toString(m_DICCombinerPrism) + "\n");
            }
            // The three image setters must have succeeded before this call; a file field that is
            // still null throws NullPointerException here.
            command.append("-neg\n" + m_NegZImgFile.getAbsolutePath() + "\n");
            command.append("-infoc\n" + m_InFocusImgFile.getAbsolutePath()
                    + "\n");
            command.append("-pos\n" + m_PosZImgFile.getAbsolutePath() + "\n");
            // Output goes to the same fixed result file that the result callbacks read.
            command.append("-output\n" + PreferenceConfigInfo.getSharedInstance()
                    .getUserTempFolder() + File.separator + m_ResultImgFileName
                    + "\n");
            command.append("END\n");
            // flush is needed because BufferedWriter would otherwise hold the block; the utility
            // would not see END, and the read loop below would wait.
            s_QpiInput.write(command.toString());
            s_QpiInput.flush();

            StringBuffer responseBuf = new StringBuffer();
            String reply = null;
            // Collects every reply line for the log and stops at the first line containing
            // "Return: ". readLine waits for the utility, and null means its output has ended.
            while ((reply = s_QpiOutput.readLine()) != null)
            {
                responseBuf.append(reply + "\n");
                if (reply.contains("Return: "))
                {
                    break;
                }
            }
            int returnValue = 0;
            // Output has ended, so the process and its streams are dropped; the next call starts a
            // new server.
            if (reply == null)
            {
                // something bad happened to the utility process
                returnValue = QPI_PROCESS_PROCESSING_FAILURE; // processing failure
                s_QpiProc.destroy();
                s_QpiProc = null;
                s_QpiInput = null;
                s_QpiOutput = null;
            }
            else
            {
                // Strips the prefix and parses the rest, so "Return: 60" gives 60. Any other text
                // on that line makes Integer.valueOf throw NumberFormatException, which this
                // method does not catch.
                returnValue = Integer.valueOf(reply.replace("Return: ", ""));
            }
            Debug.info(procTypeStr + " image processing reply: "
                    + responseBuf.toString().replace("\n", " "));
            Debug.info(procTypeStr + " image processing: exitValue = "
                    + returnValue);
            // A nonzero code becomes an exception. For example, 40 gives "Phase calculation
            // problem (a): license failure", and an unlisted code such as 99 ends in "failed".
            if (returnValue != 0)
            {
                String errMsg = null;
                String retMsg = qpiErrorCodes.get(returnValue);
                errMsg = qpiErrorCodes.containsKey(returnValue) ? retMsg : "failed";
                String msg = "QpiProcessor _executePhaseDICCalculation: "
                        + retMsg;
                Debug.warn(msg);
                throw new IatiaImagingException(procTypeStr
                        + " calculation problem (a): " + errMsg);
            }
            long end = System.currentTimeMillis();
            Debug
                    .info(procTypeStr + " image processing dt="
                            + (end - start) + " ms");
        }
        catch (FileNotFoundException ex)
        {
            // On this path the server is left running.
            String msg = "QpiProcessor executePhaseDICCalculation: " + ex
                    .getMessage();
            Debug.warn(msg);
            throw new IatiaImagingException(procTypeStr
                    + " calculation problem (b): " + ex.getMessage());
        }
        catch (IOException ex)
        {
            // Any other I/O error drops the server, so the next call starts a fresh one.
            if (s_QpiProc != null)
            {
                s_QpiProc.destroy();
                s_QpiProc = null;
                s_QpiInput = null;
                s_QpiOutput = null;
            }
            String msg = "QpiProcessor executePhaseDICCalculation: " + ex
                    .getMessage();
            Debug.warn(msg);
            throw new IatiaImagingException(procTypeStr
                    + " calculation problem (c): " + ex.getMessage());
        }
    }

    /**
     * This call back method for the result phase image allows for data
     * extraction from the result image buffer. Specific implementations control
     * what can be done with the result buffer and how it is faciliated.
     * @param resultBuffer 
     * @param bitDepth 
     * @throws IatiaImagingException 
     */
    public void getPhaseResultImage_cb(final byte[] resultBuffer,
            int bitDepth)
            throws IatiaImagingException
    {
        // min and max start at the float extremes, so the first pixel replaces both.
        double min = Float.MAX_VALUE;
        double max = -Float.MAX_VALUE;
        // 4 bytes per float pixel. A 100 by 100 image reads 40000 bytes and writes 20000 bytes of
        // 2-byte values.
        int imgLength = m_Nx * m_Ny * 4;

        // copy IATIA buffer
        byte[] imgBuf = new byte[imgLength];
        try
        {
            File resultImgFile = new File(PreferenceConfigInfo
                    .getSharedInstance().getUserTempFolder(),
                    m_ResultImgFileName);
            FileInputStream fis = new FileInputStream(resultImgFile);
            // A single read call fills imgBuf from the start of the file.
            fis.read(imgBuf);
            fis.close();

            // extract the min/max
            float val;
            // First pass finds the smallest and largest float values.
            for (int ii = 0; ii < imgLength; ii += 4)
            {
                val = m_ByteUtilBS.readFloat(ii, imgBuf);
                if (min > val)
                {
                    min = val;
                }
                if (max < val)
                {
                    max = val;
                }
            }

            // sanity check and useful feedback for a zero image
            // normalize the data into the available ushort range
            if (min < max)
            {
                // Maps min to 0 and max to 2^bitDepth - 1. With bitDepth 12, min -1 and max 3, the
                // factor is 4095 / 4 = 1023.75, and a pixel of 1 gives (1 + 1) * 1023.75 = 2047.5,
                // which the int cast truncates to 2047.
                float normalizationAdjustment = (float) ((Math.pow(2, bitDepth) - 1) / (max - min));
                // ii walks 4-byte floats in and cc walks 2-byte values out, so resultBuffer must
                // hold at least nx*ny*2 bytes.
                for (int ii = 0, cc = 0; ii < imgLength; ii += 4, cc += 2)
                {
                    val = m_ByteUtilBS.readFloat(ii, imgBuf);
                    m_ByteUtilBS.writeUShort((int) ((val - min) * normalizationAdjustment), cc, resultBuffer);
                }
            }
            else
            {
                // Reached when every pixel has the same value, including an all-zero image, or
                // when nx*ny is 0 and min and max keep their start values.
                Debug.info(this, "Min=" + min + " Max=" + max);
                throw new IatiaImagingException(
                        "Phase Imaging failed: Image Min <= Max... This could be due to total image saturation.");
            }
        }
        catch (FileNotFoundException ex)
        {
            Debug.warn(this, "File not found", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
        catch (IOException ex)
        {
            Debug.warn(this, "Unable to read phase image result", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
    }

    /**
     * Purges the temp Z images from the working folder.
     * @throws java.io.IOException 
     */
    public void cleanUpIatiaTempFiles()
            throws IOException
    {
        // Entries for images that were never set are null and are passed to deleteFiles as they
        // are.
        File[] files =
        {
            m_NegZImgFile, m_InFocusImgFile, m_PosZImgFile,
        new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(),
                m_ResultImgFileName)
        };

        BoxerUtil.getSharedInstance().deleteFiles(files);
    }

    public void setDICContrastAngle(final float contrastAngle)
    {
        m_DICContrastAngle = contrastAngle;
    }

    public void setDICCombinerPrism(final float dicCombinerPrism)
    {
        m_DICCombinerPrism = dicCombinerPrism;
    }

    public void setDICModulationMode(final int modulationMode)
    {
        // The DIC_MODULATION_* constants give 0 to 2; this setter does not check the range.
        m_DICModulationMode = modulationMode;
    }

    public void setDICAbsorptionRate(final float absorptionRate)
    {
        m_DICAbsorptionRate = absorptionRate;
    }

    /**
     * Same read-and-rescale steps as getPhaseResultImage_cb with DIC messages. It reads the same
     * shared result file, so it belongs after a DIC run.
     */
    public void getDICResultImage_cb(final byte[] resultBuffer, int bitDepth)
            throws IatiaImagingException
    {
        double min = Float.MAX_VALUE;
        double max = -Float.MAX_VALUE;
        int imgLength = m_Nx * m_Ny * 4;

        // copy IATIA buffer
        byte[] imgBuf = new byte[imgLength];
        try
        {
            File resultImgFile = new File(PreferenceConfigInfo
                    .getSharedInstance().getUserTempFolder(),
                    m_ResultImgFileName);
            FileInputStream fis = new FileInputStream(resultImgFile);
            fis.read(imgBuf);
            fis.close();

            // extract the min/max
            float val;
            for (int ii = 0; ii < imgLength; ii += 4)
            {
                val = m_ByteUtilBS.readFloat(ii, imgBuf);
                if (min > val)
                {
                    min = val;
                }
                if (max < val)
                {
                    max = val;
                }
            }

            // sanity check and useful feedback for a zero image
            // normalize the data into the available ushort range
            if (min < max)
            {
                // Same scaling as the phase case: min becomes 0 and max becomes 2^bitDepth - 1.
                float normalizationAdjustment = (float) ((Math.pow(2, bitDepth) - 1) / (max - min));
                for (int ii = 0, cc = 0; ii < imgLength; ii += 4, cc += 2)
                {
                    val = m_ByteUtilBS.readFloat(ii, imgBuf);
                    m_ByteUtilBS.writeUShort((int) ((val - min) * normalizationAdjustment), cc, resultBuffer);
                }
            }
            else
            {
                // Fails on a constant image or zero geometry, as in the phase case.
                Debug.info(this, "Min=" + min + " Max=" + max);
                throw new IatiaImagingException(
                        "DIC Imaging failed: Image Min <= Max... This could be due to total image saturation.");
            }
        }
        catch (FileNotFoundException ex)
        {
            Debug.warn(this, "File not found", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
        catch (IOException ex)
        {
            Debug.warn(this, "Unable to read DIC image result", ex);
            throw new IatiaImagingException(ex.getMessage());
        }
    }
}
