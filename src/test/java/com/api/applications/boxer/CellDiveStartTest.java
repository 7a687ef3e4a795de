/*
 * Tests program start-up end to end. Each test launches a separate JVM that runs the program's
 * main and then prints its state as prefixed key=value lines, which this side parses into a map
 * and checks. One test has an instrument server listening on the configured port and expects an
 * online start. The other configures a port where nothing listens and expects an offline start
 * with an error dialog. Both click the mode buttons and check the display mode that results.
 */
package com.api.applications.boxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.components.BoxerToolBarModeToggleActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.managers.ScanManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program through CellDive.main in a JVM of its own (its parts are singletons), with a
 * fresh home whose site configuration points the instrument port at the test's port.
 */
public class CellDiveStartTest
{
	/**
	 * Marks the report lines so that ProgramDriver.run can pick them out of the child's mixed
	 * output.
	 */
	private static final String PREFIX = "START:";
	private static final String SETUP = String.valueOf(BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT);
	private static final String SCANNING = String.valueOf(BoxerAppWindow.DISPLAY_MODE_ACQUISITION);

	@Rule
	public TemporaryFolder m_Home = new TemporaryFolder();

	@Test
	public void startsConnectedToTheInstrumentStandIn() throws Exception
	{
		try (ServerSocket instrument = TemporaryHome.startInstrument(m_Home.getRoot(), ""))
		{
			Map<String, String> r = _start("Analyst", "-test");
			assertEquals(r.toString(), "true", r.get("online"));
			assertFalse(r.get("dialogs"), r.get("dialogs").contains("Error Message"));
			assertEquals("true", r.get("testMode"));
			// an analyst starts in Scanning mode
			assertEquals(SCANNING, r.get("mode"));
			assertEquals(SETUP, r.get("afterSetup"));
		}
	}

	@Test
	public void startsOfflineWhenNoInstrumentAnswers() throws Exception
	{
		int port;
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Binding port 0 and closing the socket straight away yields a free port that nothing
			// listens on.
			port = unused.getLocalPort();
		}
		TemporaryHome.writeSettings(m_Home.getRoot(), "<scanner_port>" + port + "</scanner_port>");
		Map<String, String> r = _start(null);
		assertEquals(r.toString(), "false", r.get("online"));
		assertTrue(r.get("dialogs"), r.get("dialogs").contains("Error Message"));
		assertTrue(r.get("status"), r.get("status").contains("disconnected from the instrument"));
		assertEquals(SETUP, r.get("mode"));
		assertEquals(SCANNING, r.get("afterScanning"));
		assertEquals(SETUP, r.get("afterSetup"));
	}

	/**
	 * Runs Start in a new JVM and returns what it reports; every start must show the main window.
	 */
	private Map<String, String> _start(String role, String... args) throws Exception
	{
		ProcessBuilder pb = ProgramDriver.command(m_Home.getRoot(), Start.class, args);
		// The role variable is removed first, so a value inherited from the test's own environment
		// cannot affect the start; it is set only when a role is given.
		pb.environment().remove(IncellConstants.GE_ACCESS_NAME);
		if (role != null)
		{
			pb.environment().put(IncellConstants.GE_ACCESS_NAME, role);
		}
		ProgramDriver.Report result = ProgramDriver.run(pb, PREFIX);
		// A missing title means the child never reached its report, for example because the
		// watchdog halted it; the log tail shows why.
		assertTrue("the program did not start:\n" + result.m_Log, result.containsKey("title"));
		assertTrue(result.get("title"), result.get("title").startsWith(CellDiveConstants.APP_NAME + " - "));
		return result;
	}

	/**
	 * The program's main, then a report of the main window and its mode buttons. A program not up
	 * in time reports the dialogs it shows instead.
	 */
	public static final class Start
	{
		public static void main(String[] args) throws Exception
		{
			// Halts this JVM after 150 seconds, so a start stuck in a dialog cannot hang the
			// build.
			ProgramDriver.watchdog(PREFIX, 150000);
			CellDive.main(args);
			StringBuilder out = new StringBuilder();
			// The window is read and its buttons clicked on the event thread, and invokeAndWait
			// holds back the printing until every step has run.
			SwingUtilities.invokeAndWait(() -> {
				BoxerAppWindow window = BoxerAppWindow.getSharedInstance();
				out.append(PREFIX + "online=" + ScanManager.getSharedInstance().isOnLine() + "\n");
				out.append(PREFIX + "testMode=" + BaseApplication.isTestMode() + "\n");
				out.append(PREFIX + "dialogs=" + ProgramDriver.dialogs() + "\n");
				out.append(PREFIX + "status=" + ProgramDriver.find(window, IUIStatusLabel.class, null).getText() + "\n");
				out.append(PREFIX + "mode=" + window.getCurrentDisplayMode() + "\n");
				ProgramDriver.find(window, BoxerToolBarModeToggleActionButton.class, "Scanning").doClick();
				out.append(PREFIX + "afterScanning=" + window.getCurrentDisplayMode() + "\n");
				ProgramDriver.find(window, BoxerToolBarModeToggleActionButton.class, "Setup").doClick();
				out.append(PREFIX + "afterSetup=" + window.getCurrentDisplayMode() + "\n");
				out.append(PREFIX + "title=" + window.getTitle() + "\n");
			});
			System.out.print(out);
			System.out.flush();
			// halt skips shutdown hooks and ends the JVM with status 0, even if the program left
			// windows or threads running.
			Runtime.getRuntime().halt(0);
		}
	}
}
