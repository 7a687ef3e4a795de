/*
 * Stand-in for the SSH library's session listener (com.jscape.inet.ssh, not served by any
 * registry). Only the callbacks that the application implements.
 */
package com.jscape.inet.ssh;

public interface SshListener
{
	/** The session is open: called by Ssh.connect before it returns. */
	void connected(SshConnectedEvent event);

	/** Text that the remote terminal shows: echoed input, command output, prompts. */
	void dataReceived(SshDataReceivedEvent event);

	/** The session is closed, by Ssh.disconnect or because the remote shell ended. */
	void disconnected(SshDisconnectedEvent event);
}
