/*
 * Binds the help pages' address to a browser entry; the launching itself comes from BrowserUrl.
 */
package com.api.applications.boxer.config;

/**
 * The help pages' address for one browser of the configuration.
 */
public class HelpUrl extends BrowserUrl
{
	public HelpUrl(String name, String browserPath, String url)
	{
		super(name, browserPath, url);
	}

	/**
	 * The configured help address in the system's default browser.
	 */
	public static HelpUrl getDefaultHelpUrl()
	{
		// The address is read from the shared configuration on each call.
		return new HelpUrl("Default", null, BoxerConfigEngine.getSharedInstance().getAppConfig().getDefaultHelpUrlAddress());
	}
}
