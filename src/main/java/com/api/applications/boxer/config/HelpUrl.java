package com.api.applications.boxer.config;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * The help pages' address for one browser of the configuration. An entry without a browser
 * program opens the address in the system's default browser.
 */
public class HelpUrl
{
	private final String m_Name;
	private final String m_BrowserPath;
	private final String m_Url;

	/**
	 * @param name the browser's name, as the user's preferences store it
	 * @param browserPath the browser program, or null or empty for the system's default browser
	 * @param url the address to open
	 */
	public HelpUrl(String name, String browserPath, String url)
	{
		m_Name = name;
		m_BrowserPath = browserPath;
		m_Url = url;
	}

	/**
	 * The configured help address in the system's default browser.
	 */
	public static HelpUrl getDefaultHelpUrl()
	{
		return new HelpUrl("Default", null, BoxerConfigEngine.getSharedInstance().getAppConfig().getDefaultHelpUrlAddress());
	}

	/**
	 * Opens the address; a failure is logged and shown to the user.
	 */
	public void launchBrowser(BoxerAppWindow mainFrame)
	{
		launch(mainFrame, m_BrowserPath, m_Url);
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	/**
	 * Starts the browser program with the address, or, without one, hands the address to the
	 * desktop; where the desktop cannot browse, xdg-open is run.
	 */
	static void launch(BoxerAppWindow mainFrame, String browserPath, String url)
	{
		try
		{
			if (browserPath != null && browserPath.trim().length() > 0 && new File(browserPath).exists())
			{
				new ProcessBuilder(browserPath, url).start();
			}
			else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
			}
			else
			{
				new ProcessBuilder("xdg-open", url).start();
			}
		}
		catch (Exception e)
		{
			Debug.warn("Failed to open " + url, e);
			JOptionPane.showMessageDialog(mainFrame, "Failed to open " + url + "\n" + e.getMessage(), "Browser",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
