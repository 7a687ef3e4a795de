/*
 * Runs chromatic registration and a deconvolution job through the running program's shared
 * managers on synthetic images. _image builds a one-channel 16-bit ScannerImage holding a bright
 * spot, and _pixel reads one sample back. The first test writes a registration file from a
 * reference and a shifted copy, reloads it, checks the shift terms and realigns the copy. The
 * second saves a TIFF, wraps it in an ImageStack and Experiment, queues a DeconvolutionJob and
 * waits for it, then checks the job status, the output size and the intensities recorded in the
 * stack.
 */
package com.api.applications.boxer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.managers.DeconvolutionManager;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chromatic registration and the deconvolution of the running program (started as its main
 * does, on a fresh home, see RunningProgram) through their stand-ins: the native libraries built
 * from stubs/native, and the deconvolution program of stubs/bin, found on the PATH (the build and
 * /work/tools/runtests put stubs/bin first on it).
 */
public class ChromaticAndDeconvolutionJobsTest
{
	/**
	 * Used both when computing the registration file and when building the key, so the file
	 * written is the one looked up.
	 */
	private static final int LENS_ID = 7;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		RunningProgram.window();
	}

	// a spot of light at (cx, cy) on a dark background, rows stored top first
	private static ScannerImage _image(int cols, int rows, double cx, double cy, String filter) throws Exception
	{
		ScannerImage image = new ScannerImage(cols, rows, 1, 1, 1, 4);
		image.setImageInvertedAlongY(false);
		image.setImageWidth(cols);
		image.setImageHeight(rows);
		image.setExFilterName(filter);
		image.setEmFilterName(filter);
		byte[] buffer = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < cols; x++)
			{
				// A background of 100 plus a Gaussian peak of 3000. The divisor 32 equals 2σ² with
				// σ = 4 px. At the centre v = 3100, and 4 px away v ≈ 100 + 3000·e^-0.5 ≈ 1919.
				int v = 100 + (int) (3000 * Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / 32.0));
				// Two bytes per pixel at index 2·(y·cols + x), low byte first.
				buffer[2 * (y * cols + x)] = (byte) v;
				buffer[2 * (y * cols + x) + 1] = (byte) (v >> 8);
			}
		}
		return image;
	}

	private static int _pixel(ScannerImage image, int i) throws Exception
	{
		byte[] buffer = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		// Masking with 0xff undoes Java's signed bytes. For example, 3100 is stored as 0x1C and
		// 0x0C, and 28 | (12 << 8) gives 3100.
		return (buffer[2 * i] & 0xff) | ((buffer[2 * i + 1] & 0xff) << 8);
	}

	@Test
	public void registrationFileCarriesTheShiftAndApplyingItMovesTheImageBack() throws Exception
	{
		ScannerImage reference = _image(128, 96, 40, 30, "DAPI");
		ScannerImage shifted = _image(128, 96, 45, 33, "FITC");
		ChromaticRegistrationManager manager = ChromaticRegistrationManager.getSharedInstance();
		manager.ComputeChromaticRegistrationFile(reference, LENS_ID, null, shifted, false, true);
		ChromaticRegistrationManagerKey key = new ChromaticRegistrationManagerKey(LENS_ID, null);
		// The file name comes from the key, inside the application's chromatic registration
		// repository folder.
		assertTrue(new File(PreferenceConfigInfo.getSharedInstance().getApplicationChromaticRegistrationRepositoryDir(), key.XccFileName()).isFile());

		// Rereads the files from disk, so the matrix checked below is the one the file holds.
		manager.ReadAllChromaticRegistrationFiles();
		double[] m = manager.getFilter(key, "", "FITC");
		// the copy lies 5 pixels right and 3 rows down; the registration works on the rows of
		// JySnapshotImage, which counts them upwards
		assertEquals(5, m[2], 0.05);
		assertEquals(-3, m[5], 0.05);

		// The registration is applied in place: the same object comes back, now with moved pixels.
		assertSame(shifted, ChromaticRegistrationManager.ApplyChromaticRegistrationFile(shifted, 128, 96, m));
		// away from the borders that the shift leaves empty, the copy is the reference again
		for (int y = 8; y < 96 - 8; y++)
		{
			for (int x = 8; x < 128 - 8; x++)
			{
				assertEquals(_pixel(reference, y * 128 + x), _pixel(shifted, y * 128 + x), 30);
			}
		}
	}

	@Test
	public void deconvolutionJobCompletesWithItsOutputImage() throws Exception
	{
		// A new work folder under the home directory with temp and stack subfolders. Both mkdirs
		// calls must succeed.
		File work = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "decon").toFile();
		File temp = new File(work, "temp");
		File stack = new File(work, "stack");
		assertTrue(temp.mkdirs() && stack.mkdirs());
		String tiff = new File(work, "B - 3(fld 1 wv FITC - FITC).tif").getPath();
		// A 64 x 64 spot image saved with 0.325 passed for both axes.
		ImageProcessingUtil.saveTiffImage(tiff, _image(64, 64, 30, 30, "FITC"), 0.325, 0.325);

		ImageStack imageStack = new ImageStack();
		imageStack.setProtocol(ProtocolConfig.getCurrentProtocol());
		imageStack.setImageStackDestinationFolder(stack.getPath());
		imageStack.setImagesElement(new Images());
		Experiment experiment = new Experiment();
		experiment.setImageStack(imageStack);
		experiment.setImageStackDestinationFolder(stack.getPath());
		experiment.setWavelengths(imageStack.getProtocol().getWavelengths());
		// A random UUID identifies this experiment to waitForExperiment below.
		experiment.setXdceUUID(UUID.randomUUID());

		DeconvolutionJob job = new DeconvolutionJob();
		job.setJobType(DeconvolutionJob.JOB_TYPE_PROCESSING);
		job.setImageType(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
		job.setFilenames(new String[][][] {{{tiff}}});
		job.setSourceDataTempFolder(temp.getPath());
		job.setTempName("f1");
		job.setSourceDVImageFilePath(new File(temp, "f1.dv").getPath());
		job.setOtfFileName("FITC.otf");
		job.setImageWidth(64);
		job.setImageHeight(64);
		job.setNumZSteps(1);
		job.setCurrentWavelength_nm(523);
		job.setObjectiveMagnification(20);
		job.setWellId("B03");
		job.setWellRowLabel("B");
		job.setWellCol(3);
		job.setNumberOfFieldsInWell(1);
		job.setExFilterName("FITC");
		job.setEmFilterName("FITC");
		DeconvolutionManager manager = DeconvolutionManager.getSharedInstance();
		// Made current before queueing. The test later reads the job's results from this
		// experiment's stack.
		manager.setCurrentExperiment(experiment);
		manager.startDeconvolutionInQueue(job);
		// returns once the queue's worker is done with the job
		manager.waitForExperiment(experiment.getXdceUUID());

		// The test expects status 1 once the worker is done.
		assertEquals(1, job.getDeconvolutionJobStatus().getStatus());
		BufferedImage out = ImageIO.read(new File(job.getTiffImageFilePathList()[0]));
		// the border roll-off is cut away
		assertTrue(out.getWidth() > 32 && out.getWidth() <= 64 && out.getHeight() == out.getWidth());
		// the stack's entry carries the deconvolved image's intensities (a background of 100)
		Image image = imageStack.getImagesElement().getImageSet().iterator().next();
		// The minimum is at least the 100 background, and the maximum is above 3000, near the
		// spot's 3100 peak.
		assertTrue(image.getMinInten() >= 100 && image.getMeanInten() > image.getMinInten() && image.getMaxInten() > 3000);
	}
}
