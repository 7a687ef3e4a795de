package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File/New, File/Save As and File/Open of the main window's menu bar, as the user uses them: a new
 * protocol saved under a name is read back by Open. The program runs in a JVM of its own with a
 * fresh home, connected to the instrument stand-in; file choosers are answered with the test's
 * file and message boxes are acknowledged.
 */
public class ProtocolFileActionsTest
{
	private static final String PREFIX = "FLOW:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void newThenSaveAsWritesAProtocolThatOpenReadsBack() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File saved = new File(m_Folder.newFolder("protocols"), "ActionsFlow.xaqp");
		Map<String, String> r = new HashMap<String, String>();
		StringBuilder output = new StringBuilder();
		try (ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
		{
			Thread server = new Thread(() -> new InstrumentControlServer().serve(socket));
			server.setDaemon(true);
			server.start();
			File shared = new File(home, ".boxer/shared");
			assertTrue(shared.mkdirs());
			Files.write(new File(shared, "boxer_config.xml").toPath(), ("<BoxerConfiguration><scanner_host_name>localhost</scanner_host_name><scanner_port>"
					+ socket.getLocalPort() + "</scanner_port></BoxerConfiguration>").getBytes(StandardCharsets.UTF_8));
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home, "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Flow.class.getName(), saved.getPath())
					.redirectErrorStream(true);
			Process p = pb.start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
			{
				for (String line; (line = in.readLine()) != null;)
				{
					output.append(line).append('\n');
					int eq = line.indexOf('=');
					if (line.startsWith(PREFIX) && eq > 0)
						r.put(line.substring(PREFIX.length(), eq), line.substring(eq + 1));
				}
			}
			p.waitFor();
		}
		String log = output.substring(Math.max(0, output.length() - 4000));
		assertTrue("the flow did not finish:\n" + log, r.containsKey("opened"));
		assertTrue("Save As wrote no file", saved.isFile() && saved.length() > 0);
		assertEquals(log, "ActionsFlow", r.get("savedName"));
		assertNotEquals(saved.getAbsolutePath(), r.get("newFile"));
		assertEquals("ActionsFlow", r.get("openedName"));
		assertEquals(saved.getAbsolutePath(), r.get("opened"));
	}

	/** The program's main, then New, Save As, New and Open through the File menu. */
	public static final class Flow
	{
		private static volatile File s_ChosenFile;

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
			Timer driver = new Timer(200, e -> _answerDialogs());
			driver.start();
			CellDive.main(new String[0]);
			File saved = new File(args[0]);
			_click("New");
			s_ChosenFile = saved;
			_click("Save As...");
			s_ChosenFile = null;
			System.out.println(PREFIX + "savedName=" + ProtocolConfig.getCurrentProtocol().getNameP());
			_click("New");
			System.out.println(PREFIX + "newFile=" + _file(ProtocolConfig.getCurrentProtocol()));
			s_ChosenFile = saved;
			_click("Open");
			System.out.println(PREFIX + "openedName=" + ProtocolConfig.getCurrentProtocol().getNameP());
			System.out.println(PREFIX + "opened=" + _file(ProtocolConfig.getCurrentProtocol()));
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}

		private static String _file(AcquisitionProtocol protocol)
		{
			return protocol.getFileP() == null ? null : protocol.getFileP().getAbsolutePath();
		}

		/** Clicks the File menu item on the event thread; modal dialogs are answered meanwhile. */
		private static void _click(String text) throws Exception
		{
			SwingUtilities.invokeAndWait(() -> {
				JMenu fileMenu = BoxerAppWindow.getSharedInstance().getBoxerMenuBar().getMenu(0);
				for (Component item : fileMenu.getMenuComponents())
				{
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
					{
						((AbstractButton) item).doClick();
						return;
					}
				}
				throw new AssertionError("No File menu item " + text);
			});
		}

		/** Choosers take s_ChosenFile; messages are acknowledged with their first option. */
		private static void _answerDialogs()
		{
			for (Window window : Window.getWindows())
			{
				if (!(window instanceof JDialog) || !window.isShowing())
					continue;
				JFileChooser chooser = _find(((JDialog) window).getContentPane(), JFileChooser.class);
				if (chooser != null && s_ChosenFile != null)
				{
					chooser.setSelectedFile(s_ChosenFile);
					chooser.approveSelection();
					continue;
				}
				JOptionPane pane = _find(((JDialog) window).getContentPane(), JOptionPane.class);
				if (pane != null)
				{
					System.out.println(PREFIX + "message " + ((JDialog) window).getTitle() + ": " + pane.getMessage());
					Object[] options = pane.getOptions();
					pane.setValue((options != null && options.length > 0) ? options[0] : Integer.valueOf(JOptionPane.OK_OPTION));
					window.setVisible(false);
				}
			}
		}

		private static String _dialogs()
		{
			StringBuilder titles = new StringBuilder();
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof Dialog)
					titles.append('[').append(((Dialog) w).getTitle()).append(']');
			}
			return titles.toString();
		}

		private static <T> T _find(Container container, Class<T> type)
		{
			for (Component c : container.getComponents())
			{
				if (type.isInstance(c))
					return type.cast(c);
				T found = c instanceof Container ? _find((Container) c, type) : null;
				if (found != null)
					return found;
			}
			return null;
		}
	}
}
