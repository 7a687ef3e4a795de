/*
 * Checks how BoxerConfigEngine builds the application settings from a folder. On first use it
 * copies the shipped default file into the folder, unless that file is already there, and reads
 * it. A site file in the same folder then overrides only the elements it contains. A site file
 * that cannot be parsed is ignored, so the default values stay. Each test starts from its own
 * empty temporary folder, so no file is left from another test.
 */
package com.api.applications.boxer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped configuration file and a site file reach BoxerApplicationConfigInfo. */
public class BoxerConfigEngineTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private static void _write(File file, String text) throws Exception
	{
		// Files.write creates the file or truncates an existing one, so the text given is the
		// whole content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void shippedConfigurationIsCopiedAndRead() throws Exception
	{
		File folder = m_Folder.getRoot();
		// The engine reads the folder when it is constructed; getAppConfig returns the settings
		// that result.
		BoxerApplicationConfigInfo config = new BoxerConfigEngine(folder).getAppConfig();

		// The default file did not exist before, so it must have been copied in by the
		// constructor.
		assertTrue(new File(folder, BoxerConfigEngine.DEFAULT_CONFIG_FILE_NAME).isFile());
		assertEquals("localhost", config.getScannerHostName());
		assertEquals(50100, config.getScannerPort());
		assertEquals(50101, config.getAutomationServerSocketPort());
		assertEquals(500.0f, config.getWashBottleVol_ml(), 0.0f);
		assertEquals(20.0f, config.getAdaptiveSmallFirstChannelRange(), 0.0f);
		// With no path configured, the path is empty and the program counts as not installed.
		assertEquals("", config.getIncellECPath());
		assertFalse(config.isIncellECInstalled());
	}

	@Test
	public void siteFileOverridesOnlyWhatItNames() throws Exception
	{
		File folder = m_Folder.getRoot();
		// The site file names only the scanner port.
		_write(new File(folder, BoxerConfigEngine.CONFIG_FILE_NAME),
				"<BoxerConfiguration><scanner_port>50190</scanner_port></BoxerConfiguration>");
		BoxerApplicationConfigInfo config = new BoxerConfigEngine(folder).getAppConfig();

		assertEquals(50190, config.getScannerPort());
		assertEquals("localhost", config.getScannerHostName());
		// Settings that the site file leaves out come from the default file.
		assertEquals(50101, config.getAutomationServerSocketPort());
	}

	@Test
	public void unreadableSiteFileLeavesShippedValues() throws Exception
	{
		File folder = m_Folder.getRoot();
		// The element is never closed, so the XML cannot be parsed.
		_write(new File(folder, BoxerConfigEngine.CONFIG_FILE_NAME), "<BoxerConfiguration><scanner_port>");
		BoxerApplicationConfigInfo config = new BoxerConfigEngine(folder).getAppConfig();

		// The parse failure does not stop the engine; the shipped port 50100 stays.
		assertEquals(50100, config.getScannerPort());
	}

	@Test
	public void editedDefaultFileIsKept() throws Exception
	{
		File folder = m_Folder.getRoot();
		File defaultFile = new File(folder, BoxerConfigEngine.DEFAULT_CONFIG_FILE_NAME);
		// A default file that is already present is read as it is, and the shipped copy does not
		// replace it.
		_write(defaultFile, "<BoxerConfiguration><scanner_host_name>instrument-pc</scanner_host_name></BoxerConfiguration>");
		BoxerApplicationConfigInfo config = new BoxerConfigEngine(folder).getAppConfig();

		assertEquals("instrument-pc", config.getScannerHostName());
		// a setting the file leaves out keeps its built-in default
		assertEquals(50100, config.getScannerPort());
		// the dispense card's flow rate spinner starts at 130 inside these limits
		assertTrue(config.getLiquidHandlingMaxFlowRate() >= 130);
	}
}
