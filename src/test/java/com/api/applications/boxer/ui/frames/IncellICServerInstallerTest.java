/*
 * Runs the server installer with user.dir pointing at a temporary folder that holds
 * scanner_software/ and one package file, clicks Next, and polls the report area until the finish
 * message appears. It then checks the copied controller tree for the package file, the
 * installed-package record and the running state, and checks the installer log under the temporary
 * home. user.dir is JVM-wide, so it is restored after each test.
 */
package com.api.applications.boxer.ui.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.icsconnector.utils.StandInController;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer for the Cell DIVE, run against the stand-in controller (serial number CD...): it
 * connects at once, and Next copies the controller package from scanner_software/ to the
 * instrument, installs it there, restarts the control program, and reports it; the steps go to
 * the installer log. About 30 s: the installer's own pauses.
 */
public class IncellICServerInstallerTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	/**
	 * Captured when JUnit creates the instance for a test, before that test changes it.
	 */
	private final String m_UserDir = System.getProperty("user.dir");

	@After
	public void restoreUserDir()
	{
		System.setProperty("user.dir", m_UserDir);
	}

	@Test
	public void theControllerPackageIsInstalledOnTheInstrumentAndReported() throws Exception
	{
		TemporaryHome.use();
		File controller = StandInController.useCopyIn(m_Tmp.newFolder("controller"));
		File software = m_Tmp.newFolder("installer", "scanner_software");
		Files.write(new File(software, "controller-cd-7.4-28238.x86_64.rpm").toPath(), "package".getBytes());
		// Points user.dir at the folder above scanner_software, where the installer looks for the
		// package.
		System.setProperty("user.dir", software.getParent());

		IncellICServerInstaller installer = new IncellICServerInstaller("Cell DIVE");
		SwingUtilities.invokeAndWait(() -> _find(installer, AbstractButton.class, "Next").doClick());
		JTextArea report = _find(installer, JTextArea.class, null);
		// Polls up to 900 times 100 ms, 90 s, which covers the installer's own pauses of about 30
		// s.
		for (int i = 0; i < 900 && !report.getText().startsWith("The installation is finished."); i++)
			Thread.sleep(100);
		installer.dispose();

		assertEquals("The installation is finished.\ncontroller-cd-7.4-28238.x86_64.rpm\nhas been installed on the instrument.", report.getText());
		assertTrue(new File(controller, "usr/local/rpms/controller-cd-7.4-28238.x86_64.rpm").isFile());
		String installed = new String(Files.readAllBytes(new File(controller, "var/lib/rpm/installed").toPath()), StandardCharsets.UTF_8);
		// One line per installed package: the package name, a space, and the file name without
		// .rpm.
		assertEquals("controller-cd controller-cd-7.4-28238.x86_64\n", installed);
		assertEquals("running", StandInController.readValue(controller, "var/run/ics.state"));
		assertTrue(new File(BoxerUtil.getSharedInstance().getLogFolder("Cell DIVE"), "server_installer_log.txt").isFile());
	}

	/** The first component of the type (with the text, for a button) in the frame. */
	private static <T extends Component> T _find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			// The AbstractButton cast runs only when text is given, so text must be null for types
			// that are not buttons. A matching component is returned before its own children are
			// searched.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = _find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
