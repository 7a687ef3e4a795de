/*
 * Starts the program in a separate JVM through ProgramDriver.run with a fresh temporary home and
 * runs one of the nested main classes there. The parent reads back the key=value lines the child
 * prints under PREFIX as a Report. Each flow starts the program and drives the File menu through
 * Flow._click, while ProgramDriver.s_ChosenFile answers the file choosers. It then prints its
 * findings and halts the JVM. Most tests hold a socket from TemporaryHome.startInstrument open for
 * the whole run; the offline test instead writes a port that nothing listens on.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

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
	/**
	 * The child uses the same value to print its report lines and dialog messages, which the
	 * parent parses and searches by it.
	 */
	private static final String PREFIX = "FLOW:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void newThenSaveAsWritesAProtocolThatOpenReadsBack() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File saved = new File(m_Folder.newFolder("protocols"), "ActionsFlow.xaqp");
		ProgramDriver.Report r;
		// try-with-resources closes the socket only after run returns, so it stays open for the
		// child's whole run.
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, Flow.class, saved.getPath()), PREFIX);
		}
		// The opened key is printed only after the second Open has returned, so its absence shows
		// where the flow stopped, and the log explains why.
		assertTrue("the flow did not finish:\n" + r.m_Log, r.containsKey("opened"));
		assertTrue("Save As wrote no file", saved.isFile() && saved.length() > 0);
		assertEquals(r.m_Log, "ActionsFlow", r.get("savedName"));
		// After the second New the current protocol must no longer point at the saved file, so the
		// later opened check shows that Open set it, not New.
		assertNotEquals(saved.getAbsolutePath(), r.get("newFile"));
		assertEquals("ActionsFlow", r.get("openedName"));
		assertEquals(saved.getAbsolutePath(), r.get("opened"));
	}

	@Test
	public void offlineOpenKeepsABrightfieldChannel() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File saved = new File(m_Folder.newFolder("protocols"), "Brightfield.xaqp");
		int port;
		// Binds a free loopback port and closes it at once, so the port written into the settings
		// most likely has no listener and the program starts offline.
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = unused.getLocalPort();
		}
		TemporaryHome.writeSettings(home, "<scanner_port>" + port + "</scanner_port>");
		// Two channels given as ex|em replace the new protocol's channels before Save As; the
		// first has Brightfield excitation.
		ProgramDriver.Report r = ProgramDriver.run(ProgramDriver.command(home, Flow.class, saved.getPath(), "Brightfield|DAPI", "FITC|FITC"), PREFIX);
		// Both channels must come back from Save As and Open in the same order, printed as "ex |
		// em".
		assertEquals(r.m_Log, "[Brightfield | DAPI, FITC | FITC]", r.get("openedChannels"));
		assertFalse(r.m_Log, r.m_Log.contains("Invalid wavelengths"));
	}

	@Test
	public void administratorsLockIsWrittenByTheFirstSave() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File saved = new File(m_Folder.newFolder("protocols"), "Locked.xaqp");
		ProgramDriver.Report r;
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			ProcessBuilder command = ProgramDriver.command(home, LockFlow.class, saved.getPath());
			// Sets access=Administrator only in the child's environment; the test JVM's own
			// environment is unchanged.
			command.environment().put("access", "Administrator");
			r = ProgramDriver.run(command, PREFIX);
		}
		// The child prints true when the saved file holds the current protocol's lock fingerprint.
		assertEquals(r.m_Log, "true", r.get("savedLocked"));
	}

	@Test
	public void invalidFileOpenedShowsTheNewProtocolItLeaves() throws Exception
	{
		File home = m_Folder.newFolder("home");
		File folder = m_Folder.newFolder("protocols");
		File saved = new File(folder, "Valid.xaqp");
		File junk = new File(folder, "Junk.xaqp");
		// The file holds bytes that are no protocol, so the second Open has to refuse it.
		Files.write(junk.toPath(), "garbage".getBytes(StandardCharsets.ISO_8859_1));
		ProgramDriver.Report r;
		try (ServerSocket instrument = TemporaryHome.startInstrument(home, ""))
		{
			r = ProgramDriver.run(ProgramDriver.command(home, InvalidOpenFlow.class, saved.getPath(), junk.getPath()), PREFIX);
		}
		// Refusing the junk file must show the Invalid protocol message and leave New as the
		// current protocol and as the name in the window title.
		assertTrue(r.m_Log, r.m_Log.contains("FLOW:message Invalid protocol"));
		assertEquals(r.m_Log, "Cell DIVE - 7.4: New", r.get("title"));
		assertEquals("New", r.get("current"));
	}

	/**
	 * The program's main, then New, Save As and Open of a valid protocol, then Open of a file that
	 * holds no protocol.
	 */
	public static final class InvalidOpenFlow
	{
		public static void main(String[] args) throws Exception
		{
			// The watchdog and dialog answering are set up before the program's main, so they are
			// in place for anything its startup shows.
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, null);
			CellDive.main(new String[0]);
			Flow._click("New");
			ProgramDriver.s_ChosenFile = new File(args[0]);
			Flow._click("Save As...");
			// s_ChosenFile still holds the saved file from Save As, so this Open reopens the valid
			// protocol before the junk file is tried.
			Flow._click("Open");
			ProgramDriver.s_ChosenFile = new File(args[1]);
			Flow._click("Open");
			System.out.println(PREFIX + "title=" + BoxerAppWindow.getSharedInstance().getTitle());
			System.out.println(PREFIX + "current=" + ProtocolConfig.getCurrentProtocol().getNameP());
			System.out.flush();
			// Output is flushed first so the report lines reach the parent; halt then ends the JVM
			// without running shutdown hooks, so the program's windows and threads cannot keep it
			// alive.
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * The program's main as an Administrator, then New and Save As through the File menu, the
	 * Protocol Info card's "Lock protocol" ticked, and Save.
	 */
	public static final class LockFlow
	{
		public static void main(String[] args) throws Exception
		{
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, null);
			CellDive.main(new String[0]);
			File saved = new File(args[0]);
			Flow._click("New");
			ProgramDriver.s_ChosenFile = saved;
			Flow._click("Save As...");
			ProgramDriver.s_ChosenFile = null;
			// The checkbox is found by its text and ticked after Save As, so the following Save is
			// the first save made with the lock ticked.
			SwingUtilities.invokeAndWait(() -> ProgramDriver.find(BoxerAppWindow.getSharedInstance(), JCheckBox.class, "Lock protocol").doClick());
			Flow._click("Save");
			String locked = PasswordManager.getSharedInstance().getLockedProtocolFingerPrint(ProtocolConfig.getCurrentProtocol());
			// Reading as ISO-8859-1 decodes every byte; the attribute must carry the fingerprint
			// that PasswordManager reports for the current protocol.
			String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
			System.out.println(PREFIX + "savedLocked=" + text.contains("fingerprint=\"" + locked + "\""));
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * The program's main, then New, Save As, New and Open through the File menu; channels given
	 * as "ex|em" replace the new protocol's before Save As.
	 */
	public static final class Flow
	{
		public static void main(String[] args) throws Exception
		{
			ProgramDriver.watchdog(PREFIX, 150000);
			ProgramDriver.answerDialogs(PREFIX, null);
			CellDive.main(new String[0]);
			File saved = new File(args[0]);
			_click("New");
			// Each argument after the file is one channel, and argument i becomes channel index i
			// - 1.
			if (args.length > 1)
			{
				ArrayList<Wavelength> channels = new ArrayList<>();
				for (int i = 1; i < args.length; i++)
					channels.add(Wavelength.getDefaultWavelength(i - 1, args[i].split("\\|")[0], args[i].split("\\|")[1]));
				// The channels are replaced on the event thread, like the menu actions.
				SwingUtilities.invokeAndWait(() -> ProtocolConfig.getCurrentProtocol().setWavelengths(channels));
			}
			ProgramDriver.s_ChosenFile = saved;
			_click("Save As...");
			// Cleared so the following New is not answered with the saved file; it is set again
			// for Open.
			ProgramDriver.s_ChosenFile = null;
			System.out.println(PREFIX + "savedName=" + ProtocolConfig.getCurrentProtocol().getNameP());
			_click("New");
			System.out.println(PREFIX + "newFile=" + _file(ProtocolConfig.getCurrentProtocol()));
			ProgramDriver.s_ChosenFile = saved;
			_click("Open");
			System.out.println(PREFIX + "openedName=" + ProtocolConfig.getCurrentProtocol().getNameP());
			System.out.println(PREFIX + "opened=" + _file(ProtocolConfig.getCurrentProtocol()));
			ArrayList<String> opened = new ArrayList<>();
			for (Wavelength w : ProtocolConfig.getCurrentProtocol().getWavelengths())
				opened.add(w.getExFilterName() + " | " + w.getEmFilterName());
			System.out.println(PREFIX + "openedChannels=" + opened);
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}

		private static String _file(AcquisitionProtocol protocol)
		{
			// Returns null when the protocol has no file yet, which the string concatenation
			// prints as null.
			return protocol.getFileP() == null ? null : protocol.getFileP().getAbsolutePath();
		}

		/** Clicks the File menu item on the event thread; modal dialogs are answered meanwhile. */
		static void _click(String text) throws Exception
		{
			// invokeAndWait holds the caller until the click, including any modal loop it enters,
			// has returned, so the next step sees its result.
			SwingUtilities.invokeAndWait(() -> ProgramDriver.fileMenuItem(text).doClick());
		}
	}
}
