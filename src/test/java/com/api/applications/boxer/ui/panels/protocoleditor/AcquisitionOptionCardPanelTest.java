/*
 * Tests the Acquisition Options card in two ways. The first test writes a two-channel protocol
 * file and runs ChooseSaveReopenScan as the program's main through ProgramDriver.run with an
 * instrument socket open. It then reads the keyed lines printed under the CARD: prefix, the saved
 * protocol, the program's logs and the scan's XDCE file. The other tests drive the card in the
 * shared program of this JVM on the event thread. The main follows the user's order: Open, choose,
 * Save As, Open, Scan. It ends with halt once its report is printed.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Acquisition Options card's cell counting channel: a channel chosen there is the protocol's
 * counting channel (saved, reopened and counted by the scan), and an unset one is counted by
 * neither the protocol nor the scan.
 */
public class AcquisitionOptionCardPanelTest
{
	/**
	 * Marks the report lines; the printed keys and run's reading of them share it, so both sides
	 * must change together.
	 */
	private static final String PREFIX = "CARD:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * A protocol with a flexible number of fields and two channels that names no counting channel:
	 * the first channel, DAPI, chosen on the card, Save As, the saved file opened again and scanned
	 * over two wells. The file names DAPI, the card shows it again, and each DAPI image of the
	 * stack keeps the count that the log gives for its well (the FITC images none).
	 */
	@Test
	public void aChannelChosenOnTheCardIsSavedReopenedAndItsCountsStoredByTheScan() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File protocol = new File(m_Folder.getRoot(), "TwoChannels.xaqp");
		File saved = new File(m_Folder.getRoot(), "Chosen.xaqp");
		// Every XML read and write here uses ISO-8859-1, which maps each byte to one char, so the
		// string edits and regex reads keep the file's bytes intact.
		Files.write(protocol.toPath(), _twoChannelProtocol().getBytes(StandardCharsets.ISO_8859_1));
		ProgramDriver.Report r;
		// The instrument socket is open only while run executes; try-with-resources closes it once
		// run returns.
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, ChooseSaveReopenScan.class, protocol.getPath(), saved.getPath()), PREFIX);
		}
		assertTrue(r.m_Log, saved.isFile());
		// Only the first SegmentationParameters element is checked; its filterset and wave_index
		// must both point at DAPI, the channel at index 0.
		Matcher segmentation = Pattern.compile("<SegmentationParameters [^>]*>").matcher(
				new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1));
		assertTrue(segmentation.find());
		assertTrue(segmentation.group(), segmentation.group().contains("filterset=\"DAPI | DAPI\"") && segmentation.group().contains("wave_index=\"0\""));
		assertEquals("DAPI | DAPI", r.get("reopened"));
		// end holds the event ID that the main's listener caught, or 0 if none arrived; the log
		// serves as the failure message.
		assertEquals(r.m_Log, String.valueOf(ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED), r.get("end"));

		List<String> logged = new ArrayList<String>();
		// Collects every per-well total from every INCellAnalyzer_log.txt under the home's logs
		// folder, in walk order.
		try (Stream<Path> logs = Files.walk(new File(home, ".boxer/logs").toPath()))
		{
			// Casting the stream's iterator method to Iterable lets a for-each walk the stream
			// while the try still closes it.
			for (Path log : (Iterable<Path>) logs.filter(p -> p.getFileName().toString().equals("INCellAnalyzer_log.txt"))::iterator)
			{
				Matcher total = Pattern.compile("Total cell count for well = (\\d+)").matcher(new String(Files.readAllBytes(log), StandardCharsets.ISO_8859_1));
				while (total.find())
					logged.add(total.group(1));
			}
		}
		List<String> dapi = new ArrayList<String>();
		// Every Image element must carry a cell_count. DAPI images add theirs in file order, and
		// all other images must hold 0.
		Matcher image = Pattern.compile("<Image [^>]*>").matcher(new String(Files.readAllBytes(new File(r.get("xdce")).toPath()), StandardCharsets.ISO_8859_1));
		while (image.find())
		{
			Matcher count = Pattern.compile("cell_count=\"(\\d+)\"").matcher(image.group());
			assertTrue(image.group(), count.find());
			if (image.group().contains("wv DAPI"))
				dapi.add(count.group(1));
			else
				assertEquals(image.group(), "0", count.group(1));
		}
		// Only B02 and B03 are left in the protocol, so two totals are expected, and the DAPI
		// counts must match them one for one in the same order.
		assertEquals(2, logged.size());
		assertEquals(logged, dapi);
	}

	/**
	 * The card shows no channel when the protocol names none; leaving it so keeps the protocol's
	 * channel unset and gives the scan no channel to count. A named channel that is gone shows as
	 * the first one, which the scan then counts.
	 */
	@Test
	public void anUnsetChannelIsCountedByNeitherTheProtocolNorTheScanAndANamedOneThatIsGoneFallsBackToTheFirst() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			SegmentationParameters seg = protocol.getPlateMap().getSegmentationParameters();
			// A wave_index of -1 names no channel, so the card must load with no selection (index
			// -1).
			seg.setWave_index(-1);
			AcquisitionOptionCardPanel card = wizard.getAcquisitionOptionCardPanel();
			card.updateGuiInfoFromProtocol();
			assertEquals(-1, ProgramDriver.find(card, JComboBox.class, null).getSelectedIndex());

			// Reading the card back with nothing selected must keep -1 and leave a null filterset,
			// and the scan setup must get no counting channel.
			card.retrieveProtocolInfoFromGui();
			ScanSetupInfo setup = new ScanSetupInfo(protocol);
			card.updateScanSetupInfoFromGUI(setup);
			assertEquals(-1, seg.getWave_index());
			assertNull(seg.getFilterset());
			assertNull(setup.getCellCountingChannel());

			// An index equal to the channel count points one past the last channel, naming a
			// channel that is gone; the card falls back to index 0.
			seg.setWave_index(protocol.getWavelengths().size());
			card.updateGuiInfoFromProtocol();
			card.updateScanSetupInfoFromGUI(setup);
			assertEquals(0, setup.getCellCountingChannel().getIndex());
		});
	}

	/**
	 * The estimate follows the number of fields set on the Fields card: 3 fields, then 1.
	 */
	@Test
	public void theEstimateFollowsTheNumberOfFieldsSetOnTheFieldsCard() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			AcquisitionOptionCardPanel card = wizard.getAcquisitionOptionCardPanel();
			// The field count is set through the Fields card's spinner, so both the protocol's
			// field number and the estimate label on this card must follow it.
			card.updateGuiInfoFromProtocol();
			BoxerNumberSpinner fields = ProgramDriver.find(wizard.getFieldSetupCardPanel(), BoxerNumberSpinner.class, null);
			for (int n : new int[] {3, 1})
			{
				fields.setValue(n);
				assertEquals(String.valueOf(n), protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
				// The expected text is built from the protocol's own estimates with String.format
				// in the default locale, so this checks the label's wording and that it follows
				// the protocol.
				assertEquals(String.format("Estimated: %d images, %.1f MB", protocol.getEstimatedNumberOfImages(),
						protocol.getEstimatedImageDataSizeMB()), _estimate(card).getText());
			}
		});
	}

	/**
	 * Depth-first search for the first label whose text starts with Estimated; String.valueOf
	 * turns a null text into "null" instead of throwing.
	 */
	private static JLabel _estimate(Container parent)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith("Estimated"))
				return (JLabel) c;
			JLabel found = c instanceof Container ? _estimate((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The shipped protocol with a FITC channel after its DAPI one, a flexible number of fields, and
	 * every well but B02 and B03 left out.
	 */
	private static String _twoChannelProtocol() throws Exception
	{
		try (InputStream in = AcquisitionOptionCardPanelTest.class.getResourceAsStream("/protocols/Default.xaqp"))
		{
			String xml = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			// DOTALL lets .*? span lines, and the lazy match takes only the first Wavelength
			// element, which the copy below is built from.
			Matcher dapi = Pattern.compile("<Wavelength .*?</Wavelength>", Pattern.DOTALL).matcher(xml);
			assertTrue(dapi.find());
			// The copy gets index 1, the filter name FITC and its two wavelength values replaced;
			// $1 keeps the Filter name= prefix in replaceAll.
			String fitc = dapi.group().replace("index=\"0\"", "index=\"1\"").replaceAll("(Filter name=)\"DAPI\"", "$1\"FITC\"")
					.replace("wavelength=\"390\"", "wavelength=\"475\"").replace("wavelength=\"432\"", "wavelength=\"525\"");
			StringBuilder excludes = new StringBuilder("<PlateMap><AcquisitionMap>");
			// Rows 1 to 8 and columns 1 to 12 give 96 wells, numbered from 1; every pair except
			// row 2 with columns 2 and 3 becomes an Exclude, which gives 94.
			for (int row = 1; row <= 8; row++)
			{
				for (int col = 1; col <= 12; col++)
				{
					if (row != 2 || col < 2 || col > 3)
						excludes.append("<Exclude row=\"" + row + "\" col=\"" + col + "\"/>");
				}
			}
			// The FITC copy is inserted right after the DAPI element, the name and flexible-fields
			// flag are switched, and each <PlateMap> becomes a PlateMap start that already holds
			// the closed AcquisitionMap of excludes.
			return xml.replace(dapi.group(), dapi.group() + fitc).replace("name=\"Default\"", "name=\"TwoChannels\"")
					.replace("flex_num_fields=\"false\"", "flex_num_fields=\"true\"").replace("<PlateMap>", excludes + "</AcquisitionMap>");
		}
	}

	/**
	 * The program's main: File/Open of the protocol, DAPI chosen on the Acquisition Options card,
	 * File/Save As, File/Open of the saved file, then the Scan button.
	 */
	public static final class ChooseSaveReopenScan
	{
		public static void main(String[] args) throws Exception
		{
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, "Run");
			CellDive.main(new String[0]);
			// s_ChosenFile is set to the file that each following Open or Save As is to use,
			// before that menu item is clicked.
			ProgramDriver.s_ChosenFile = new File(args[0]);
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
			final IProtocolEditorWizardUI wizard = BoxerAppWindow.getProtocolEditorWizardUI();
			SwingUtilities.invokeAndWait(() -> {
				wizard.showWizardCard("Acquisition Options");
				ProgramDriver.find(wizard.getAcquisitionOptionCardPanel(), JComboBox.class, null).setSelectedItem("DAPI | DAPI");
			});
			ProgramDriver.s_ChosenFile = new File(args[1]);
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Save As...").doClick());
			// s_ChosenFile still names the saved file, so this Open reopens what Save As just
			// wrote.
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem("Open").doClick());
			ProgramDriver.s_ChosenFile = null;
			SwingUtilities.invokeAndWait(() -> System.out.println(PREFIX + "reopened="
					+ ProgramDriver.find(wizard.getAcquisitionOptionCardPanel(), JComboBox.class, null).getSelectedItem()));

			// end stays 0 unless a finished or failed event arrives; the listener is added before
			// Scan is clicked, so the end event cannot be missed.
			final int[] end = {0};
			final CountDownLatch finished = new CountDownLatch(1);
			EventNotifier.addImgAcquisitionEventListener(e -> {
				if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED || e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED)
				{
					end[0] = e.getEventID();
					finished.countDown();
				}
			});
			SwingUtilities.invokeAndWait(() -> ProgramDriver.find(BoxerAppWindow.getSharedInstance(), AbstractButton.class, "Scan").doClick());
			// The await result is ignored: after 100 s the report is printed anyway, and the
			// parent's end check then fails.
			finished.await(100, TimeUnit.SECONDS);
			// The destination is read once; the loop below then polls every 100 ms, for at most 30
			// s.
			File xdce = AcquisitionSessionManager.getSharedInstance().getXdceDestinationFile();
			// the stack's XDCE is written after the scan's last image
			for (int i = 0; i < 300 && !(xdce != null && xdce.isFile() && new String(Files.readAllBytes(xdce.toPath()), StandardCharsets.ISO_8859_1).contains("</ImageStack>")); i++)
				Thread.sleep(100);
			System.out.println(PREFIX + "end=" + end[0]);
			System.out.println(PREFIX + "xdce=" + xdce);
			System.out.flush();
			// halt stops the JVM at once, without shutdown hooks, after the report has been
			// flushed.
			Runtime.getRuntime().halt(0);
		}
	}
}
