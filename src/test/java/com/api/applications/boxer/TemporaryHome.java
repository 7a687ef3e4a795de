/*
 * Prepares a temporary user home for tests that share the application's singletons. use switches
 * user.home once per JVM, starts an instrument server for that home, and clears the singleton
 * fields through reflection so they are rebuilt from the new home. startInstrument and
 * writeSettings also serve tests that launch a child JVM with a home of their own.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.managers.ScanManager;

import instrumentserver.InstrumentControlServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

/**
 * Test set-up for tests that use the application's shared parts. The first call in a JVM makes
 * one temporary home folder for every test of that JVM (user.home, under which BoxerUtil puts the
 * .boxer data folders) and starts the instrument stand-in on a free local port, which the home's
 * site configuration names. When tests share a JVM, shared parts that an earlier test made from a
 * home outside the temporary folder are forgotten, so that they are made again from this one;
 * parts made from another test's temporary home are kept. Each call makes the application when
 * there is none.
 */
public final class TemporaryHome
{
	private static boolean s_Done = false;

	private TemporaryHome()
	{
	}

	public static synchronized void use() throws Exception
	{
		String temp = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
		Object util = _get(BoxerUtil.class);
		// The swap is skipped when the existing BoxerUtil's shared data folder already lies under
		// the temporary directory. s_Done limits the swap to the first call in any case.
		if (!s_Done && (util == null || !((BoxerUtil) util).getUserAppDataDir_shared().startsWith(temp)))
		{
			final Path home = Files.createTempDirectory("boxer-test-home");
			System.setProperty("user.home", home.toString());
			// the user preferences live under this home too, and are written before it is deleted
			final Preferences preferences = Preferences.userRoot();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try
				{
					preferences.flush();
					try (Stream<Path> paths = Files.walk(home))
					{
						// Reverse path order deletes each folder's contents before the folder
						// itself.
						paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					}
				}
				catch (Exception e)
				{
					// left for the system's temporary folder cleaning
				}
			}));
			startInstrument(home.toFile(), "");
			// The dropped scan manager is disconnected, so it is not left connected while a new
			// one is made.
			Object scanManager = _forget(ScanManager.class);
			if (scanManager != null)
				((ScanManager) scanManager).disconnectScanner();
			_forget(PreferenceConfigInfo.class);
			_forget(BoxerConfigEngine.class);
			_forget(BoxerUtil.class);
		}
		s_Done = true;
		if (BaseApplication.getInstance() == null)
			new BaseApplication("IN Cell Analyzer 2200", "boxer_test");
	}

	/**
	 * Starts the instrument stand-in on a free local port, and names that port, with the further
	 * settings given, in the site configuration of the home. Closing the socket stops the stand-in.
	 */
	public static ServerSocket startInstrument(File home, String settings) throws IOException
	{
		// Port 0 asks the system for a free port, binding to loopback keeps the server local, and
		// a backlog of 10 lets several connections wait.
		final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> new InstrumentControlServer().serve(socket), "instrument stand-in");
		// As a daemon, the server thread never keeps the JVM alive.
		server.setDaemon(true);
		server.start();
		writeSettings(home, "<scanner_port>" + socket.getLocalPort() + "</scanner_port>" + settings);
		return socket;
	}

	/** Writes the site configuration of the home, read on top of the shipped one. */
	public static void writeSettings(File home, String settings) throws IOException
	{
		File shared = new File(home, ".boxer/shared");
		shared.mkdirs();
		// The file goes in .boxer/shared under the home, with the settings wrapped in a
		// BoxerConfiguration root element.
		Files.write(new File(shared, BoxerConfigEngine.CONFIG_FILE_NAME).toPath(),
				("<BoxerConfiguration>" + settings + "</BoxerConfiguration>").getBytes(StandardCharsets.UTF_8));
	}

	private static Object _get(Class<?> type) throws Exception
	{
		// Reads the private static s_Instance field that each shared class must declare; a class
		// without it makes this throw NoSuchFieldException.
		Field field = type.getDeclaredField("s_Instance");
		field.setAccessible(true);
		return field.get(null);
	}

	/** Drops the shared instance of the class; returns it. */
	private static Object _forget(Class<?> type) throws Exception
	{
		Object instance = _get(type);
		Field field = type.getDeclaredField("s_Instance");
		field.setAccessible(true);
		field.set(null, null);
		return instance;
	}
}
