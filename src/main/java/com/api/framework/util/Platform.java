/*
 * Works out the operating system from the os.name system property and the folders from user.dir
 * and user.home. Every answer is computed again on each call, with no caching. The desktop folder
 * and the desktop-installation check look at the file system, so their answers follow the disk as
 * it is at call time.
 */
package com.api.framework.util;

import java.io.File;

/**
 * Answers which operating system the program runs on and where its folders are. The application
 * folder is the working folder the program was started in, the home folder is the user's home, and
 * the desktop folder is the Desktop under the home, or the home itself where there is none.
 */
public class Platform
{
	/**
	 * Values of getPlatform().
	 */
	private static final int PLATFORM_WINDOWS = 0;
	private static final int PLATFORM_MAC = 1;
	private static final int PLATFORM_LINUX = 2;

	/**
	 * Name of the file in the application folder that marks a desktop (offline analysis)
	 * installation, one that drives no instrument.
	 */
	private static final String DESKTOP_INSTALLATION_MARKER = "desktop_installation";

	public static int getPlatform()
	{
		// The empty default and the lower-casing keep a missing property from throwing and make
		// the prefix tests ignore case; e.g. "Windows 10" gives PLATFORM_WINDOWS and "Mac OS X"
		// gives PLATFORM_MAC.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
		{
			return PLATFORM_WINDOWS;
		}
		if (os.startsWith("mac"))
		{
			return PLATFORM_MAC;
		}
		// Every other name, an empty one included, counts as Linux.
		return PLATFORM_LINUX;
	}

	public static String getApplicationDir()
	{
		return new File(System.getProperty("user.dir", ".")).getAbsolutePath();
	}

	public static String getHomeDir()
	{
		// When user.home is unset, the home folder is the application folder.
		return new File(System.getProperty("user.home", getApplicationDir())).getAbsolutePath();
	}

	public static String getDesktopDir()
	{
		File desktop = new File(getHomeDir(), "Desktop");
		return desktop.isDirectory() ? desktop.getAbsolutePath() : getHomeDir();
	}

	public static boolean isDesktopInstallation()
	{
		return new File(getApplicationDir(), DESKTOP_INSTALLATION_MARKER).exists();
	}

	/**
	 * True when the Java virtual machine is a 64-bit one.
	 */
	public static boolean isRunning64BitMode()
	{
		// The data model property is read first. Only when the JVM does not set it does the
		// architecture name decide, so "amd64" gives true and "x86" gives false.
		String model = System.getProperty("sun.arch.data.model");
		if (model != null)
		{
			return model.contains("64");
		}
		return System.getProperty("os.arch", "").contains("64");
	}
}
