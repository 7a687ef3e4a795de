/*
 * Writes a text report for an image stack to the folder of its XDCE file. doWork lists the stack's
 * TIFF files in sorted order, one name per line, between a header that gives the XDCE path and a
 * footer that gives the count.
 */
package com.api.icsconnector.data;

import com.api.framework.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the report of an acquired image stack beside its XDCE file: the image files of the stack
 * folder, one a line, and their number.
 */
public class ReportGenerationJob
{
	private final File m_XdceFile;

	public ReportGenerationJob(File xdceFile)
	{
		m_XdceFile = xdceFile;
	}

	/**
	 * Failures are logged and not rethrown.
	 */
	public void doWork()
	{
		File folder = m_XdceFile.getAbsoluteFile().getParentFile();
		String name = m_XdceFile.getName();
		int dot = name.lastIndexOf('.');
		// "plate.xdce" gives "plate_report.txt"; a name whose only dot is its first character,
		// such as ".xdce", keeps its full name and gives ".xdce_report.txt".
		File report = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + "_report.txt");
		File[] images = folder.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String n)
			{
				// The match ignores case, so ".TIF" and ".Tiff" files are listed too.
				return n.toLowerCase().endsWith(".tif") || n.toLowerCase().endsWith(".tiff");
			}
		});
		// listFiles returns null when the folder cannot be read, and then no report is written.
		if (images == null)
		{
			Debug.warn(this, "Cannot list the image stack folder " + folder);
			return;
		}
		// Sorts by File's natural ordering, so the report lists the names in a stable order.
		Arrays.sort(images);
		// An existing report of the same name is overwritten, and the text is written as UTF-8.
		try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8.name()))
		{
			out.println("Image stack: " + m_XdceFile.getAbsolutePath());
			for (File image : images)
			{
				out.println(image.getName());
			}
			out.println("Images: " + images.length);
			Debug.info(this, "Wrote the report " + report);
		}
		catch (IOException e)
		{
			Debug.warn(this, "Failed to write the report " + report, e);
		}
	}
}
