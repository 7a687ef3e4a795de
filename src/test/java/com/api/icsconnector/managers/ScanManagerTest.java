/*
 * Drives the shared scan manager end to end against an instrument control server that runs in a
 * daemon thread on a free loopback port. The class setup writes that port into the site settings
 * of a temporary home directory before the manager is first obtained, so the manager connects to
 * that server. Every test then shares one manager, one connection and the scanner's singleton
 * state, such as the plate position, the door, the lens and the laser autofocus setup. Most tests
 * reload the plate at a known X, Y and Z first and restore anything else they change in a finally
 * block. Plate scans go through _plateScan, which registers a listener, starts the scan in its
 * thread, waits for it, and always cancels and drains it so that no scan outlives its test.
 */
package com.api.icsconnector.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingDispenseEvent;
import com.api.applications.boxer.data.LiquidHandlingOperation;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.FlatFieldCalibrationManager;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.TimeSeriesPoint;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.data.result.ActionResult;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.formats.ScannerImage;
import com.api.scripting.impl_p.JySnapshotImage;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.tools.displayscaling.DisplayScalingModel;

import instrumentserver.InstrumentControlServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan manager's jobs against the instrument control server stand-in on a free local port,
 * named by the site settings of a fresh home.
 */
public class ScanManagerTest
{
	/**
	 * Class rule, so one temporary folder serves as the user home for the whole class and is
	 * removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder s_Home = new TemporaryFolder();

	/**
	 * Bound in connect and closed in disconnect; its local port is written into the site settings
	 * and reused by the second client in the first test.
	 */
	private static ServerSocket s_ServerSocket;
	/**
	 * The one manager every test drives; obtained only after user.home points at the temporary
	 * home, so its settings come from there.
	 */
	private static ScanManager s_Manager;
	/**
	 * Synchronized because status events are added by the scanner's polling thread while the test
	 * thread reads the list.
	 */
	private static final List<Integer> s_StatusEvents = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Registered for the whole class, so it records every scanner status event ID; a test clears
	 * the list just before the action it wants to observe.
	 */
	private static final IcsScannerStatusListener s_StatusListener = new IcsScannerStatusListener()
	{
		public void evtIcsScannerStatus(IcsScannerStatusEvent e)
		{
			// Only the ID is kept, which is all the first test checks for.
			s_StatusEvents.add(e.getEventID());
		}
	};

