/*
 * Helpers for tests that run the program in a child JVM. On the parent side, they build the launch
 * command and read back prefixed key=value lines. Inside the child, they limit the run time, find
 * Swing components and answer dialogs on a timer. Component searches walk the tree depth-first.
 * Dialog answering and the scan helper must be started before the actions that raise those dialogs
 * or events, and the dialog timer reads s_ChosenFile at each tick.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Drives the program as its user does: finds its components and answers its dialogs. A test that
 * starts the program starts it in a JVM of its own (its parts are singletons), with a home of the
 * test's; the program there reports "key=value" lines under a prefix of the test's.
 */
public final class ProgramDriver
{
	/** The file that the next file chooser takes, or null to leave choosers alone. */
	public static volatile File s_ChosenFile;

	private ProgramDriver()
	{
	}

	/** The command that runs the main class with the test's class path in a new JVM. */
	public static ProcessBuilder command(File home, Class<?> main, String... args)
	{
		// Uses this JVM's own java binary, and sets user.home to the given folder so the child
		// reads and writes its data there.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home, "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
		pb.command().addAll(Arrays.asList(args));
		return pb;
	}

	/** What a program run reported, and the end of its output. */
	@SuppressWarnings("serial")
	public static final class Report extends HashMap<String, String>
	{
		public String m_Log;
	}

	/** Runs the command to its end and collects the lines it reports under the prefix. */
	public static Report run(ProcessBuilder command, String prefix) throws Exception
	{
		Process p = command.start();
		Report report = new Report();
		StringBuilder output = new StringBuilder();
		// Output is read to its end before waitFor, so a child that writes a lot cannot block on a
		// full pipe.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				output.append(line).append('\n');
				int eq = line.indexOf('=');
				// The key runs from after the prefix to the first '=', so a value may contain more
				// '=' signs. Example: with prefix START:, "START:mode=2" stores mode -> 2. A later
				// line with the same key replaces the earlier value.
				if (line.startsWith(prefix) && eq > 0)
					report.put(line.substring(prefix.length(), eq), line.substring(eq + 1));
			}
		}
		p.waitFor();
		// Keeps only the last 4000 characters, enough to show why a start failed without flooding
		// assertion messages.
		report.m_Log = output.substring(Math.max(0, output.length() - 4000));
		return report;
	}

	/**
	 * In the program's JVM: unless interrupted first, halts it after the time, reporting the
	 * dialogs it shows (a failed start waits in one).
	 */
	public static Thread watchdog(String prefix, long millis)
	{
		Thread watchdog = new Thread(() -> {
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException e)
			{
				return;
			}
			// Prints the dialogs shown before halting, so the parent's report gets a timeout key
			// that explains the stall.
			System.out.println(prefix + "timeout=" + dialogs());
			Runtime.getRuntime().halt(2);
		});
		// As a daemon, this thread does not keep the JVM alive when the program ends normally
		// first.
		watchdog.setDaemon(true);
		watchdog.start();
		return watchdog;
	}

	/** The titles of the dialogs shown. */
	public static String dialogs()
	{
		StringBuilder titles = new StringBuilder();
		for (Window w : Window.getWindows())
		{
			if (w.isShowing() && w instanceof Dialog)
				titles.append('[').append(((Dialog) w).getTitle()).append(']');
		}
		return titles.toString();
	}

	/** The first component of the type under the parent; with a text, the button of that text. */
	public static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		for (Component c : parent.getComponents())
		{
			// When text is given, type must be a button type, because each match is cast to
			// AbstractButton to compare its text.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			// Depth-first: a component's descendants are searched before its later siblings.
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The item of the main window's File menu. */
	public static JMenuItem fileMenuItem(String text)
	{
		JMenu fileMenu = BoxerAppWindow.getSharedInstance().getBoxerMenuBar().getMenu(0);
		for (Component item : fileMenu.getMenuComponents())
		{
			if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
				return (JMenuItem) item;
		}
		throw new AssertionError("No File menu item " + text);
	}

	/**
	 * Answers the dialogs shown, every 200 ms: file choosers take s_ChosenFile, a dialog with a
	 * button of the text given (when not null) has it clicked, and messages are reported under the
	 * prefix and acknowledged with their first option.
	 */
	public static void answerDialogs(String prefix, String button)
	{
		// A Swing timer fires on the event thread; this one is never stopped, so it keeps
		// answering dialogs for the rest of the JVM's life.
		new Timer(200, e -> {
			for (Window window : Window.getWindows())
			{
				if (!(window instanceof JDialog) || !window.isShowing())
					continue;
				Container content = ((JDialog) window).getContentPane();
				JFileChooser chooser = find(content, JFileChooser.class, null);
				AbstractButton pressed = (button != null) ? find(content, AbstractButton.class, button) : null;
				JOptionPane pane = find(content, JOptionPane.class, null);
				// Precedence: a file chooser first (only when a file is set), then the named
				// button, then an option pane.
				if (chooser != null && s_ChosenFile != null)
				{
					chooser.setSelectedFile(s_ChosenFile);
					chooser.approveSelection();
				}
				else if (pressed != null)
					pressed.doClick();
				else if (pane != null)
				{
					System.out.println(prefix + "message " + ((JDialog) window).getTitle() + ": " + pane.getMessage());
					Object[] options = pane.getOptions();
					// The pane's value is set to its first option, or to OK when it has no custom
					// options, before the dialog is hidden, so the code that showed it reads that
					// answer.
					pane.setValue((options != null && options.length > 0) ? options[0] : Integer.valueOf(JOptionPane.OK_OPTION));
					window.setVisible(false);
				}
			}
		}).start();
	}

	/**
	 * Scans the main window's protocol through Scan (its Run dialog run) and stops it through Stop
	 * (its question answered Yes) once the first well starts; atFirstWell runs as the program hears
	 * of that well.
	 */
	public static void scanToFirstWellThenStop(final BoxerAppWindow window, String prefix, final Runnable atFirstWell) throws Exception
	{
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The count check makes atFirstWell run only for the first well, even when later well
		// events arrive.
		EventNotifier.addImgAcquisitionEventListener(e -> {
			if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL && started.getCount() > 0)
			{
				atFirstWell.run();
				started.countDown();
			}
			else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED)
				cancelled.countDown();
		});
		// The dialog answerer starts before Scan is clicked, so it can press Run in the dialog
		// that follows.
		answerDialogs(prefix, "Run");
		// invokeAndWait cannot be called from the event thread, so this method must be called from
		// another thread.
		SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "Scan").doClick());
		if (!started.await(60, TimeUnit.SECONDS))
			throw new AssertionError("the scan did not start");
		SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "Stop").doClick());
		if (!cancelled.await(60, TimeUnit.SECONDS))
			throw new AssertionError("the scan did not stop");
	}
}
