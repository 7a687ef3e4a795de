/*
 * Tests the Time Series card in two ways. The first two tests run Flow as the program's main
 * through ProgramDriver.run with an instrument socket open, then read the keyed lines Flow prints
 * under the BURST: prefix. The other tests build a TimeSeriesCardPanel on a fresh protocol in this
 * JVM, or call the card's static time and mode helpers. Spinners are found by position through
 * _spinners, so these tests rely on the card keeping its burst images, duration and interval
 * spinners in that order.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.actions.BurstTestAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimeSeriesCardPanelTest
{
	/**
	 * Shared by Flow's printed lines and run's reading of them, so both must change together.
	 */
	private static final String PREFIX = "BURST:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Burst made on the card of a new protocol, 5 images in 2 s, with an empty table: Save As
	 * passes the protocol's checks and writes it, and Open shows it again in Burst mode with its
	 * count and duration.
	 */
	@Test
	public void burstMadeOnTheCardSavesWithAnEmptyTableAndReopens() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File saved = new File(m_Folder.newFolder("protocols"), "Burst.xaqp");
		ProgramDriver.Report r;
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, Flow.class, "save", saved.getPath()), PREFIX);
		}
		assertEquals(r.m_Log, "true", r.get("saved"));
		// The Time series box, the mode, the burst images and the burst duration, in the order
		// Flow prints them after reopening.
		assertEquals(r.m_Log, "[true, Burst, 5, 2.0]", r.get("reopened"));
	}

	/**
	 * The Burst Test button of the card (3 images in 30 s) runs the burst test; the frame rate it
	 * measures sets 'Burst images' to the rate times the duration, which the protocol keeps once the
	 * test has ended.
	 */
	@Test
	public void burstTestSetsTheImagesFromTheMeasuredRate() throws Exception
	{
		File home = m_Folder.newFolder("home");
		ProgramDriver.Report r;
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, Flow.class, "test"), PREFIX);
		}
		assertTrue(r.m_Log, r.containsKey("rate"));
		double rate = Double.parseDouble(r.get("rate"));
		assertTrue(r.get("rate"), rate > 0);
		// Expected images are the measured rate times the 30 s duration, rounded, with a minimum
		// of 1. A rate of 0.42 gives 12.6, so 13; a rate of 0.01 gives 0.3, which rounds to 0 and
		// is raised to 1.
		long expected = Math.max(1, Math.round(rate * 30.0));
		// The card key lists the images and duration spinners, so the duration must still read
		// 30.0 after the test.
		assertEquals(r.m_Log, "[" + expected + ", 30.0]", r.get("card"));
		// The protocol must keep the same count that the card shows.
		assertEquals(String.valueOf(expected), r.get("protocol"));
	}

	/**
	 * The program's main and New, then Burst on the Time Series card; "save" saves it as the file
	 * given and opens it again, "test" presses Burst Test and waits for the test's end.
	 */
	public static final class Flow
	{
		public static void main(String[] args) throws Exception
		{
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, null);
			CellDive.main(new String[0]);
			_click("New");
			final TimeSeriesCardPanel card = BoxerAppWindow.getProtocolEditorWizardUI().getTimeSeriesCardPanel();
			// Any first argument other than save takes the burst test path.
			final boolean save = args[0].equals("save");
			SwingUtilities.invokeAndWait(() -> {
				// The box is ticked first, then Burst is chosen, then images and duration are set:
				// 5 in 2.0 s for save, 3 in 30.0 s for test.
				ProgramDriver.find(card, JCheckBox.class, "Time series").doClick();
				ProgramDriver.find(card, JComboBox.class, null).setSelectedItem("Burst");
				_spinners(card).get(0).setValue(save ? 5 : 3);
				_spinners(card).get(1).setValue(save ? 2.0 : 30.0);
			});
			if (save)
			{
				File saved = new File(args[1]);
				ProgramDriver.s_ChosenFile = saved;
				_click("Save As...");
				System.out.println(PREFIX + "saved=" + saved.isFile());
				// Stops here when Save As wrote nothing, so the parent's saved check fails with
				// the log.
				if (!saved.isFile())
					Runtime.getRuntime().halt(0);
				// New clears the card first, so what Open shows comes from the file that
				// s_ChosenFile still names.
				_click("New");
				_click("Open");
			}
			else
				_burstTest(card);
			// Both paths print all three keys; each test reads only the ones it checks.
			SwingUtilities.invokeAndWait(() -> {
				System.out.println(PREFIX + "reopened=[" + ProgramDriver.find(card, JCheckBox.class, "Time series").isSelected() + ", "
						+ ProgramDriver.find(card, JComboBox.class, null).getSelectedItem() + ", " + _spinners(card).get(0).getValue() + ", "
						+ _spinners(card).get(1).getValue() + "]");
				System.out.println(PREFIX + "card=[" + _spinners(card).get(0).getValue() + ", " + _spinners(card).get(1).getValue() + "]");
				System.out.println(PREFIX + "protocol=" + ProtocolConfig.getCurrentProtocol().getPlateMap().getTimeSchedule().getBurstImageCount());
			});
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}

		/**
		 * Presses Burst Test, hears the rate the running test reports and waits until the test has
		 * released its mini scan protocol.
		 */
		private static void _burstTest(final TimeSeriesCardPanel card) throws Exception
		{
			// Released once the rate listener below has printed the measured rate.
			final CountDownLatch measured = new CountDownLatch(1);
			SwingUtilities.invokeAndWait(() -> {
				JButton test = ProgramDriver.find(card, JButton.class, "Burst Test");
				// Without the button the report ends with button=none, and the parent's check for
				// a rate key fails.
				if (test == null)
				{
					System.out.println(PREFIX + "button=none");
					Runtime.getRuntime().halt(0);
				}
				test.doClick();
				// The BurstTestAction is looked up among the image acquisition listeners only
				// after the click, in the same task, and the rate listener is attached to every
				// one found.
				for (EventListener listener : EventNotifier.getPropertyListeners(EventNotifier.IMG_ACQUISITION_PROPERTY))
				{
					if (listener instanceof BurstTestAction)
						((BurstTestAction) listener).addPropertyChangeListener(BurstTestAction.BURST_FRAME_RATE_CALCULATED, e -> {
							System.out.println(PREFIX + "rate=" + e.getNewValue());
							measured.countDown();
						});
				}
			});
			// Waits up to 100 s for the rate, then polls every 100 ms, for at most 30 s, until no
			// protocol named MINSCAN is found, so the count printed afterwards is read once the
			// test has ended.
			measured.await(100, TimeUnit.SECONDS);
			for (int i = 0; i < 300 && ProtocolConfig.findProtocolByName("MINSCAN") != null; i++)
				Thread.sleep(100);
		}

		/** Clicks the File menu item on the event thread; modal dialogs are answered meanwhile. */
		private static void _click(String text) throws Exception
		{
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem(text).doClick());
		}
	}

	/** The spinners under the container, in order: the card's burst images, burst duration and interval. */
	private static List<JSpinner> _spinners(Container c)
	{
		// Depth-first in component order, so indexes 0, 1 and 2 are the card's first three
		// spinners; a spinner's own children are not searched.
		List<JSpinner> spinners = new ArrayList<JSpinner>();
		for (Component child : c.getComponents())
		{
			if (child instanceof JSpinner)
				spinners.add((JSpinner) child);
			else if (child instanceof Container)
				spinners.addAll(_spinners((Container) child));
		}
		return spinners;
	}

	/**
	 * Burst chosen after points 0 / 5 s were made in Multiple Wells: while the time series is off the
	 * table stays; once on, the protocol's points are the burst's count of selected points, indexes
	 * 0 to count - 1, which go to the scan setup with the count of the protocol scanned (the burst
	 * test's mini scan sets its own on its copy).
	 */
	@Test
	public void burstReplacesTheTablesPointsByItsCount() throws Exception
	{
		TemporaryHome.use();
		// Builds its own protocol, makes it current and builds a card with null arguments, without
		// calling RunningProgram.
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		TimeSchedule schedule = protocol.getPlateMap().getTimeSchedule();
		schedule.setEnabled(true);
		ProtocolConfig.setCurrentProtocol(protocol);
		TimeSeriesCardPanel card = new TimeSeriesCardPanel(null, null, "Time Series");
		card.updateGuiInfoFromProtocol();
		ProgramDriver.find(card, JComboBox.class, null).setSelectedItem("Multiple Wells");
		// Spinner 2 is the interval, set to 5.0 s, so the two Adds give points at 0 and 5 s; the
		// second is asserted below as 5000 ms.
		_spinners(card).get(2).setValue(5.0);
		for (int i = 0; i < 2; i++)
			_addButton(card).doClick();
		ProgramDriver.find(card, JComboBox.class, null).setSelectedItem("Burst");
		_spinners(card).get(0).setValue(3);
		// The schedule was enabled when the card loaded, so this first click turns the box off,
		// and retrieving with it off keeps the table's two points.
		ProgramDriver.find(card, JCheckBox.class, "Time series").doClick();
		card.retrieveProtocolInfoFromGui();
		assertEquals(2, schedule.getTimes().getNumberOfTimePoints());
		assertEquals(5000, schedule.getTimes().getTimePoints()[1].getPlannedAcqTime_ms());

		// Turned back on, retrieving replaces the points by the burst count: 3 images give points
		// 0, 1 and 2, all selected.
		ProgramDriver.find(card, JCheckBox.class, "Time series").doClick();
		card.retrieveProtocolInfoFromGui();
		TimePoint[] points = schedule.getTimes().getTimePoints();
		assertEquals(3, points.length);
		for (int i = 0; i < points.length; i++)
		{
			assertEquals(i, points[i].getIndex());
			assertTrue(points[i].isSelected());
		}
		ScanSetupInfo setup = new ScanSetupInfo(protocol);
		card.updateScanSetupInfoFromGUI(setup);
		assertEquals(ScanSetupInfo.TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT, setup.getTimeSeriesScanMode());
		assertEquals(3, setup.getTimeSeriesList().size());
		assertEquals(3, setup.getBurstImageCount());

		// setup is reused, so this checks that a burst count changed on the schedule overwrites
		// the one the scan setup already holds.
		schedule.setBurstImageCount(BurstTestAction.BURST_TEST_IMAGE_COUNT);
		card.updateScanSetupInfoFromGUI(setup);
		assertEquals(BurstTestAction.BURST_TEST_IMAGE_COUNT, setup.getBurstImageCount());
	}
	@Test
	public void timesAreReadAsSecondsOrAsHms() throws ParseException
	{
		// Whitespace around plain seconds is accepted; 00:01:30 is 1 min 30 s, or 90 s; formatting
		// with true gives hh:mm:ss with two decimals.
		assertEquals(90.0, TimeSeriesCardPanel.parseTime(" 90 "), 1e-9);
		assertEquals(90.0, TimeSeriesCardPanel.parseTime("00:01:30"), 1e-9);
		assertEquals("00:01:30.00", TimeSeriesCardPanel.formatTime(90.0, true));
	}

	@Test
	public void secondsShownUnderACommaLocaleAreReadBack() throws ParseException
	{
		Locale before = Locale.getDefault();
		// Under GERMANY the decimal mark is a comma, so parseTime must read back the comma that
		// formatTime writes; the default locale is restored in finally for later tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			assertEquals(90.5, TimeSeriesCardPanel.parseTime(TimeSeriesCardPanel.formatTime(90.5, false)), 1e-9);
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	@Test
	public void pointsAddedOnTheCardAreSelectedAndGoToTheScanSetup() throws Exception
	{
		TemporaryHome.use();
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.getPlateMap().getTimeSchedule().setEnabled(true);
		ProtocolConfig.setCurrentProtocol(protocol);
		TimeSeriesCardPanel card = new TimeSeriesCardPanel(null, null, "Time Series");
		card.updateGuiInfoFromProtocol();
		// the interval is the spinner's 60 s; Add twice
		for (int i = 0; i < 2; i++)
			_addButton(card).doClick();
		// Every point the two Adds created must be selected.
		for (TimePoint point : protocol.getPlateMap().getTimeSchedule().getTimes().getTimes())
			assertTrue(point.isSelected());
		ScanSetupInfo setup = new ScanSetupInfo(protocol);
		card.updateScanSetupInfoFromGUI(setup);
		assertEquals(2, setup.getTimeSeriesList().size());
		// Index 1 is the second point, one 60 s interval after the first.
		assertEquals(60.0, setup.getTimeSeriesList().get(1).getPlannedAcqTime_sec(), 1e-9);
		// With no mode chosen on the card, the scan setup gets single-well mode.
		assertEquals(ScanSetupInfo.TIME_SERIES_SCAN_MODE_SINGLE_WELL, setup.getTimeSeriesScanMode());
	}

	private static JButton _addButton(Container c)
	{
		for (Component child : c.getComponents())
		{
			// Depth-first search for the first button whose text is exactly Add; a null text does
			// not match.
			JButton found = child instanceof JButton && "Add".equals(((JButton) child).getText()) ? (JButton) child
					: (child instanceof Container ? _addButton((Container) child) : null);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test(expected = ParseException.class)
	public void aNegativeTimeIsRefused() throws ParseException
	{
		// A leading minus must be refused with a ParseException, which the annotation expects.
		TimeSeriesCardPanel.parseTime("-1");
	}

	@Test
	public void modeNamesAreMatchedIgnoringCaseAndUnknownOnesAreTheFirst()
	{
		// Lowercase burst matches at index 3, and an unknown name falls back to index 0.
		assertEquals(3, TimeSeriesCardPanel.findModeIndex("burst"));
		assertEquals(0, TimeSeriesCardPanel.findModeIndex("no such mode"));
	}
}
