/*
 * Runs SshHandler against a per-test copy of the controller. Before each test a new handler is
 * made, set to collect output and logged in with a password; after each test it is disconnected.
 * Each test sends a command and then calls syncCommand with a marker and a time-out in seconds.
 * That call returns true when the time-out ends the wait and false when the marker arrives first.
 * getCommandResponse is then used to read back what the command answered.
 */
package com.api.icsconnector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of SshHandler that the installers, firmware updaters and log capture rest on, run
 * against the stand-in controller.
 */
public class SshHandlerTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	private SshHandler m_Ssh;

	@Before
	public void connect() throws Exception
	{
		// The folder property is set here, before the handler exists, so the login below already
		// reaches this test's copy.
		StandInController.useCopyIn(m_Tmp.getRoot());
		m_Ssh = new SshHandler();
		// Collection is switched on before connecting, so output from the very first command is
		// kept for getCommandResponse.
		m_Ssh.setCollectOutputInfo(true);
		m_Ssh.setupSSHConnectionWithPasswordAuthentication("localhost", "root", "ROOT_PASSWORD");
	}

	@After
	public void disconnect() throws Exception
	{
		m_Ssh.disconnectSSH();
	}

	@Test
	public void theResponseIsTheLineAfterTheEchoedCommand() throws Exception
	{
		assertTrue(m_Ssh.isConnected());
		m_Ssh.sendCommand("get_system_serial_num.sh");
		// A false return means the marker arrived within the 10 s; true would mean the wait timed
		// out.
		assertFalse("marker seen before the time-out", m_Ssh.syncCommand("Serial number read", 10, null));
		assertEquals("CD000001", m_Ssh.getCommandResponse("get_system_serial_num.sh"));
		// A command that was never sent has no response; the lookup returns the
		// "Response_Not_Found" string rather than null.
		assertEquals("Response_Not_Found", m_Ssh.getCommandResponse("get_nano_fw_version.sh"));
	}

	@Test
	public void aCommandStillRunningTimesOutAndSaysSoInTheLabel() throws Exception
	{
		JLabel label = new JLabel();
		m_Ssh.sendCommand("sleep 3");
		// Half a second is well short of the 3 s sleep, so only the time-out can end this wait,
		// and the label passed in receives the time-out text.
		assertTrue(m_Ssh.syncCommand("Slept", 0.5, label));
		assertEquals("Time-out while waiting for: \"Slept\"", label.getText());
	}

	@Test
	public void aCommandWhoseAnswerHasNotComeHasNoResponseYet() throws Exception
	{
		m_Ssh.sendCommand("sleep 3");
		assertTrue(m_Ssh.syncCommand("Slept", 0.5, null));
		// The wait gave up before the command answered, so there is no line after the echo yet and
		// the lookup reports it as not found.
		assertEquals("Response_Not_Found", m_Ssh.getCommandResponse("sleep 3"));
	}
}
