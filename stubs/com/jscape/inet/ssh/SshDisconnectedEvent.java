/*
 * Stand-in for the SSH library's disconnected event (com.jscape.inet.ssh, not served by any
 * registry): the host name of the session that was closed.
 */
package com.jscape.inet.ssh;

import java.util.EventObject;

public class SshDisconnectedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String m_Host;

	public SshDisconnectedEvent(Object source, String host)
	{
		super(source);
		m_Host = host;
	}

	public String getHost()
	{
		return m_Host;
	}
}
