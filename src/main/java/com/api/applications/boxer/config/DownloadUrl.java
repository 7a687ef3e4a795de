package com.api.applications.boxer.config;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

/**
 * The download site's address for one browser of the configuration. The preferences dialog lists
 * these entries by browser name; an entry without a browser program opens the address in the
 * system's default browser.
 */
public class DownloadUrl
{
	private final String m_Name;
	private final String m_BrowserPath;
	private final String m_Url;

	/**
	 * @param name the browser's name, as the user's preferences store it
	 * @param browserPath the browser program, or null or empty for the system's default browser
	 * @param url the address to open
	 */
	public DownloadUrl(String name, String browserPath, String url)
	{
		m_Name = name;
		m_BrowserPath = browserPath;
		m_Url = url;
	}

	/**
	 * The configured download address in the system's default browser.
	 */
	public static DownloadUrl getDefaultDownloadUrl()
	{
		return new DownloadUrl("Default", null, BoxerConfigEngine.getSharedInstance().getAppConfig().getDefaultDownloadUrlAddress());
	}

	public String getName()
	{
		return m_Name;
	}

	/**
	 * Opens the address; a failure is logged and shown to the user.
	 */
	public void launchBrowser(BoxerAppWindow mainFrame)
	{
		HelpUrl.launch(mainFrame, m_BrowserPath, m_Url);
	}

	/**
	 * The combo box of the preferences dialog shows the browser's name.
	 */
	@Override
	public String toString()
	{
		return m_Name;
	}

	/**
	 * Entries are equal by browser name, so the dialog can select the one the preferences name.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof DownloadUrl))
			return false;
		String otherName = ((DownloadUrl) obj).m_Name;
		return m_Name == null ? otherName == null : m_Name.equals(otherName);
	}

	@Override
	public int hashCode()
	{
		return m_Name == null ? 0 : m_Name.hashCode();
	}
}
