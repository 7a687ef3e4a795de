/*
 * Runs Jython analyses through JyAnalysisFactory, which loads the scripts in a folder and copies
 * the shipped ones into it. A small fixed image goes through the shipped thresholding analysis,
 * and the test checks the values and status the analysis reports. Three written scripts then show
 * how failures surface. A runtime Python error reaches the caller of processImage as a
 * PyException, while a script that does not parse, one without a class, and a name with no script
 * all give null from createAnalysis.
 */
package com.api.applications.boxer.data.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.scripting.IJyAnalysis;
import com.api.scripting.IJyImage;
import com.api.scripting.IJyResults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.PyException;

/**
 * Every test gets a new temporary folder, so the factory sees only the scripts that test writes
 * and the ones it copies itself.
 */
public class JyAnalysisFactoryTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/** A 4 x 5 image whose pixels are 0, 100, ..., 1900. */
	private static IJyImage _image()
	{
		// Pixels are indexed [column][row]; column 3, row 4 holds (3 * 5 + 4) * 100 = 1900.
		final int[][] pixels = new int[4][5];
		for (int column = 0; column < 4; column++)
			for (int row = 0; row < 5; row++)
				pixels[column][row] = (column * 5 + row) * 100;
		return new IJyImage()
		{
			public int getColumns() { return 4; }
			public int getRows() { return 5; }
			public int[][] getRawDataInt() { return pixels; }
			// Throws, so any analysis that asks for 16-bit data instead of int data fails the
			// test.
			public short[][] getRawDataShort() { throw new UnsupportedOperationException(); }
		};
	}

	private void _writeScript(String name, String text) throws Exception
	{
		Files.write(new File(m_Folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void shippedAnalysisComputesItsResultFromThePixels()
	{
		// The factory copies its shipped scripts into the folder it is given, which the next line
		// checks.
		JyAnalysisFactory factory = new JyAnalysisFactory(m_Folder.getRoot());
		assertTrue(new File(m_Folder.getRoot(), "Threshold.py").isFile());

		IJyAnalysis analysis = factory.createAnalysis("ImageThresholding");
		// Parameters are one string of semicolon-separated key=value pairs; InstanceName sets the
		// instance name checked below.
		analysis.setParams("ClassName=ImageThresholding;InstanceName=2;Threshold=1500;MinimumArea=25");
		// Only the image is passed; the other two arguments are null.
		IJyResults results = analysis.processImage(null, _image(), null);

		// 1600, 1700, 1800 and 1900 are above 1500: 4 of 20 pixels, 20 %, below the 25 % minimum.
		assertEquals(IJyResults.ResultsStatus.Complete, results.getStatus());
		assertEquals(4.0, results.getValue("", "Pixels Above Threshold"), 0.0);
		assertEquals(20.0, results.getValue("", "Area Above Threshold (%)"), 1e-9);
		// With 20 % below the 25 % minimum area, no row is selected.
		assertTrue(results.getSelectedRows().isEmpty());
		assertEquals("2", analysis.getInstanceName());
	}

	@Test
	public void scriptErrorsSurfaceAsTheirCallersExpect() throws Exception
	{
		// The script is valid Python and defines its class, so createAnalysis succeeds;
		// undefined_name fails only when analyzeImage runs.
		_writeScript("Broken.py", "from com.api.scripting.impl import DefaultJyAnalysis\n"
				+ "class Broken(DefaultJyAnalysis):\n"
				+ "    def __init__(self):\n"
				+ "        DefaultJyAnalysis.__init__(self, 'Broken', 'Broken')\n"
				+ "    def analyzeImage(self, image, results):\n"
				+ "        results.addValue('x', undefined_name)\n");
		// A syntax error, so the script cannot be loaded at all.
		_writeScript("Unparsable.py", "class Unparsable(:\n");
		// Runs, but defines no class to build an analysis from.
		_writeScript("NoClass.py", "x = 1\n");
		JyAnalysisFactory factory = new JyAnalysisFactory(m_Folder.getRoot());

		IJyAnalysis broken = factory.createAnalysis("Broken");
		try
		{
			broken.processImage(null, _image(), null);
			fail("a Python error must reach the caller");
		}
		catch (PyException e)
		{
			// The Python error's type is kept in the exception's text.
			assertTrue(e.toString().contains("NameError"));
		}
		// Scripts that cannot become an analysis are left out.
		assertNull(factory.createAnalysis("Unparsable"));
		assertNull(factory.createAnalysis("NoClass"));
		// No script of that name exists in the folder.
		assertNull(factory.createAnalysis("Missing"));
	}
}
