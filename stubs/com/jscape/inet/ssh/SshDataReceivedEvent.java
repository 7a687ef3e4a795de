/*
 * Stand-in for the SSH library's data event (com.jscape.inet.ssh, not served by any registry):
 * a piece of the text that the remote terminal shows.
 */
package com.jscape.inet.ssh;

import java.util.EventObject;

public class SshDataReceivedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String m_Data;

	public SshDataReceivedEvent(Object source, String data)
	{
		super(source);
		m_Data = data;
	}

	public String getData()
	{
		return m_Data;
	}
}
