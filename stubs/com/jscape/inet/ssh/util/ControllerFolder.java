/*
 * Part of the stand-in for the SSH library (com.jscape.inet.ssh, not served by any registry); not a
 * member of that library. The remote side of every session is the instrument's controller, a
 * device: the stand-in plays it in a local folder, the stand-in controller folder (system property
 * "instrument.controller.folder", default "stubs/instrument"). That folder is the controller's file
 * system: a remote absolute path "/usr/local/rpms" is the folder's "usr/local/rpms", and its
 * "bin/" holds one small script for each controller command the application runs. The scripts act
 * only on files under the folder.
 */
package com.jscape.inet.ssh.util;

import com.jscape.inet.ssh.SshException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ControllerFolder
{
	/** The system property that names the stand-in controller folder. */
	public static final String PROPERTY = "instrument.controller.folder";

	/** The folder used when the property is not set, relative to the working folder. */
	public static final String DEFAULT_FOLDER = "stubs/instrument";

	// an absolute path at the start of a word of a command line
	private static final Pattern ABSOLUTE_PATH = Pattern.compile("(^|[\\s;|&<>=(\"'`])/(?=[A-Za-z0-9_.~-])");

	private ControllerFolder()
	{
	}

	/** The stand-in controller folder, as an absolute path. */
	public static File getFolder()
	{
		return new File(System.getProperty(PROPERTY, DEFAULT_FOLDER)).getAbsoluteFile();
	}

	/**
	 * Does what opening a session checks: a user, a host name that resolves, a readable private
	 * key when one is used, and the controller (its folder and bin/) present.
	 *
	 * @return the controller folder
	 */
	public static File open(SshParameters parameters) throws SshException
	{
		String host = parameters.getHost();
		if (host == null || host.trim().isEmpty())
			throw new SshException("Could not connect for host \"\": no host name given");
		if (parameters.getUser() == null || parameters.getUser().isEmpty())
			throw new SshException("Authentication failed for host " + host + ": no user name given");
		try
		{
			// The host is only looked up by name and never contacted, whereas the library's
			// connect opens a network session to it.
			InetAddress.getByName(host.trim());
		}
		catch (IOException e)
		{
			throw new SshException("Could not connect for host " + host + ": unknown host", e);
		}
		File key = parameters.getPrivateKey();
		if (key != null && !key.canRead())
			throw new SshException("Authentication failed for host " + host + ": cannot read the private key " + key);
		File folder = getFolder();
		if (!new File(folder, "bin").isDirectory())
			throw new SshException("Could not connect for host " + host + ": no stand-in controller in " + folder);
		return folder;
	}

	/**
	 * The local file of a remote path: an absolute path lies under the folder, a relative one under
	 * the folder too (the session's home is the folder). A path that leads out of the folder is
	 * refused.
	 */
	public static File map(String remotePath) throws IOException
	{
		File folder = getFolder();
		String relative = remotePath.startsWith("/") ? remotePath.substring(1) : remotePath;
		File file = new File(folder, relative).getCanonicalFile();
		// A path that climbs out of the folder, such as "/../x", is refused here, where a real
		// remote host would follow it.
		if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()))
			throw new IOException("Permission denied: " + remotePath + " is outside the controller");
		return file;
	}

	/**
	 * A command line as the stand-in shell runs it: every absolute path at the start of a word is
	 * moved under the folder.
	 */
	public static String mapCommandLine(String line)
	{
		Matcher m = ABSOLUTE_PATH.matcher(line);
		return m.replaceAll("$1" + Matcher.quoteReplacement(getFolder().getPath() + "/"));
	}
}