	/**
	 * Order matters here: the server must be listening and the settings file written, and
	 * user.home redirected, before getSharedInstance connects.
	 */
	@BeforeClass
	public static void connect() throws Exception
	{
		// Port 0 lets the system choose a free port; the backlog of 10 leaves room for the manager
		// and the extra client of the first test.
		s_ServerSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> new InstrumentControlServer().serve(s_ServerSocket));
		// Daemon, so the serving thread never keeps the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// a fresh home whose site settings name the port
		File site = new File(s_Home.getRoot(), ".boxer/shared/" + BoxerConfigEngine.CONFIG_FILE_NAME);
		// mkdirs creates the nested settings directory inside the fresh temporary root.
		site.getParentFile().mkdirs();
		Files.write(site.toPath(), ("<BoxerConfiguration><scanner_host_name>localhost</scanner_host_name><scanner_port>"
				+ s_ServerSocket.getLocalPort() + "</scanner_port></BoxerConfiguration>").getBytes(StandardCharsets.UTF_8));
		// Set before the manager exists; any code that reads user.home afterwards sees the
		// temporary folder.
		System.setProperty("user.home", s_Home.getRoot().getPath());
		// Added before the manager connects, so status events from the very start of the
		// connection are recorded too.
		EventNotifier.addIcsScannerStatusEventListener(s_StatusListener);
		s_Manager = ScanManager.getSharedInstance(null);
		// Creates an application instance only when none exists yet, so a second run in the same
		// JVM does not create another.
		if (BaseApplication.getInstance() == null)
			new BaseApplication("IN Cell Analyzer 2200", "boxer_test");
	}

	/**
	 * Removes the listener before disconnecting and closes the server socket last, after the
	 * manager has let go of its connection.
	 */
	@AfterClass
	public static void disconnect() throws Exception
	{
		EventNotifier.removePropertyListener(EventNotifier.ICS_SCANNERSTATUS_PROPERTY, s_StatusListener);
		s_Manager.disconnectScanner();
		s_ServerSocket.close();
	}

	@Test
	public void connectsReadsTheInstrumentAndPollsItsState() throws Exception
	{
		assertTrue(s_Manager.isOnLine());
		assertEquals("ICS-standin 1.0", s_Manager.getICVersion());
		// Checks that the lens list the server reports has been read into the scanner singleton
		// with three entries.
		assertEquals(3, ICScanner.getSharedInstance().getICLenList().getLensList().size());
		assertNotNull(s_Manager.getCurrentLens());
		// another client opens the door; the polling thread sees it and tells the listeners
		ICCommands other = new ICCommands("localhost", s_ServerSocket.getLocalPort());
		other.connect();
		// Cleared after the other client has connected but before UNLOAD, so a status event ID 15
		// in the list can only come from this UNLOAD or later.
		s_StatusEvents.clear();
		other.sendCommand(true, ICCommandStrings.UNLOAD);
		other.disconnect();
		// Polls every 100 ms for up to 10 s, because the event arrives through the polling thread
		// and not through this call.
		long until = System.currentTimeMillis() + 10000;
		while (!s_StatusEvents.contains(15) && System.currentTimeMillis() < until)
		{
			Thread.sleep(100);
		}
		assertTrue(s_StatusEvents.contains(15));
		assertTrue(ICScanner.getSharedInstance().getLoadStatus().isDoorOpen());
		// Loading the plate again closes the door, which leaves the scanner as later tests expect
		// it.
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		assertFalse(ICScanner.getSharedInstance().getLoadStatus().isDoorOpen());
	}

	@Test
	public void licencesAreNotGranted()
	{
		// The licence checks go to the connected instrument, so the test first confirms the
		// manager is online.
		assertTrue(s_Manager.isOnLine());
		assertFalse(s_Manager.is3DDeconvolutionFeatureLicensed());
		assertFalse(s_Manager.isEdgeConfocalLicensed());
		assertFalse(s_Manager.isIatia_QPI_Licensed());
		assertFalse(s_Manager.isPlateHeatingLicensed());
		assertFalse(s_Manager.isPlateHeatingLicenseFileValid());
	}

	@Test
	public void snapshotLandsInTheScannerImageWithItsEvents() throws Exception
	{
		// Puts the stage at X 50000, Y 40000, Z 4975, and the test later checks the image's stage
		// X against this X.
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		// A plain list, unlike the other tests' lists; the test reads it only after justPsSnapShot
		// has returned.
		final List<Object> events = new ArrayList<Object>();
		final ScannerImage[] received = new ScannerImage[1];
		ImgAcquisitionListener listener = new ImgAcquisitionListener()
		{
			public void evtImgAcqusition(ImgAcquisitionEvent e)
			{
				events.add(e.getEventID());
				if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				{
					// Reads the scanner image inside the listener, so the image checked is the one
					// current when the panel image event fired.
					received[0] = s_Manager.getScannerImage();
				}
			}
		};
		EventNotifier.addImgAcquisitionEventListener(listener);
		try
		{
			// The removal in finally runs even when the snapshot throws, so this listener never
			// sees events from later tests.
			s_Manager.justPsSnapShot(new ChannelSetupInfo("FITC", "FITC", 0.1), null, 1, 1);
		}
		finally
		{
			EventNotifier.removePropertyListener(EventNotifier.IMG_ACQUISITION_PROPERTY, listener);
		}
		// Exactly one event: the panel image event, with no other acquisition event before or
		// after it.
		assertEquals(Arrays.asList(ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED), events);
		assertNotNull(received[0]);
		assertEquals(50000, received[0].getStagePositionX_cc(), 0.01);
		assertEquals("FITC", received[0].getExFilterName());
	}

	@Test
	public void singleChannelSnapshotGivesTheDisplayScalingItsIntensityRangeAndTheChannelItsName() throws Exception
	{
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		// Binning 4 by 4 keeps the image small, and the two filter names differ, so the label
		// check below shows which name comes first.
		s_Manager.justPsSnapShot(new ChannelSetupInfo("DAPI", "Brightfield", 0.1), null, 4, 4);
		ScannerImage image = s_Manager.getScannerImage();
		// The raw bytes of the first plane, read back as 16-bit values two bytes at a time.
		byte[] pixels = ((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		// Starting values are the extremes of an unsigned 16-bit pixel, so the first pixel read
		// replaces both.
		int min = 65535, max = 0;
		// Width times height times 2 is the byte count of the 16-bit image; i steps one pixel at a
		// time.
		for (int i = 0; i < image.getImageWidth() * image.getImageHeight() * 2; i += 2)
		{
			min = Math.min(min, image.getByteArrayIOObject().readUShort(i, pixels));
			max = Math.max(max, image.getByteArrayIOObject().readUShort(i, pixels));
		}
		// A flat image would make min equal to max and give the slider checks nothing to prove.
		assertTrue(min + " " + max, min < max);
		// the Setup viewer's contrast sliders span the range its scaling model takes from the image
		DisplayScalingModel scaling = new DisplayScalingModel("Setup");
		scaling.set5DImage(image);
		// The scaling model's UI range for channel 0 must match the scanned extremes exactly,
		// hence the tolerance of 0.
		assertEquals(min, scaling.getUiMin(0), 0);
		assertEquals(max, scaling.getUiMax(0), 0);
		assertTrue(image.getChannelMeanInten(0) > min && image.getChannelMeanInten(0) < max);
		// The label puts the ChannelSetupInfo's second name before its first: "Brightfield", then
		// "DAPI".
		assertEquals("Brightfield | DAPI", image.getChannelLabel(0));
	}

	@Test
	public void autofocusFindsThePlateAndTheSample() throws Exception
	{
		// Starts at Z 4000, well below the reflection at 4970 that laser autofocus must find.
		s_Manager.loadPlate(true, 50000, 40000, 4000);
		// Laser autofocus lands on the plate bottom at 4970, 5 um below the sample focus found by
		// the image autofocus that follows.
		s_Manager.psLaserAutoFocus(new ChannelSetupInfo("DAPI", "DAPI", 0.1), 1, 1, 0.1f, 170);
		// The tolerance of 1 allows for the search step; the image autofocus below moves on from
		// this Z to 4975.
		assertEquals(4970, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 1);
		// Auto Offset: the sample is in focus 5 um above the bottom; a search over 300 um finds it
		s_Manager.justPsImageAF(new ChannelSetupInfo("DAPI", "DAPI", 0.1), 300, 0.1f, 2, 2);
		assertEquals(4975, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 1);
	}

	@Test
	public void softwareAutofocusFollowsItsTrackingRangeAndRefinesToTheMinimumStep() throws Exception
	{
		// 575 um below focus, where brightfield images show nothing: the small tracking range
		// (20 um) widens until it holds the sharpest plane, which is then refined to 1 um
		s_Manager.loadPlate(true, 50000, 40000, 4400);
		// A fresh protocol with a single brightfield channel and binning 4, so it depends on no
		// earlier test's protocol.
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "Brightfield", "DAPI"))));
		protocol.getCamera().setBinningValue(4);
		// Confirms the default mode, so the first run below exercises Adaptive without setting it.
		assertEquals("Adaptive", protocol.getSoftwareAutofocus().getMode_type());
		assertTrue(s_Manager.performSoftwareAutoFocus(protocol, false).isSuccessful());
		assertEquals(4975, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 1);
		// static: its 10 steps over the whole search range miss the focus; searched again in half steps
		s_Manager.loadPlate(true, 50000, 40000, 4400);
		protocol.getSoftwareAutofocus().setMode("Static", "10");
		assertTrue(s_Manager.performSoftwareAutoFocus(protocol, false).isSuccessful());
		assertEquals(4975, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 1);
	}

	@Test
	public void staticSoftwareAutofocusWithAnObjectiveOfAnotherZShiftStaysWithinTheStage() throws Exception
	{
		// a protocol made with the 10X lens, whose search range ends at the stage's top, focused
		// with the 20X lens, whose Z shift (12 um) puts that end past the stage's top
		s_Manager.loadPlate(true, 50000, 40000, 4400);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "Brightfield", "DAPI"))));
		protocol.getCamera().setBinningValue(4);
		// Static with "5" steps; the comment above gives the expected Z shift of 12 between the
		// two lenses.
		protocol.getSoftwareAutofocus().setMode("Static", "5");
		// Switches to lens position 2 for this focus only; the protocol itself is left as it was
		// made.
		s_Manager.setLensPosByID(2);
		try
		{
			ActionResult result = s_Manager.performSoftwareAutoFocus(protocol, false);
			// The failure reason is passed as the assertion message, so a failing run reports why.
			assertTrue(result.getFailedReason(), result.isSuccessful());
			// the stand-in's focus (stage Z 4975) in the 20X lens' camera coordinates
			assertEquals(4975 - 12, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 1);
		}
		finally
		{
			// Sets lens position 1 whatever the outcome, so the tests that follow run with it.
			s_Manager.setLensPosByID(1);
		}
	}

	@Test
	public void laserAutofocusTakesThePeakAndOffsetsOfItsSetup() throws Exception
	{
		s_Manager.loadPlate(true, 50000, 40000, 4000);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		// A shared instance, so whatever this test sets would reach later tests unless the finally
		// block resets it.
		LaserAutoFocusSetupUtil laf = LaserAutoFocusSetupUtil.getSharedInstance();
		try
		{
			// the stand-in's plate bottom reflects at 4863.2 and 4970
			laf.setParameters(0, 10000, 0, 1, 2, 0.1);
			// With these settings the focus lands on the upper reflection, 4970, within 0.01.
			assertTrue(s_Manager.performLaserAutoFocus(protocol).isSuccessful());
			assertEquals(4970, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 0.01);
			laf.setParameters(0, 10000, 20, 0, 2, 0.1);
			laf.setChannelOffsets(Arrays.asList(3.0));
			assertTrue(s_Manager.performLaserAutoFocus(protocol).isSuccessful());
			// 4886.2 is 4863.2 + 20 + 3.0: the lower reflection raised by the 20 passed to
			// setParameters and by the 3.0 channel offset.
			assertEquals(4886.2, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 0.1);
			laf.setParameters(0, 10000, 0, 2, 3, 0.1);
			// These parameters must make the laser autofocus report failure rather than land
			// somewhere.
			assertFalse(s_Manager.performLaserAutoFocus(protocol).isSuccessful());
		}
		finally
		{
			// Both resets run even if an assertion fails, since the laser autofocus setup is
			// shared with later tests.
			laf.setChannelOffsets(null);
			laf.setDefaultParameters(null);
		}
	}

	@Test
	public void snapshotAfterEjectFails() throws Exception
	{
		// Ejecting opens the door, which the next line confirms before the snapshot is attempted.
		s_Manager.eject();
		assertTrue(ICScanner.getSharedInstance().getLoadStatus().isDoorOpen());
		try
		{
			s_Manager.justPsSnapShot(new ChannelSetupInfo("FITC", "FITC", 0.1), null, 1, 1);
			fail("no image with the door open");
		}
		catch (ErrorMessageException e)
		{
			// The snapshot must fail with an ErrorMessageException while the connection stays up;
			// the exception message becomes the assertion message.
			assertTrue(e.getMessage(), s_Manager.isOnLine());
		}
		// Loads the plate again, so the door is closed for the next test.
		s_Manager.loadPlate(false, 0, 0, 0);
	}

	@Test
	public void zStackScansEachSliceAtItsZAroundTheFixedBaseZ() throws Exception
	{
		// The base Z 4975 is where the scan starts and where the stage must be once it ends.
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		// a 3D channel of 5 slices 2 um apart from index -2, focus offset 1.5 um; a 2D channel at -2 um
		Wavelength stack = Wavelength.getDefaultWavelength(0, "DAPI", "DAPI");
		stack.setImageModeName("3D");
		stack.setNumZ_steps(5);
		stack.setZ_step_um(2);
		// With start index -2, 5 steps and 2 um spacing, the slices sit at -4, -2, 0, 2 and 4 um
		// around the focus offset.
		stack.setZ_start_index(-2);
		stack.setFocusOffset_um(1.5);
		Wavelength flat = Wavelength.getDefaultWavelength(1, "FITC", "FITC");
		flat.setFocusOffset_um(-2);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(stack, flat)));
		// updateProtocol builds the scan setup from the current protocol, so that protocol has to
		// be set first.
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		setup.setSelectedWellInfoList(_twoWells());

		final List<String> images = Collections.synchronizedList(new ArrayList<String>());
		// Each image is recorded as channel index/Z section index@stage Z, with Z rounded to one
		// decimal.
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				images.add(e.getCurrentChannelSetupInfo().getIndex() + "/" + s_Manager.getScannerImage().getZSectionIndex() + "@"
						+ Math.round(s_Manager.getScannerImage().getStagePositionZ_cc() * 10) / 10.0);
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0)
				images.add("t0");
		};
		_plateScan(listener, 30000);
		// Worked Z for the 3D channel: 4975 + 1.5 - 4 = 4972.5, up to 4975 + 1.5 + 4 = 4980.5; the
		// 2D channel is imaged at 4975 - 2 = 4973.0.
		List<String> well = Arrays.asList("0/0@4972.5", "0/1@4974.5", "0/2@4976.5", "0/3@4978.5", "0/4@4980.5", "1/0@4973.0");
		List<String> expected = new ArrayList<String>(well);
		// Both wells give the same sequence, because each well starts again from the fixed base Z.
		expected.addAll(well);
		// no time series: no T0; the stage is back at the base Z
		assertEquals(expected, images);
		assertEquals(4975, ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc(), 0.01);
	}

	@Test
	public void plateScanWithFlatFieldCorrectionCorrectsEachImageWithItsChannelsCalibration() throws Exception
	{
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "DAPI", "DAPI"))));
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		setup.setSelectedWellInfoList(_twoWells());
		// The calibration must be measured for this channel before the corrected scan can use it;
		// the call has to report success.
		assertTrue(FlatFieldCalibrationManager.getSharedInstance().measureFlatFieldCorrection(setup.getChannelSetupInfoList().get(0)));

		// the intensity range of each image, scanned without and then with "Apply Flat-field Correction"
		final List<String> images = Collections.synchronizedList(new ArrayList<String>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				images.add(s_Manager.getScannerImage().isDataTransformed() + " " + s_Manager.getScannerImage().getChannelMinInten(0));
		};
		_plateScan(listener, 10000);
		// The second scan of the same setup and wells differs only in this flag, so entries 0 and
		// 1 are raw and entries 2 and 3 corrected.
		setup.setShouldApplyFlatFieldCorrection(true);
		_plateScan(listener, 10000);
		assertEquals(images.toString(), 4, images.size());
		// the correction takes off the camera's dark offset (its bias of 100) that each raw image has
		assertEquals("false 100.0", images.get(0));
		// substring(5) skips "true " and leaves the minimum intensity; under 50 shows that most of
		// the offset of 100 is gone.
		assertTrue(images.toString(), images.get(2).startsWith("true ") && Float.parseFloat(images.get(2).substring(5)) < 50);
	}

	@Test
	public void plateScanWithChromaticCorrectionRegistersEachImageWithItsEmissionFiltersCorrection() throws Exception
	{
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "FITC", "FITC"))));
		// The polychroic's name, like the lens ID, is written into the correction file, so the
		// file matches this protocol.
		protocol.setPolychroic(new Polychroic(protocol, "BGOFR_1", "Y"));
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		setup.setSelectedWellInfoList(_twoWells());
		// the correction measured for FITC under the protocol's lens and polychroic: 10 pixels along X
		File xcc = new File(PreferenceConfigInfo.getSharedInstance().getApplicationChromaticRegistrationRepositoryDir(), "Test.xcc");
		xcc.getParentFile().mkdirs();
		// The matrix is the identity with m13 = 10, a pure translation of 10 pixels, as the
		// comment above says.
		Files.write(xcc.toPath(), ("<ChromaticCorrection><Lens id=\"" + protocol.getObjectiveLensInfo().getId() + "\"/><Polychroic name=\""
				+ protocol.getPolychroic().getName() + "\"/><Timestamp value=\"0\"/><CorrectionParameters filter=\"FITC\" reference=\"\">"
				+ "<Filter m11=\"1\" m12=\"0\" m13=\"10\" m21=\"0\" m22=\"1\" m23=\"0\" m31=\"0\" m32=\"0\" m33=\"1\"/>"
				+ "</CorrectionParameters></ChromaticCorrection>").getBytes(StandardCharsets.ISO_8859_1));

		// each image's pixels, scanned without and then with "Apply Chromatic Correction"
		final List<short[][]> images = Collections.synchronizedList(new ArrayList<short[][]>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				images.add(new JySnapshotImage(null, ICScanner.getSharedInstance().getCamera(), s_Manager.getScannerImage()).getRawDataShort());
		};
		_plateScan(listener, 10000);
		setup.setShouldApplyChromaticRegistration(true);
		_plateScan(listener, 10000);
		// Deletes the file and re-reads all registration files, so later tests do not pick up this
		// correction.
		xcc.delete();
		ChromaticRegistrationManager.getSharedInstance().ReadAllChromaticRegistrationFiles();
		assertEquals(4, images.size());
		// the corrected image of the first well is its raw image moved by 10 pixels along X
		short[][] raw = images.get(0), corrected = images.get(2);
		assertFalse(Arrays.equals(raw[500], corrected[500]));
		// Either direction of the 10-pixel shift is accepted; the check only needs row 500 to
		// match a raw row 10 away.
		assertTrue(Arrays.equals(raw[490], corrected[500]) || Arrays.equals(raw[510], corrected[500]));
	}

	@Test
	public void plateScanWithSoftwareAutofocusImagesEachWellAtTheFocusFoundPlusTheChannelOffset() throws Exception
	{
		// 575 um below focus; the protocol's software autofocus (static, 10 steps) finds 4975 in each
		// well, imaged 2 um above it by the channel's offset
		s_Manager.loadPlate(true, 50000, 40000, 4400);
		Wavelength brightfield = Wavelength.getDefaultWavelength(0, "Brightfield", "DAPI");
		// The +2 um channel offset is added to the focus found in each well: 4975 + 2 = 4977.
		brightfield.setFocusOffset_um(2);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(brightfield)));
		protocol.getCamera().setBinningValue(4);
		protocol.getSoftwareAutofocus().setEnabled(true);
		protocol.getSoftwareAutofocus().setMode("Static", "10");
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		setup.setSelectedWellInfoList(_twoWells());

		final List<Double> images = Collections.synchronizedList(new ArrayList<Double>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				images.add((double) s_Manager.getScannerImage().getStagePositionZ_cc());
		};
		// The longest timeout of these scans, since each of the two wells runs a full software
		// autofocus first.
		_plateScan(listener, 60000);
		assertEquals(images.toString(), 2, images.size());
		for (double z : images)
			assertEquals(images.toString(), 4977, z, 1);
	}

	@Test
	public void timeSeriesScanWaitsRunsTheTimePointsLiquidHandlingAndTracesItsLaserAutofocus() throws Exception
	{
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "DAPI", "DAPI"))));
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		// Turns laser autofocus on for this setup only; it then reports an event for each time
		// point and field.
		setup.getLaserAutoFocus().setEnabled(true);
		WellInfo well = new WellInfo();
		CCDPanelInfo panel = new CCDPanelInfo();
		panel.setPanelCenterPositionX(50000);
		panel.setPanelCenterPositionY(40000);
		// A single field at the plate's loaded X and Y, so every event below refers to the same
		// well.
		well.setCCDPanelVector(new Vector<CCDPanelInfo>(Arrays.asList(panel)));
		setup.setSelectedWellInfoList(new Vector<WellInfo>(Arrays.asList(well)));
		// the protocol's two time points 3 s apart; the second adds 45 of 50 ul taken up
		setup.setTimeSeriesPointList(new Vector<TimeSeriesPoint>(Arrays.asList(new TimeSeriesPoint(0, 0, null, null, null),
				new TimeSeriesPoint(1, 3, "Agonist", null, null))));
		// The name "Agonist" matches the second time point's operation name, which is how that
		// point selects this operation.
		LiquidHandlingOperation agonist = new LiquidHandlingOperation("Agonist");
		LiquidHandlingAspirateEvent aspirate = new LiquidHandlingAspirateEvent();
		aspirate.setVolume_ul(50);
		LiquidHandlingDispenseEvent dispense = new LiquidHandlingDispenseEvent();
		dispense.setVolume_ul(45);
		agonist.addEvent(aspirate);
		agonist.addEvent(dispense);
		setup.setLiquidHandlingOperationList(new Vector<LiquidHandlingOperation>(Arrays.asList(agonist)));

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ImgAcquisitionListener listener = new ImgAcquisitionListener()
		{
			public void evtImgAcqusition(ImgAcquisitionEvent e)
			{
				int id = e.getEventID();
				// The identity check against well appends true when the event carries this very
				// WellInfo object.
				if (id == ImgAcquisitionEvent.EID_FINISH_LASER_AUTO_FOCUS)
					events.add("laf" + e.getReason() + "/" + e.getTimePointIndex() + "/" + e.getCurrentFieldIndex() + (e.getCurrentWellInfo() == well));
				else if (id == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING)
					events.add("wait/" + e.getTimePointIndex());
				else if (id >= ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_OPERATION_START
						&& id <= ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_DISPENSE_EVENT_START)
					events.add("lh" + id + ":" + e.getLiquidHandlingOperationName() + "/" + e.getLiquidHandlingEventName());
				else if (id == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0)
					events.add("t0");
				else if (id == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
					// measured before or from the second time point's 3 s (a loaded machine images late)
					events.add(id + "/" + s_Manager.getScannerImage().getTimePointIndex() + (s_Manager.getScannerImage().getMeasurementTime_ms() < 3000 ? "@<3s" : "@3s+"));
				else if (id >= ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED && id <= ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED)
					events.add("" + id);
			}
		};
		_plateScan(listener, 30000);
		// The expected order: T0, the first image, its laser autofocus, the wait for the second
		// point, the liquid handling events, the second image and its laser autofocus, then the
		// finishing event.
		assertEquals(Arrays.asList("t0", "10/0@<3s", "laf6/0/0true", "wait/1", "lh17:Agonist/null", "lh19:Agonist/Aspirate",
				"lh20:Agonist/Aspirate", "lh19:Agonist/Dispense", "lh21:Agonist/Dispense", "lh20:Agonist/Dispense", "lh18:Agonist/null",
				"10/1@3s+", "laf6/1/0true", "1"), events);
	}

	@Test
	public void singleWellTimeSeriesRunsEachWellsTimePointsInTurnFromItsOwnStart() throws Exception
	{
		// Single-well mode with points at 0 and 1 s over the two wells.
		final Vector<WellInfo> wells = _timeSeries(ScanSetupInfo.TIME_SERIES_SCAN_MODE_SINGLE_WELL, 1).getSelectedWellInfoList();

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				events.add("w" + wells.indexOf(e.getCurrentWellInfo()) + "/t" + e.getTimePointIndex());
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING)
				events.add("wait w" + wells.indexOf(e.getCurrentWellInfo()) + "/t" + e.getTimePointIndex());
		};
		_plateScan(listener, 30000);
		// the second well's time 1 s counts from its own start, so it waits too
		assertEquals(Arrays.asList("w0/t0", "wait w0/t1", "w0/t1", "w1/t0", "wait w1/t1", "w1/t1"), events);
	}

	@Test
	public void asFastAsPossibleTimeSeriesImagesTheTimePointsWithoutWaitingInTheMultipleWellsOrder() throws Exception
	{
		// planned 0 and 20 s: not waited for
		final Vector<WellInfo> wells = _timeSeries(ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE, 20).getSelectedWellInfoList();

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				// each image keeps its measured time, well before the planned 20 s
				events.add("w" + wells.indexOf(e.getCurrentWellInfo()) + "/t" + e.getTimePointIndex()
						+ (s_Manager.getScannerImage().getMeasurementTime_ms() < 10000 ? "" : "@10s+"));
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING)
				events.add("wait/t" + e.getTimePointIndex());
		};
		_plateScan(listener, 10000);
		// each time point images every well, as in Multiple Wells
		assertEquals(Arrays.asList("w0/t0", "w1/t0", "w0/t1", "w1/t1"), events);
	}

	@Test
	public void burstTimeSeriesTakesEachWellsBurstImagesInTurnWithoutTheTablesTimes() throws Exception
	{
		// points made in another mode: neither their number nor their times count
		ScanSetupInfo setup = _timeSeries(ScanSetupInfo.TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT, 20);
		// A count of 3 gives three images per well, although the table holds only two points.
		setup.setBurstImageCount(3);
		final Vector<WellInfo> wells = setup.getSelectedWellInfoList();

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ImgAcquisitionListener listener = e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
				events.add("w" + wells.indexOf(e.getCurrentWellInfo()) + "/t" + s_Manager.getScannerImage().getTimePointIndex());
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_WAITING)
				events.add("wait/t" + e.getTimePointIndex());
		};
		_plateScan(listener, 10000);
		// Each well's three burst images come in turn, with no waits, so the table's 20 s is
		// ignored.
		assertEquals(Arrays.asList("w0/t0", "w0/t1", "w0/t2", "w1/t0", "w1/t1", "w1/t2"), events);
	}

	// a DAPI protocol over two wells with the time series mode and points at 0 s and second_sec
	private static ScanSetupInfo _timeSeries(int mode, double second_sec) throws Exception
	{
		// Every caller starts from the same loaded plate, a one-channel DAPI protocol and the two
		// wells.
		s_Manager.loadPlate(true, 50000, 40000, 4975);
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(new ArrayList<Wavelength>(Arrays.asList(Wavelength.getDefaultWavelength(0, "DAPI", "DAPI"))));
		ProtocolConfig.setCurrentProtocol(protocol);
		ScanSetupInfo setup = s_Manager.updateProtocol();
		setup.setSelectedWellInfoList(_twoWells());
		// The mode is set before the points, and both are set on the setup that updateProtocol
		// returned.
		setup.setTimeSeriesScanMode(mode);
		setup.setTimeSeriesPointList(new Vector<TimeSeriesPoint>(Arrays.asList(new TimeSeriesPoint(0, 0, null, null, null),
				new TimeSeriesPoint(1, second_sec, null, null, null))));
		return setup;
	}

	// two wells of one field each, 9 mm apart
	private static Vector<WellInfo> _twoWells()
	{
		// Vector, because setSelectedWellInfoList takes a Vector of wells.
		Vector<WellInfo> wells = new Vector<WellInfo>();
		for (int i = 0; i < 2; i++)
		{
			CCDPanelInfo panel = new CCDPanelInfo();
			// Coordinates are in micrometres here: the second field is 9000 further along X, 9 mm
			// from the first.
			panel.setPanelCenterPositionX(50000 + 9000 * i);
			panel.setPanelCenterPositionY(40000);
			WellInfo well = new WellInfo();
			well.setCCDPanelVector(new Vector<CCDPanelInfo>(Arrays.asList(panel)));
			wells.add(well);
		}
		return wells;
	}

	// the plate scan of the current protocol, heard by the listener, waited for up to timeout_ms
	private static void _plateScan(ImgAcquisitionListener listener, long timeout_ms) throws Exception
	{
		// Registered before the scan starts, so no event of this scan goes unheard.
		EventNotifier.addImgAcquisitionEventListener(listener);
		try
		{
			s_Manager.psPlateScanInThread();
			long until = System.currentTimeMillis() + timeout_ms;
			// Waits until the scan finishes or the timeout passes, checking every 100 ms; the
			// callers' assertions then judge whether it finished.
			while (s_Manager.isScanInProcess() && System.currentTimeMillis() < until)
				Thread.sleep(100);
		}
		finally
		{
			// The listener goes first, so nothing heard after this point, such as a cancel event,
			// reaches the test's list.
			EventNotifier.removePropertyListener(EventNotifier.IMG_ACQUISITION_PROPERTY, listener);
			// a scan still running past the timeout ends before the next test's
			s_Manager.cancelScan();
			// The drain has no time limit: it returns only once the manager no longer reports a
			// scan in progress.
			while (s_Manager.isScanInProcess())
				Thread.sleep(100);
		}
	}
}
