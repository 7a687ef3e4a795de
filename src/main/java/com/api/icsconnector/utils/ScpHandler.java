/*
 * Keeps one SCP session and copies single files through it. The setup call creates and connects
 * the session, and the transfer calls get it from _session(), which refuses to run without a live
 * connection. disconnect ends the session. The host and user are kept for log lines and error
 * messages.
 */
package com.api.icsconnector.utils;

import com.api.framework.util.Debug;
import com.jscape.inet.scp.Scp;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.IOException;

/**
 * Wraps one SCP session to the instrument controller: files go up into a remote folder and come
 * down into a local one, each under its own name.
 */
public class ScpHandler
{
	private String m_HostName = null;
	private String m_UserName = null;
	private Scp m_Scp = null;

	/**
	 * Opens the session with a user name and password. The connect time-out is 2000 ms, as for
	 * the SSH sessions.
	 */
	public void setupScpConnectionWithPasswordAuthentication(String host, String userName, String password)
			throws SshException
	{
		m_HostName = host;
		m_UserName = userName;

		SshParameters parameters = new SshParameters(m_HostName, m_UserName, password);
		parameters.setConnectionTimeout(2000);
		m_Scp = new Scp(parameters);

		Debug.info("Connecting (SCP) to " + m_HostName + ", please wait...");
		m_Scp.connect();
	}

	public boolean isConnected()
	{
		return m_Scp != null && m_Scp.isConnected();
	}

	/**
	 * Copies a local file into a folder of the instrument controller.
	 */
	public void uploadFile(String localFilePath, String remoteDir) throws IOException
	{
		Debug.info("SCP upload of " + localFilePath + " to " + m_HostName + ":" + remoteDir);
		_session().upload(new File(localFilePath), remoteDir);
	}

	/**
	 * Copies a file of the instrument controller's folder into a local folder.
	 */
	public void downloadFile(String remoteDir, String fileName, String localDir) throws IOException
	{
		// Adds a slash only when one is missing: "/data" and "/data/" with file a.tif both give
		// "/data/a.tif".
		String remotePath = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName;
		Debug.info("SCP download of " + m_HostName + ":" + remotePath + " to " + localDir);
		_session().download(new File(localDir), remotePath);
	}

	public void disconnect()
	{
		if (m_Scp != null)
		{
			m_Scp.disconnect();
			// Clearing the field makes isConnected false, so later transfers fail in _session()
			// with an IOException, and a second disconnect does nothing.
			m_Scp = null;
		}
	}

	private Scp _session() throws IOException
	{
		if (!isConnected())
			throw new IOException("No SCP connection to " + m_HostName);
		return m_Scp;
	}
}
