package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import instrumentserver.InstrumentControlServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The main program, started once in this test run as its main does, connected to the instrument
 * stand-in on a free local port; its home is a temporary folder whose site settings name that port.
 */
public final class RunningProgram
{
	private RunningProgram()
	{
	}

	public static synchronized BoxerAppWindow window() throws Exception
	{
		if (!BoxerAppWindow.isReady())
		{
			final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			Thread server = new Thread(() -> new InstrumentControlServer().serve(socket), "instrument stand-in");
			server.setDaemon(true);
			server.start();
			File home = Files.createTempDirectory("program-home").toFile();
			File site = new File(home, ".boxer/shared/" + BoxerConfigEngine.CONFIG_FILE_NAME);
			site.getParentFile().mkdirs();
			Files.write(site.toPath(), ("<BoxerConfiguration><scanner_host_name>localhost</scanner_host_name><scanner_port>"
					+ socket.getLocalPort() + "</scanner_port></BoxerConfiguration>").getBytes(StandardCharsets.UTF_8));
			System.setProperty("user.home", home.getPath());
			// another test of this run may have read the settings already
			if (BoxerConfigEngine.isReady())
				BoxerConfigEngine.getSharedInstance().getAppConfig().load(site);
			new CellDive(new String[0]);
		}
		return BoxerAppWindow.getSharedInstance();
	}
}
