/*
 * Runs ICCommands against an InstrumentControlServer that answers on a loopback socket in a
 * background thread, so each test holds a real connected session. Each test moves the stage, takes
 * snapshots or sends a command, and checks the reply. Errors reported by the server and a dropped
 * connection must surface as distinct exceptions. The static Z clipping is checked without any
 * connection.
 */
package com.api.icsconnector.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICSlide;

import instrumentserver.InstrumentControlServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The instrument client against the instrument control server stand-in on a free local port.
 */
public class ICCommandsTest
{
	private ServerSocket m_ServerSocket;
	private ICCommands m_Commands;

	@Before
	public void startStandIn() throws Exception
	{
		// Port 0 lets the system pick a free port, and the client reads the port back from the
		// socket.
		m_ServerSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		final InstrumentControlServer server = new InstrumentControlServer();
		Thread t = new Thread(() -> server.serve(m_ServerSocket));
		// A daemon thread, so a server still blocked in accept cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		m_Commands = new ICCommands("localhost", m_ServerSocket.getLocalPort());
		m_Commands.connect();
	}

	@After
	public void stop() throws Exception
	{
		// Disconnects the client before closing the server's socket.
		m_Commands.disconnect();
		m_ServerSocket.close();
	}

	private static ICLen lens(float xShift, float yShift, float zShift)
	{
		ICLen lens = new ICLen();
		lens.setXShift(xShift);
		lens.setYShift(yShift);
		lens.setZShift(zShift);
		return lens;
	}

	@Test
	public void stageMoveThenPositionQueryInCameraCoordinates() throws Exception
	{
		ICLen lens = lens(4, -3, 12);
		m_Commands.moveXYTo(1000, 2000, lens);
		m_Commands.moveZTo(4000, lens, false);
		// With a lens, the query reports camera coordinates, which equal the targets. With a null
		// lens it reports the stage itself, shifted by the lens: 1000 + 4, 2000 - 3 and 4000 + 12.
		assertArrayEquals(new float[] {1000, 2000, 4000}, m_Commands.getCurrentStagePosition(lens, false), 0.01f);
		// the stage itself stands at the shifted position
		assertArrayEquals(new float[] {1004, 1997, 4012}, m_Commands.getCurrentStagePosition(null, false), 0.01f);
	}

	@Test
	public void snapshotPixelsChangeWithThePosition() throws Exception
	{
		ICCommands.DataBlock a = m_Commands.psScan(10000, 10000, 4975, 10000, 10000, 4975, null);
		ICCommands.DataBlock b = m_Commands.psScan(10100, 10000, 4975, 10100, 10000, 4975, null);
		// The reply's first two values are the width and height, and the data holds 2 bytes per
		// pixel.
		int cols = Integer.parseInt(a.getValues()[0]);
		int rows = Integer.parseInt(a.getValues()[1]);
		assertEquals(2 * cols * rows, a.getData().length);
		assertFalse(java.util.Arrays.equals(a.getData(), b.getData()));
		// the image is not flat
		int first = (a.getData()[0] & 0xff) | ((a.getData()[1] & 0xff) << 8);
		// Pixels are read low byte first. The loop stops at the first pixel that differs from
		// pixel 0.
		boolean varies = false;
		for (int i = 0; i < cols * rows && !varies; i++)
		{
			varies = ((a.getData()[2 * i] & 0xff) | ((a.getData()[2 * i + 1] & 0xff) << 8)) != first;
		}
		assertTrue(varies);
	}

	@Test
	public void errorReplyRaisesErrorMessageException() throws Exception
	{
		try
		{
			// The value 99999 is outside the stage limits, so the server answers with an error.
			// The client must raise it as ErrorMessageException carrying the server's text.
			m_Commands.sendCommand(true, ICCommandStrings.AZ, 99999);
			fail("a move outside the stage limits must be refused");
		}
		catch (ErrorMessageException e)
		{
			assertTrue(e.getICSResponseErrorMessage(), e.getICSResponseErrorMessage().contains("outside the stage limits"));
		}
		// the session goes on after an error
		assertEquals(3, m_Commands.getCurrentFilterIndices().length);
	}

	@Test
	public void droppedConnectionRaisesSocketConnectionLostException() throws Exception
	{
		// This server accepts one client and closes the socket straight away.
		try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread t = new Thread(() -> {
				try (Socket s = dropping.accept())
				{
					// closes at once
				}
				catch (Exception e)
				{
					// test ends
				}
			});
			t.start();
			ICCommands commands = new ICCommands("localhost", dropping.getLocalPort());
			commands.connect();
			// Waits, at most 5 s, until the server side has closed, so the send below meets a dead
			// socket.
			t.join(5000);
			try
			{
				commands.sendCommand(false, ICCommandStrings.STAGE_XY);
				fail("a closed connection must be reported");
			}
			catch (SocketConnectionLostException e)
			{
				// the session is closed: the next command is refused at once
				try
				{
					// After the loss the session is marked closed, so this command fails without
					// touching the socket.
					commands.sendCommand(false, ICCommandStrings.STAGE_Z);
					fail("a closed session must refuse commands");
				}
				catch (SocketConnectionLostException again)
				{
					// expected
				}
			}
		}
	}

	@Test
	public void zIsClippedToTheScanBoundsWithTheLensShift()
	{
		ICSlide slide = new ICSlide();
		slide.setScanBounds_sc(0, 100, 0, 100, 100, 500);
		ICLen lens = lens(0, 0, 20);
		// Z bounds 100..500 (the last pair) less the lens Z shift of 20 give 80..480. So 600 clips
		// to 480, 0 to 80, and 300 is kept.
		assertEquals(480, ICCommands.clipZCoord_cc(600, slide, lens), 1e-9);
		assertEquals(80, ICCommands.clipZCoord_cc(0, slide, lens), 1e-9);
		assertEquals(300, ICCommands.clipZCoord_cc(300, slide, lens), 1e-9);
	}
}
