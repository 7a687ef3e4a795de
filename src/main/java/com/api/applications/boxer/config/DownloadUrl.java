/*
 * Binds a download address to a browser entry and defines equality by browser name, so entries can
 * be matched in lists.
 */
package com.api.applications.boxer.config;

import java.util.Objects;

/**
 * The download site's address for one browser of the configuration. The preferences dialog lists
 * these entries by browser name.
 */
public class DownloadUrl extends BrowserUrl
{
	public DownloadUrl(String name, String browserPath, String url)
	{
		super(name, browserPath, url);
	}

	/**
	 * The configured download address in the system's default browser.
	 */
	public static DownloadUrl getDefaultDownloadUrl()
	{
		// The address is read from the shared configuration on every call, and the null program
		// sends it to the system's default browser.
		return new DownloadUrl("Default", null, BoxerConfigEngine.getSharedInstance().getAppConfig().getDefaultDownloadUrlAddress());
	}

	/**
	 * Entries are equal by browser name, so the dialog can select the one the preferences name.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DownloadUrl && Objects.equals(getName(), ((DownloadUrl) obj).getName());
	}

	@Override
	public int hashCode()
	{
		// Matches equals: equal names, including two null names, give equal hashes.
		return Objects.hashCode(getName());
	}
}
