/*
 * Builds protocols, writes them with ProtocolConfig.writeFile and loads them back with
 * ProtocolConfig.loadFile, then compares the values read with those set. Three tests instead start
 * from the bundled Default.xaqp resource copied into the test's folder: one loads it as it is, one
 * first splices an AcquisitionMap element in at the end of its PlateMap, and one passes it through
 * the liquid handling and Z-stack editor cards and back. The class setup prepares a temporary home
 * and loads the plate configuration once, before any test builds or loads a protocol.
 */
package com.api.applications.boxer.data.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.Device;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ZStackSetupCardPanel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A protocol written by XmlWriter and read back by AcquisitionProtocolSAXContentHandler keeps its values. */
public class ProtocolRoundTripTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it after the test, so every copy of
	 * Default.xaqp starts from the bundled resource.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Runs once for the whole class, before the first test.
	 */
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		PlateConfig.loadConfig();
	}

	@Test
	public void writtenProtocolReadsBackTheSame() throws Exception
	{
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setNameP("RoundTrip");
		protocol.setUserComment("two channels");
		protocol.getCamera().setBias(110.0);

		// Two channels, the second in 3D mode with 5 Z steps, so the read-back covers settings
		// that differ per channel.
		ArrayList<Wavelength> wavelengths = new ArrayList<Wavelength>();
		Wavelength first = Wavelength.getDefaultWavelength(0, "DAPI", "DAPI");
		first.setExposure_sec(0.25);
		Wavelength second = Wavelength.getDefaultWavelength(1, "FITC", "FITC");
		second.setIndex(1);
		second.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_3D));
		second.setNumZ_steps(5);
		wavelengths.add(first);
		wavelengths.add(second);
		protocol.setWavelengths(wavelengths);
		((Device) protocol.getDevice()).setBottomHeightVariability_um(12.5);
		// An analysis name with a comma and a space checks that such names survive the file, since
		// the whole vector is compared after reading.
		Vector<String> activeAnalyses = new Vector<String>(List.of("CellCount.Nuclei, large", "Mito.1"));
		protocol.getReviewScanProtocol().setActiveAnalyses(activeAnalyses);

		File file = m_Folder.newFile("RoundTrip.xaqp");
		ProtocolConfig.writeFile(protocol, file, null, null);
		AcquisitionProtocol read = ProtocolConfig.loadFile(file, false);

		assertEquals("two channels", read.getUserComment());
		assertEquals(110.0, read.getCamera().getBias(), 1e-9);
		assertEquals(2, read.getWavelengths().size());
		Wavelength r0 = read.getWavelengths().get(0);
		Wavelength r1 = read.getWavelengths().get(1);
		assertEquals("DAPI", r0.getExFilterName());
		assertEquals("DAPI", r0.getEmFilterName());
		assertEquals(0.25, r0.getExposure_sec(), 1e-6);
		assertEquals("FITC", r1.getEmFilterName());
		// The image mode name is checked with isMatchingAndValid against the 3D type rather than
		// by string equality.
		assertTrue(ImageModeConfig.isMatchingAndValid(r1.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D));
		assertEquals(5, r1.getNumZ_steps());
		assertEquals(activeAnalyses, read.getReviewScanProtocol().getActiveAnalyses());

		// The device read back must keep the original's name, an 8 by 12 layout and the bottom
		// height variability of 12.5 set before writing.
		Device device = (Device) read.getDevice();
		assertEquals(((Device) protocol.getDevice()).getName(), device.getName());
		assertEquals(8, device.getRows());
		assertEquals(12, device.getColumns());
		assertEquals(12.5, device.getBottomHeightVariability_um(), 1e-9);
	}

	@Test
	public void shippedProtocolLoads() throws Exception
	{
		File file = new File(m_Folder.getRoot(), "Default.xaqp");
		// The folder is new, so the copy must take place and report true.
		assertTrue(com.api.applications.boxer.config.BoxerConfigEngine.copyResourceIfMissing("/protocols/Default.xaqp", file));
		AcquisitionProtocol read = ProtocolConfig.loadFile(file, false);
		assertEquals(1, read.getWavelengths().size());
		assertEquals("96-Well Plate", ((Device) read.getDevice()).getName());
	}

	@Test
	public void acquisitionMapAfterTheFieldLayoutStillExcludesItsWells() throws Exception
	{
		File file = new File(m_Folder.getRoot(), "Default.xaqp");
		assertTrue(com.api.applications.boxer.config.BoxerConfigEngine.copyResourceIfMissing("/protocols/Default.xaqp", file));
		// ISO-8859-1 maps each byte to one char and back, so writing with the same charset keeps
		// every other byte of the file unchanged.
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// String.replace acts on every closing PlateMap tag, putting the AcquisitionMap after the
		// field layout as the last child of each one.
		Files.write(file.toPath(), xml.replace("</PlateMap>", "<AcquisitionMap><Exclude row=\"1\" col=\"2\"/></AcquisitionMap></PlateMap>")
				.getBytes(StandardCharsets.ISO_8859_1));
		AcquisitionProtocol read = ProtocolConfig.loadFile(file, false);

		Set<Exclude> excludes = read.getPlateMap().getAcquisitionMap().getExcludes();
		// A null set counts as 0, so a missing set fails on the count rather than with a
		// NullPointerException on the next line.
		assertEquals(1, excludes == null ? 0 : excludes.size());
		Exclude exclude = excludes.iterator().next();
		assertEquals(1, exclude.getRow());
		assertEquals(2, exclude.getCol());
		assertEquals(List.of(0), exclude.getImmutableFields());
	}

	@Test
	public void readProtocolMappedToTheLiquidHandlingCardAndBackHasNoChange() throws Exception
	{
		File file = new File(m_Folder.getRoot(), "Default.xaqp");
		assertTrue(com.api.applications.boxer.config.BoxerConfigEngine.copyResourceIfMissing("/protocols/Default.xaqp", file));
		AcquisitionProtocol read = ProtocolConfig.loadFile(file, false);
		// Clearing the codes set while loading means any change code seen later comes only from
		// the card round trip.
		read.clearChangeCodes();
		// The cards get no protocol argument, so the protocol under test is made current first.
		ProtocolConfig.setCurrentProtocol(read);
		LiquidHandingCardPanel card = new LiquidHandingCardPanel(null, null, "Liquid Handling");
		card.updateGuiInfoFromProtocol();
		// Filling the GUI from the protocol and reading it straight back must leave no change
		// code.
		card.retrieveProtocolInfoFromGui();
		assertFalse(read.hasChangeCode());

		ZDimensionParameters zStack = read.getPlateMap().getZdimensionsParameters();
		// Unlinked before the card reads it, so the card's GUI holds the unlinked state.
		zStack.setLinked(false);
		ZStackSetupCardPanel zStackCard = new ZStackSetupCardPanel(null, null, "Z-Stack Setup");
		zStackCard.updateGuiInfoFromProtocol();
		// the channel settings link the Z stack again while the Z-Stack Setup card is hidden
		zStack.setLinked(true);
		// Cleared after relinking, so only the retrieve below can set a change code.
		read.clearChangeCodes();
		zStackCard.retrieveProtocolInfoFromGui();
		// Passes only if retrieving from the card leaves no change code, so the card's stale
		// unlinked state is not recorded as a change.
		assertFalse(read.hasChangeCode());
	}
}
