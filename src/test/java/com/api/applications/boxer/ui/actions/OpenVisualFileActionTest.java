/*
 * Writes small colormap XML files to temporary files and reads them back through
 * OpenVisualFileAction.readColorMap. One test checks that inflection points become packed RGB
 * integers at their point index. The other checks that a colormap without points and a file with
 * another root element are both refused with IllegalArgumentException.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A visual file as SaveVisualFileAction writes it reads back as the colormap it holds. */
public class OpenVisualFileActionTest
{
	@Test
	public void colormapPointsArePackedAsRgbAndSkippedPointsStayBlack() throws Exception
	{
		File vis = _write("<colormap name=\"scan\">"
				+ "<inflection_point point=\"0\" red=\"1\" green=\"2\" blue=\"3\"/>"
				+ "<inflection_point point=\"2\" red=\"255\" green=\"128\" blue=\"0\"/></colormap>");
		// Point 0 with red 1, green 2, blue 3 packs to 0x010203, and point 2 with 255, 128, 0
		// packs to 0xFF8000; index 1 has no point and stays 0, giving three entries.
		assertArrayEquals(new int[] { 0x010203, 0, 0xFF8000 }, OpenVisualFileAction.readColorMap(vis));
	}

	@Test
	public void fileWithoutColormapIsRefused() throws Exception
	{
		try
		{
			OpenVisualFileAction.readColorMap(_write("<colormap name=\"empty\"/>"));
			fail("a colormap without points was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			OpenVisualFileAction.readColorMap(_write("<visual_settings/>"));
			fail("a file of another kind was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	private static File _write(String xml) throws Exception
	{
		File file = File.createTempFile("colormap", ".vis");
		// Each call writes a new temporary file, which is removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		return file;
	}
}
