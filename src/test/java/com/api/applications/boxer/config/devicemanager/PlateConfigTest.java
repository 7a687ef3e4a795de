/*
 * Loads the shipped plate and slide definitions, copied from the factory resources into a
 * temporary folder. It checks that PlateConfig.loadFile gives a Plate or a Slide with its
 * geometry, and registers that same object in the shared plate or slide table. A missing file and
 * a well-formed file without a definition must each fail with their own exception. The temporary
 * home is set once for the class, before any test runs.
 */
package com.api.applications.boxer.config.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.BoxerConfigEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped plate and slide definitions load in the format Device, Plate and Slide use. */
public class PlateConfigTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
	}

	/**
	 * Copies the named factory resource into this test's folder; the assertion fails the test if
	 * the resource could not be copied.
	 */
	private File _shipped(String name)
	{
		File file = new File(m_Folder.getRoot(), name);
		assertTrue(BoxerConfigEngine.copyResourceIfMissing(PlateConfig.FACTORY_RESOURCE_FOLDER + name, file));
		return file;
	}

	@Test
	public void shippedPlateLoadsWithItsWells() throws Exception
	{
		Device device = PlateConfig.loadFile(_shipped("96-Well Plate.xplt"));

		assertTrue(device instanceof Plate);
		assertEquals("96-Well Plate", device.getName());
		assertEquals(8, device.getRows());
		assertEquals(12, device.getColumns());
		assertEquals(96, device.getWellMap().size());
		// Either form of well label is accepted, with or without a leading zero.
		assertTrue(device.getWellMap().containsKey("A1") || device.getWellMap().containsKey("A01"));
		// loadFile registers the object it returns under the device's name, not a copy.
		assertSame(device, PlateConfig.getPlates().get("96-Well Plate"));
		// 96 is among the well counts known from the loaded plates.
		assertTrue(PlateConfig.getWellArrays().contains(96));
	}

	/**
	 * Opening a password-protected protocol keeps a copy of it, restored when the protocol is
	 * accessed; the plate list must take the copy's plate as its own, or the protocol counts as
	 * changed and may not be scanned.
	 */
	@Test
	public void plateEqualsItsCopyOnceItsWellsAreBuilt() throws Exception
	{
		Device device = PlateConfig.loadFile(_shipped("96-Well Plate.xplt"));
		// Called for its effect: the wells are built before the copy is made, as the method
		// comment requires.
		device.getWellMap();

		// The copy must compare equal to the original, which is what lets the plate list take the
		// copy's plate as its own.
		assertEquals(device, device.copyObject(null));
	}

	@Test
	public void shippedSlideLoadsAsSlide() throws Exception
	{
		Device device = PlateConfig.loadFile(_shipped("Standard Slide.xplt"));

		assertTrue(device instanceof Slide);
		assertSame(device, PlateConfig.getSlides().get(device.getName()));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsReported() throws Exception
	{
		// The file does not exist, so loadFile must throw FileNotFoundException rather than return
		// null.
		PlateConfig.loadFile(new File(m_Folder.getRoot(), "none.xplt"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fileWithoutDefinitionIsRefused() throws Exception
	{
		File file = m_Folder.newFile("empty.xplt");
		// The XML is well formed but holds no plate or slide, which loadFile refuses with
		// IllegalArgumentException.
		Files.write(file.toPath(), "<Nothing/>".getBytes(StandardCharsets.UTF_8));
		PlateConfig.loadFile(file);
	}
}
