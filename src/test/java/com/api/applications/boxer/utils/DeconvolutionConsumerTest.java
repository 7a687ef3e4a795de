package com.api.applications.boxer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.managers.DeconvolutionManager;
import com.api.iwl.util.IQueueConsumer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a deconvolution job of the running program ends when the deconvolution program does not
 * behave as the stand-in of stubs/bin does: here the program is a script of the test's own.
 */
public class DeconvolutionConsumerTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		RunningProgram.window();
	}

	/**
	 * Runs a 3D deconvolution job of one 64 x 64 image through the queue with, as deconvolution
	 * program, a shell script that runs commands with $src the source image and $out the output
	 * image the job reads back; returns the job once the queue is done with it.
	 */
	private static DeconvolutionJob _run(String commands, SavingToNetworkDriveTask task) throws Exception
	{
		File work = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "decon").toFile();
		File temp = new File(work, "temp");
		File stack = new File(work, "stack");
		assertTrue(temp.mkdirs() && stack.mkdirs());
		TestImageStacks.write(work, "source", 1, "B - 3");
		File program = new File(work, "decon.sh");
		// the paths arrive with their quotes, and the program gets no PATH
		Files.write(program.toPath(), ("#!/bin/sh\nPATH=/usr/bin:/bin\nsrc=$(echo $1 | tr -d '\"')\nout=$(echo $2 | tr -d '\"')\n"
				+ commands + "\n").getBytes(StandardCharsets.US_ASCII));
		assertTrue(program.setExecutable(true));

		ImageStack imageStack = new ImageStack();
		imageStack.setProtocol(ProtocolConfig.getCurrentProtocol());
		imageStack.setImageStackDestinationFolder(stack.getPath());
		imageStack.setImagesElement(new Images());
		Experiment experiment = new Experiment();
		experiment.setImageStack(imageStack);
		experiment.setImageStackDestinationFolder(stack.getPath());
		experiment.setWavelengths(imageStack.getProtocol().getWavelengths());
		experiment.setXdceUUID(UUID.randomUUID());
		experiment.setPossibleSavingToNetworkDriveTask(task);

		DeconvolutionJob job = new DeconvolutionJob();
		job.setJobType(DeconvolutionJob.JOB_TYPE_PROCESSING);
		job.setImageType(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
		job.setFilenames(new String[][][] {{{new File(work, "B - 3(z 1).tif").getPath()}}});
		job.setSourceDataTempFolder(temp.getPath());
		job.setTempName("f1");
		job.setSourceDVImageFilePath(new File(temp, "f1.dv").getPath());
		job.setOtfFileName("DAPI.otf");
		job.setImageWidth(64);
		job.setImageHeight(64);
		job.setNumZSteps(1);
		job.setCurrentWavelength_nm(455);
		job.setObjectiveMagnification(20);
		job.setWellId("B03");
		job.setWellRowLabel("B");
		job.setWellCol(3);
		job.setNumberOfFieldsInWell(1);
		job.setExFilterName("DAPI");
		job.setEmFilterName("DAPI");
		DeconvolutionManager manager = DeconvolutionManager.getSharedInstance();
		manager.setCurrentExperiment(experiment);
		String executable = DeconvolutionJob.DECON_3D_EXECUTABLE_PATH;
		DeconvolutionJob.DECON_3D_EXECUTABLE_PATH = program.getPath();
		try
		{
			manager.startDeconvolutionInQueue(job);
		}
		finally
		{
			DeconvolutionJob.DECON_3D_EXECUTABLE_PATH = executable;
		}
		manager.waitForExperiment(experiment.getXdceUUID());
		// a job failing on an I/O error flushes the queue, which lets the wait above end before
		// the job does
		for (IQueueConsumer consumer : manager.getDeconvolutionQueueConsumers())
		{
			while (((DeconvolutionConsumer) consumer).getJob() != null)
				Thread.sleep(20);
		}
		return job;
	}

	@Test
	public void outputThatCannotBeReadFailsTheJobAndItsNetworkCopy() throws Exception
	{
		SavingToNetworkDriveTask task = new SavingToNetworkDriveTask();
		// an output image cut short: reading its header meets the end of the file
		DeconvolutionJob job = _run("printf x > \"$out\"", task);
		assertEquals(2, job.getDeconvolutionJobStatus().getStatus());
		assertFalse(task.isParentTaskFinishedSuccessfully());
	}

	@Test
	public void outputThatIsNoImageFailsTheJobAndItsNetworkCopy() throws Exception
	{
		SavingToNetworkDriveTask task = new SavingToNetworkDriveTask();
		// a whole header's worth of bytes, but not of a DV image
		DeconvolutionJob job = _run("head -c 2048 /dev/zero > \"$out\"", task);
		assertEquals(2, job.getDeconvolutionJobStatus().getStatus());
		assertFalse(task.isParentTaskFinishedSuccessfully());
	}

	@Test(timeout = 60000)
	public void programWritingMuchToStandardErrorFinishes() throws Exception
	{
		SavingToNetworkDriveTask task = new SavingToNetworkDriveTask();
		// far more than a pipe holds, before the output is written
		DeconvolutionJob job = _run("head -c 300000 /dev/zero | tr '\\000' w >&2\ncp \"$src\" \"$out\"", task);
		assertEquals(1, job.getDeconvolutionJobStatus().getStatus());
		assertTrue(task.isParentTaskFinishedSuccessfully());
	}
}
