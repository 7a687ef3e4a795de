/*
 * Checks that ImageStackConfig.writeFile and ImageStackConfig.loadFile round-trip an image stack,
 * the read stack being taken from ImageStackConfig.getOpenedImageStack() after each load. Each
 * test writes into its own temporary folder, loads the file, and checks the protocol wavelengths,
 * the images and their folder, the first well shown, the performance event data, or that a
 * truncated file raises SAXParseException. TemporaryHome.use() and PlateConfig.loadConfig() run
 * once before any test.
 */
package com.api.applications.boxer.data.imagestack;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image stack description (.xdce) written by ImageStackConfig reads back with its protocol and
 * images, in plate order, and its performance events.
 */
public class XdceRoundTripTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so two tests can both write
	 * stack.xdce without meeting.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		PlateConfig.loadConfig();
	}

	/**
	 * Builds one DAPI image of well B - 3 (row 2, column 3); indexes count from 0 but the file
	 * name counts from 1, so field 1, z 0 gives "fld 2 ... z 1".
	 */
	private static Image _image(int field, int z)
	{
		Image image = new Image();
		image.setFilename("B - 3(fld " + (field + 1) + " wv DAPI - DAPI z " + (z + 1) + ").tif");
		image.setGUID(UUID.randomUUID());
		image.setWellLabel("B - 3");
		image.setWellRowNum(2);
		image.setWellColNum(3);
		image.setFieldIndex(field);
		image.setWaveIndex(0);
		image.setTimeIndex(0);
		image.setZIndex(z);
		image.setExposure_sec(0.2);
		image.setExFilterName("DAPI");
		image.setEmFilterName("DAPI");
		return image;
	}

	@Test
	public void writtenStackReadsBack() throws Exception
	{
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		ArrayList<Wavelength> wavelengths = new ArrayList<Wavelength>();
		wavelengths.add(Wavelength.getDefaultWavelength(0, "DAPI", "DAPI"));
		protocol.setWavelengths(wavelengths);

		ImageStack stack = new ImageStack();
		stack.setProtocol(protocol);
		Images images = new Images();
		LinkedHashSet<Image> set = new LinkedHashSet<Image>();
		set.add(_image(0, 0));
		set.add(_image(0, 1));
		set.add(_image(1, 0));
		images.setImageSet(set);
		stack.setImagesElement(images);

		File file = new File(m_Folder.getRoot(), "stack.xdce");
		stack.setFile(file);
		ImageStackConfig.writeFile(stack, "tester");

		ImageStackConfig.loadFile(file, true);
		ImageStack read = ImageStackConfig.getOpenedImageStack();
		assertEquals(1, read.getProtocol().getWavelengths().size());
		assertEquals("DAPI", read.getProtocol().getWavelengths().get(0).getEmFilterName());
		// Three images went in: field 0 at z 0 and z 1, and field 1 at z 0.
		assertEquals(3, read.getImagesElement().getImageSet().size());
		// The images element is read back with the folder holding the .xdce file as its path.
		assertEquals(file.getAbsoluteFile().getParent(), read.getImagesElement().getPath());
		int secondField = 0;
		for (Image image : read.getImagesElement().getImageSet())
		{
			// Each label "B - 3" becomes the id "B03", its column written with two digits.
			assertEquals("B03", ImageStack.makeIdFromLabel(image.getWellLabel()));
			assertEquals(0.2, image.getExposure_sec(), 1e-6);
			if (image.getFieldIndex() == 1)
				secondField++;
		}
		// Only one of the three written images has field index 1, so exactly one must come back
		// with it.
		assertEquals(1, secondField);
	}

	/** A stack opened shows first its first well in plate order (A07 of A07 and A11, as a second pass scans them). */
	@Test
	public void theFirstImageOfAStackIsOfItsFirstWell() throws Exception
	{
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "secondPass", 1, "A - 7", "A - 11"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		// as Review does when it shows the stack
		stack.refreshMap();

		// A07 comes before A11 because column 7 precedes column 11 on row A.
		assertEquals("A07", stack.findFirstImage().wellId);
	}

	@Test
	public void everyDataEntryOfAPerformanceEventReadsBack() throws Exception
	{
		ImageStack stack = new ImageStack();
		stack.setProtocol(new AcquisitionProtocol(false));
		stack.setImagesElement(new Images());
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("well", "B - 3");
		data.put("field", "2");
		Map<String, PerformanceEvent> events = new LinkedHashMap<String, PerformanceEvent>();
		events.put("PLATE_SCAN_STARTED", new PerformanceEvent("PLATE_SCAN_STARTED", 1000L, data));
		stack.setPerformanceEvents(events);

		File file = new File(m_Folder.getRoot(), "stack.xdce");
		stack.setFile(file);
		ImageStackConfig.writeFile(stack, "tester");

		ImageStackConfig.loadFile(file, true);
		PerformanceEvent read = ImageStackConfig.getOpenedImageStack().getPerformanceEvents().get("PLATE_SCAN_STARTED");
		// The whole map is compared, so a dropped or changed entry fails the test.
		assertEquals(data, read.m_Data);
	}

	@Test(expected = org.xml.sax.SAXParseException.class)
	public void brokenFileIsReported() throws Exception
	{
		File file = m_Folder.newFile("broken.xdce");
		// The elements are never closed, so parsing fails; the test passes only if loadFile throws
		// SAXParseException.
		java.nio.file.Files.write(file.toPath(), "<ImageStack><Images>".getBytes("UTF-8"));
		ImageStackConfig.loadFile(file, true);
	}
}
