/*
 * Holds a browser name, an optional browser program path and an address, and opens the address
 * when asked, trying three ways to launch in a fixed order. Subclasses add only constructors,
 * defaults and equality, and the name is also the display text.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * An address of the configuration for one browser, as HelpUrl and DownloadUrl hold it. An entry
 * without a browser program opens the address in the system's default browser.
 */
public abstract class BrowserUrl
{
	private final String m_Name;
	private final String m_BrowserPath;
	private final String m_Url;

	/**
	 * @param name the browser's name, as the user's preferences store it
	 * @param browserPath the browser program, or null or empty for the system's default browser
	 * @param url the address to open
	 */
	protected BrowserUrl(String name, String browserPath, String url)
	{
		m_Name = name;
		m_BrowserPath = browserPath;
		m_Url = url;
	}

	public String getName()
	{
		return m_Name;
	}

	/**
	 * Starts the browser program with the address, or, without one, hands the address to the
	 * desktop; where the desktop cannot browse, xdg-open is run. A failure is logged and shown to
	 * the user.
	 */
	public void launchBrowser(BoxerAppWindow mainFrame)
	{
		try
		{
			// A path that is blank or names no existing file falls through to the desktop route,
			// so a stale program setting quietly uses the default browser instead.
			if (m_BrowserPath != null && m_BrowserPath.trim().length() > 0 && new File(m_BrowserPath).exists())
			{
				// The address is passed as its own argument, not through a shell, and start
				// returns at once without waiting for the browser.
				new ProcessBuilder(m_BrowserPath, m_Url).start();
			}
			else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				// An address that is not a valid URI throws here and ends in the error dialog
				// below.
				Desktop.getDesktop().browse(new URI(m_Url));
			}
			else
			{
				new ProcessBuilder("xdg-open", m_Url).start();
			}
		}
		catch (Exception e)
		{
			Debug.warn("Failed to open " + m_Url, e);
			JOptionPane.showMessageDialog(mainFrame, "Failed to open " + m_Url + "\n" + e.getMessage(), "Browser",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The combo box of the preferences dialog shows the browser's name.
	 */
	@Override
	public String toString()
	{
		return m_Name;
	}
}
