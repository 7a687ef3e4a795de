/*
 * Stand-in for the SSH library's file copy (SCP) session (com.jscape.inet.scp, not served by any
 * registry). The remote side is the instrument's controller, a device, played by the stand-in
 * controller folder (see com.jscape.inet.ssh.util.ControllerFolder): a remote path names a file
 * under that folder, and copies go to and from there only.
 */
package com.jscape.inet.scp;

import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.ControllerFolder;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Scp
{
	private final SshParameters m_Parameters;
	private boolean m_Connected = false;

	public Scp(SshParameters parameters)
	{
		m_Parameters = parameters;
	}

	public void connect() throws SshException
	{
		// Unlike the library's Scp, connect opens no network connection: it only checks the
		// parameters and the controller folder, and disconnect only clears the flag.
		ControllerFolder.open(m_Parameters);
		m_Connected = true;
	}

	public boolean isConnected()
	{
		return m_Connected;
	}

	public void disconnect()
	{
		m_Connected = false;
	}

	/**
	 * Copies a local file into a remote folder, which must exist, under the file's own name.
	 */
	public void upload(File localFile, String remoteDir) throws IOException
	{
		_checkConnected();
		File dir = ControllerFolder.map(remoteDir);
		if (!dir.isDirectory())
			throw new FileNotFoundException(remoteDir + ": No such directory");
		Files.copy(localFile.toPath(), new File(dir, localFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a remote file into a local folder, under the remote file's own name.
	 */
	public void download(File localDir, String remoteFile) throws IOException
	{
		_checkConnected();
		File file = ControllerFolder.map(remoteFile);
		if (!file.isFile())
			throw new FileNotFoundException(remoteFile + ": No such file");
		Files.copy(file.toPath(), new File(localDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void _checkConnected() throws IOException
	{
		if (!m_Connected)
			throw new IOException("Not connected to " + m_Parameters.getHost());
	}
}
