/*
 * Runs a whole plate scan end to end. _scan writes a protocol file and starts an instrument server
 * in a fresh home. It then starts Scan in a child JVM through ProgramDriver, collects the SCAN:
 * lines that child prints, and gives them back as a Report. Scan.main opens the protocol, presses
 * Scan and answers the Run dialog. It counts wells and images from acquisition events and waits
 * for the scan to end and for Review to open. It then prints its results and halts. The tests
 * check the report and the files the scan wrote.
 */
package com.api.icsconnector.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.image.Raster;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plate scan as the user runs it: the program (in a JVM of its own, fresh home, instrument
 * stand-in on a free port) opens a protocol of one channel that leaves out all wells but B02 and
 * B03, the tool bar's Scan button is pressed and the Run dialog answered. The scan must write the
 * image stack (.xdce and a TIFF per well) into the data folder, announce each well and image, put
 * the thumbnails in the plate view and open the finished stack in Review.
 */
public class PlateScanTest
{
	/**
	 * Marks the child's report lines. The same prefix goes to the watchdog, to the dialog answerer
	 * and to every result line, so the parent can pick them out of the output.
	 */
	private static final String PREFIX = "SCAN:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void scanButtonWritesTheImageStackOfTheSelectedWellsAndOpensItInReview() throws Exception
	{
		// The same folder _scan creates, used to prove the stack was written inside the fresh
		// home.
		File home = new File(m_Folder.getRoot(), "home");
		ProgramDriver.Report r = _scan("TwoWells", _twoWellProtocol());
		assertEquals("[B02, B03]", r.get("wells"));
		assertEquals("2", r.get("images"));
		assertEquals("2", r.get("thumbnails"));

		File xdce = new File(r.get("xdce"));
		assertTrue(xdce.getPath(), xdce.isFile() && xdce.getPath().startsWith(home.getPath()));
		// ISO-8859-1 maps every byte to one character, so the regex works whatever the file's
		// encoding.
		String stack = new String(Files.readAllBytes(xdce.toPath()), StandardCharsets.ISO_8859_1);
		// Each Image entry names its TIFF relative to the .xdce folder.
		Matcher image = Pattern.compile("<Image [^>]*filename=\"([^\"]+)\"").matcher(stack);
		List<String> files = new ArrayList<String>();
		while (image.find())
		{
			files.add(image.group(1));
			Raster pixels = ImageIO.read(new File(xdce.getParentFile(), image.group(1))).getRaster();
			int[] px = pixels.getPixels(0, 0, pixels.getWidth(), pixels.getHeight(), (int[]) null);
			int min = Integer.MAX_VALUE, max = 0;
			for (int v : px)
			{
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			// A spread of more than 100 grey levels shows that the TIFF holds a real image, not a
			// blank frame.
			assertTrue(image.group(1) + ": " + min + ".." + max, max > min + 100);
		}
		assertEquals(2, files.size());
		// The files follow scan order, and their names begin with the well label as the image
		// files spell it.
		assertTrue(files.toString(), files.get(0).startsWith("B - 02") && files.get(1).startsWith("B - 03"));

		assertEquals(xdce.getPath(), r.get("reviewed"));
		assertEquals(String.valueOf(BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW), r.get("mode"));
	}

	/**
	 * A protocol that counts cells (flexible number of fields, "Force cell count" ticked, the
	 * first channel counted): each image's entry in the scan's XDCE holds the count of its cells.
	 */
	@Test
	public void scanWithCellCountingSavesEachImagesCellCount() throws Exception
	{
		// Switching to a flexible number of fields and appending segmentation parameters after the
		// acquisition map turns on cell counting on channel 0.
		ProgramDriver.Report r = _scan("Counting", _twoWellProtocol().replace("flex_num_fields=\"false\"", "flex_num_fields=\"true\"").replace("</AcquisitionMap>",
				"</AcquisitionMap><SegmentationParameters number_of_cells=\"10000\" force_cell_count=\"true\" wave_index=\"0\"/>"));
		String stack = new String(Files.readAllBytes(new File(r.get("xdce")).toPath()), StandardCharsets.ISO_8859_1);
		// Only Image entries that carry a cell_count match, so the count of 2 also proves both
		// images got one.
		Matcher count = Pattern.compile("<Image [^>]*cell_count=\"(\\d+)\"").matcher(stack);
		int images = 0;
		while (count.find())
		{
			images++;
			assertTrue(count.group(), Integer.parseInt(count.group(1)) > 0);
		}
		assertEquals(2, images);
	}

	/**
	 * A protocol of one 3D channel (3 slices) with "Save 3D images in DV format" ticked: besides
	 * a TIFF of each slice, the stack folder holds one DV file of each well's Z stack.
	 */
	@Test
	public void scanOfA3DChannelSavedInDVFormatWritesADVFileOfEachWellsStack() throws Exception
	{
		// Switching the channel to 3D and ticking the DV option is all this test changes.
		ProgramDriver.Report r = _scan("DV", _twoWellProtocol().replace("imaging_mode=\"2D\"", "imaging_mode=\"3D\"").replace("save_3d_image_in_dv=\"false\"",
				"save_3d_image_in_dv=\"true\""));
		// 2 wells × 3 slices = 6 images.
		assertEquals("6", r.get("images"));
		// Sorted by name so that index 0 is well B02.
		File[] dv = new File(r.get("xdce")).getParentFile().listFiles((dir, name) -> name.endsWith(".dv"));
		Arrays.sort(dv);
		assertEquals(Arrays.toString(dv), 2, dv.length);
		assertTrue(dv[0].getName(), dv[0].getName().startsWith("B - 02") && dv[1].getName().startsWith("B - 03"));
		// the header, then the three slices of 16 bit pixels
		assertTrue(dv[0].getName() + ": " + dv[0].length(), dv[0].length() > 3L * 1024 * 1024 * 2);
	}

	/**
	 * The program, in a fresh home with the instrument stand-in, opens the protocol written from
	 * xml and scans it with the Scan button; the scan must finish.
	 */
	private ProgramDriver.Report _scan(String name, String xml) throws Exception
	{
		File home = m_Folder.newFolder("home");
		File protocol = new File(m_Folder.getRoot(), name + ".xaqp");
		// Written as ISO-8859-1, the same charset the protocol was read with, so no character
		// changes on the way.
		Files.write(protocol.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
		ProgramDriver.Report r;
		// The instrument socket stays open for the whole child run and closes when the try ends.
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, Scan.class, protocol.getPath()), PREFIX);
		}
		// Anything but the finished event fails here, with the child's log as the message.
		assertEquals(r.m_Log, String.valueOf(ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED), r.get("end"));
		return r;
	}

	/** The shipped protocol with every well but B02 and B03 left out. */
	private static String _twoWellProtocol() throws Exception
	{
		try (InputStream in = PlateScanTest.class.getResourceAsStream("/protocols/Default.xaqp"))
		{
			// Plate rows and columns are 1 based here. Row 2 columns 2 and 3, which are B02 and
			// B03, are the only wells not excluded, so 94 Exclude elements are written.
			StringBuilder excludes = new StringBuilder("<PlateMap><AcquisitionMap>");
			for (int row = 1; row <= 8; row++)
			{
				for (int col = 1; col <= 12; col++)
				{
					if (row != 2 || col < 2 || col > 3)
						excludes.append("<Exclude row=\"" + row + "\" col=\"" + col + "\"/>");
				}
			}
			String xml = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			// Replacing "<PlateMap>" puts the opening tag back with the acquisition map right
			// after it, ahead of the original map content. The protocol's name and instrument name
			// are also replaced.
			return xml.replace("name=\"Default\"", "name=\"TwoWells\"").replace("IN Cell Analyzer 2200", "Cell DIVE").replace("<PlateMap>", excludes + "</AcquisitionMap>");
		}
	}

	/** The program's main, File/Open of the protocol, then the Scan button. */
	public static final class Scan
	{
		public static void main(String[] args) throws Exception
		{
			// Ends the child if no result comes within 150 s, which is longer than the 100 s scan
			// wait plus the 30 s review wait below.
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, "Run");
			CellDive.main(new String[0]);
			// Set only around the Open click and cleared after it, so later file choices are not
			// answered with the protocol.
			ProgramDriver.s_ChosenFile = new File(args[0]);
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
			ProgramDriver.s_ChosenFile = null;

			final List<String> wells = new ArrayList<String>();
			// One-element arrays let the listener lambda update counts it cannot reassign.
			final int[] images = {0};
			final int[] end = {0};
			final CountDownLatch finished = new CountDownLatch(1);
			// Registered before Scan is pressed, so no early well event is missed.
			EventNotifier.addImgAcquisitionEventListener(e -> {
				if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL)
					wells.add(e.getCurrentWellInfo().getWellID());
				else if (e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED && e.getScanType() == 3)
					images[0]++;
				else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED || e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED)
				{
					end[0] = e.getEventID();
					finished.countDown();
				}
			});
			SwingUtilities.invokeAndWait(() -> ProgramDriver.find(BoxerAppWindow.getSharedInstance(), AbstractButton.class, "Scan").doClick());
			// If the wait times out, end stays 0 and the parent's check fails.
			finished.await(100, TimeUnit.SECONDS);
			// Review opens after the scan's background jobs, so the loop below polls every 100 ms
			// for up to 30 s.
			File xdce = AcquisitionSessionManager.getSharedInstance().getXdceDestinationFile();
			// the finished stack is opened in Review after the scan's background jobs
			for (int i = 0; i < 300 && !_reviewed(xdce); i++)
				Thread.sleep(100);
			// Reads the Swing state on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				System.out.println(PREFIX + "end=" + end[0]);
				System.out.println(PREFIX + "wells=" + wells);
				System.out.println(PREFIX + "images=" + images[0]);
				System.out.println(PREFIX + "thumbnails=" + PlateViewerManager.getSharedInstance().getTotalNumberOfPanels());
				System.out.println(PREFIX + "xdce=" + xdce);
				System.out.println(PREFIX + "reviewed=" + ImageStackConfig.getCurrentImageStack().getFile());
				System.out.println(PREFIX + "mode=" + BoxerAppWindow.getSharedInstance().getCurrentDisplayMode());
			});
			// Flushed by hand, because halt runs no shutdown hooks and the parent needs every
			// report line.
			System.out.flush();
			// Halt ends the JVM even while the application's own threads still run.
			Runtime.getRuntime().halt(0);
		}

		private static boolean _reviewed(File xdce)
		{
			// Null is checked first because no image stack is open until Review loads one.
			return ImageStackConfig.getCurrentImageStack() != null && xdce.equals(ImageStackConfig.getCurrentImageStack().getFile())
					&& BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW;
		}
	}
}
