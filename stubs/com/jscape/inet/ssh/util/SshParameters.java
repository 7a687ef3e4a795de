/*
 * Stand-in for the SSH library's connection parameters (com.jscape.inet.ssh.util, not served by
 * any registry): host, user, and a password or a private key file. The controller stand-in makes
 * no network connection and does not sign in: the password and the connect time-out are not kept.
 */
package com.jscape.inet.ssh.util;

import java.io.File;

public class SshParameters
{
	private final String m_Host;
	private final String m_User;
	private final File m_PrivateKey;

	/**
	 * The library class keeps this password for sign-in; here it is dropped, with no getter.
	 */
	public SshParameters(String host, String user, String password)
	{
		m_Host = host;
		m_User = user;
		m_PrivateKey = null;
	}

	public SshParameters(String host, String user, File privateKey)
	{
		m_Host = host;
		m_User = user;
		m_PrivateKey = privateKey;
	}

	public void setConnectionTimeout(long timeout_ms)
	{
		// no network connection is made, so there is nothing to time out
	}

	public String getHost()
	{
		return m_Host;
	}

	public String getUser()
	{
		return m_User;
	}

	public File getPrivateKey()
	{
		return m_PrivateKey;
	}
}
