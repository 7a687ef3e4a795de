/*
 * Stand-in for the SSH library's exception (com.jscape.inet.ssh, not served by any registry):
 * a session could not be opened.
 */
package com.jscape.inet.ssh;

public class SshException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SshException(String message)
	{
		super(message);
	}

	public SshException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
