package com.api.applications.boxer.data.xml;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What XmlWriter writes into an image stack description reads back through ImageStackConfig. */
public class XmlWriterTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		PlateConfig.loadConfig();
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
		assertEquals(data, read.m_Data);
	}
}
