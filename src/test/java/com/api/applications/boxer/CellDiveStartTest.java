package com.api.applications.boxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.components.BoxerToolBarModeToggleActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.managers.ScanManager;

import instrumentserver.InstrumentControlServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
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
	private static final String PREFIX = "START:";
	private static final String SETUP = String.valueOf(BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT);
	private static final String SCANNING = String.valueOf(BoxerAppWindow.DISPLAY_MODE_ACQUISITION);

	@Rule
	public TemporaryFolder m_Home = new TemporaryFolder();

	@Test
	public void startsConnectedToTheInstrumentStandIn() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
		{
			Thread server = new Thread(() -> new InstrumentControlServer().serve(socket));
			server.setDaemon(true);
			server.start();
			Map<String, String> r = _start(socket.getLocalPort(), "Analyst", "-test");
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
			port = unused.getLocalPort();
		}
		Map<String, String> r = _start(port, null);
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
	private Map<String, String> _start(int port, String role, String... args) throws Exception
	{
		File shared = new File(m_Home.getRoot(), ".boxer/shared");
		assertTrue(shared.mkdirs());
		Files.write(new File(shared, "boxer_config.xml").toPath(), ("<BoxerConfiguration><scanner_host_name>localhost</scanner_host_name><scanner_port>"
				+ port + "</scanner_port></BoxerConfiguration>").getBytes(StandardCharsets.UTF_8));
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + m_Home.getRoot(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Start.class.getName() };
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.command().addAll(java.util.Arrays.asList(args));
		pb.environment().remove(IncellConstants.GE_ACCESS_NAME);
		if (role != null)
		{
			pb.environment().put(IncellConstants.GE_ACCESS_NAME, role);
		}
		Process p = pb.start();
		Map<String, String> result = new HashMap<String, String>();
		StringBuilder output = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				output.append(line).append('\n');
				int eq = line.indexOf('=');
				if (line.startsWith(PREFIX) && eq > 0)
				{
					result.put(line.substring(PREFIX.length(), eq), line.substring(eq + 1));
				}
			}
		}
		p.waitFor();
		assertTrue("the program did not start:\n" + output.substring(Math.max(0, output.length() - 4000)), result.containsKey("title"));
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
			Thread watchdog = new Thread(() -> {
				try
				{
					Thread.sleep(150000);
					System.out.println(PREFIX + "timeout=" + _dialogs());
					Runtime.getRuntime().halt(2);
				}
				catch (InterruptedException e)
				{
					// not reached: the program halts first
				}
			});
			watchdog.setDaemon(true);
			watchdog.start();
			CellDive.main(args);
			StringBuilder out = new StringBuilder();
			SwingUtilities.invokeAndWait(() -> {
				BoxerAppWindow window = BoxerAppWindow.getSharedInstance();
				out.append(PREFIX + "online=" + ScanManager.getSharedInstance().isOnLine() + "\n");
				out.append(PREFIX + "testMode=" + BaseApplication.isTestMode() + "\n");
				out.append(PREFIX + "dialogs=" + _dialogs() + "\n");
				out.append(PREFIX + "status=" + _find(window, IUIStatusLabel.class, null).getText() + "\n");
				out.append(PREFIX + "mode=" + window.getCurrentDisplayMode() + "\n");
				_find(window, BoxerToolBarModeToggleActionButton.class, "Scanning").doClick();
				out.append(PREFIX + "afterScanning=" + window.getCurrentDisplayMode() + "\n");
				_find(window, BoxerToolBarModeToggleActionButton.class, "Setup").doClick();
				out.append(PREFIX + "afterSetup=" + window.getCurrentDisplayMode() + "\n");
				out.append(PREFIX + "title=" + window.getTitle() + "\n");
			});
			System.out.print(out);
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}

		private static String _dialogs()
		{
			StringBuilder titles = new StringBuilder();
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof Dialog)
				{
					titles.append('[').append(((Dialog) w).getTitle()).append(']');
				}
			}
			return titles.toString();
		}

		private static <T extends Component> T _find(Container parent, Class<T> type, String text)
		{
			for (Component c : parent.getComponents())
			{
				if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				{
					return type.cast(c);
				}
				T found = c instanceof Container ? _find((Container) c, type, text) : null;
				if (found != null)
				{
					return found;
				}
			}
			return null;
		}
	}
}
