/*
 * Stand-in for the SSH library's connection parameters (com.jscape.inet.ssh.util, not served by
 * any registry): host, user, and a password or a private key file, and the connect time-out.
 */
package com.jscape.inet.ssh.util;

import java.io.File;

public class SshParameters
{
	private final String m_Host;
	private final String m_User;
	private final String m_Password;
	private final File m_PrivateKey;
	private long m_ConnectionTimeout_ms = 0;

	public SshParameters(String host, String user, String password)
	{
		m_Host = host;
		m_User = user;
		m_Password = password;
		m_PrivateKey = null;
	}

	public SshParameters(String host, String user, File privateKey)
	{
		m_Host = host;
		m_User = user;
		m_Password = null;
		m_PrivateKey = privateKey;
	}

	public void setConnectionTimeout(long timeout_ms)
	{
		m_ConnectionTimeout_ms = timeout_ms;
	}

	public long getConnectionTimeout()
	{
		return m_ConnectionTimeout_ms;
	}

	public String getHost()
	{
		return m_Host;
	}

	public String getUser()
	{
		return m_User;
	}

	public String getPassword()
	{
		return m_Password;
	}

	public File getPrivateKey()
	{
		return m_PrivateKey;
	}
}
