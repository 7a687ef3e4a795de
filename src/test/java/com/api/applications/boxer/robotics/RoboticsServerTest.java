/*
 * Starts the program in a separate JVM with remote control enabled, then acts as a robot client on
 * a loopback socket, one SOAP envelope per message. Class setup picks a free port and starts the
 * instrument on it. It then launches Program, reads the program's standard output up to the ready
 * line and connects. Every test shares that one socket and program, so each must read exactly the
 * replies its own messages produce, or the next test reads a leftover reply. Class teardown closes
 * the socket, kills the program and closes the instrument socket.
 */
package com.api.applications.boxer.robotics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.CellDive;
import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.robotics.messages.jaxb.JaxbUtilities;
import com.api.applications.boxer.robotics.messages.jaxb.ProtocolStatus;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A robot client talks over a loopback socket to the remote control server of the program, which
 * runs in a JVM of its own (its parts are singletons) with a fresh home, the instrument stand-in
 * on a free port, and the server enabled from the remote control dialog.
 */
public class RoboticsServerTest
{
	/**
	 * Program prints this line once remote control is enabled; startProgram treats the end of
	 * output before it as a failure.
	 */
	private static final String READY = "ROBOTICS-READY";

	@ClassRule
	public static TemporaryFolder s_Home = new TemporaryFolder();

	private static ServerSocket s_Instrument;
	/**
	 * The program's JVM, destroyed forcibly at teardown because its main blocks reading standard
	 * input.
	 */
	private static Process s_Program;
	private static Socket s_Client;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		int port;
		// Binding port 0 lets the system choose a free port, which is closed again and given to
		// the program as its automation server port.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		s_Instrument = TemporaryHome.startInstrument(s_Home.getRoot(), "<automation_server_port>" + port + "</automation_server_port>"
				// The replies alone come back, not the state changes the server announces.
				+ "<suppress_unsolicited>true</suppress_unsolicited>");
		// The command is built for the temporary home and Program's main; its output is read as
		// UTF-8, line by line.
		s_Program = ProgramDriver.command(s_Home.getRoot(), Program.class).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(s_Program.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder log = new StringBuilder();
		String line;
		// Everything before the ready line is kept so a failure shows the program's log; readLine
		// returns null if the program's output ends first.
		while ((line = out.readLine()) != null && !line.equals(READY))
			log.append(line).append('\n');
		assertTrue("the program did not enable remote control:\n" + log, line != null);
		s_Client = new Socket(InetAddress.getLoopbackAddress(), port);
		// A 30 second read timeout makes a missing reply fail the test instead of hanging it.
		s_Client.setSoTimeout(30000);
	}

	@AfterClass
	public static void stopProgram() throws Exception
	{
		// The null checks cover a setup that failed before starting the program or connecting.
		if (s_Client != null)
			s_Client.close();
		if (s_Program != null)
			s_Program.destroyForcibly().waitFor();
		s_Instrument.close();
	}

	private static void _send(String body) throws Exception
	{
		// Every body goes into the same envelope, with the m prefix declared on the envelope; the
		// bytes are written as ISO-8859-1 and flushed so nothing stays buffered.
		String envelope = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\""
				+ " xmlns:m=\"http://ge.com\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		OutputStream out = s_Client.getOutputStream();
		out.write(envelope.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads one reply, up to and including its closing envelope tag. */
	private static String _reply() throws Exception
	{
		InputStream in = s_Client.getInputStream();
		StringBuilder reply = new StringBuilder();
		// Reads one byte at a time and stops as soon as the buffer holds the closing tag, so the
		// bytes of a following reply stay in the stream; each byte becomes one char, as in
		// ISO-8859-1.
		while (reply.indexOf("</soap:Envelope>") < 0)
		{
			int c = in.read();
			// End of stream before the closing tag throws, with the partial reply as the message.
			if (c < 0)
				throw new java.io.EOFException(reply.toString());
			reply.append((char) c);
		}
		return reply.toString();
	}

	@Test
	public void statusQueryGetsItsStateAndUnknownBodiesGetNoReply() throws Exception
	{
		// The unknown element is logged and dropped, so the next reply answers the state query.
		_send("<m:NoSuchCommand/>");
		_send("<m:GetImagerState/>");
		String reply = _reply();
		assertTrue(reply, reply.contains("<m:ImagerState><m:Number>"));
	}

	@Test
	public void envelopesEndedByALineBreakAreEachAnswered() throws Exception
	{
		// a client that ends each envelope with CR LF: the second envelope starts after the line break
		_send("<m:GetSerialNumber/>");
		// The CR LF goes onto the same stream between the two envelopes.
		s_Client.getOutputStream().write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		_send("<m:GetSerialNumber/>");
		int answered = 0;
		// Replies that are not serial numbers are skipped; the loop ends once two have come, or
		// the socket timeout fails it.
		while (answered < 2)
			if (_reply().contains("<m:SerialNumber>"))
				answered++;
	}

	@Test
	public void protocolMessageOpensTheShippedProtocolWithoutAskingToSaveTheNewOne() throws Exception
	{
		// The Protocol message has no reply; the status after it tells whether the protocol opened.
		_send("<m:Protocol><m:XAQP>Default.xaqp</m:XAQP></m:Protocol>");
		_send("<m:GetImagerStatus/>");
		String reply = _reply();
		assertTrue(reply, reply.contains("<m:Protocol><m:Status>true</m:Status></m:Protocol>"));
	}

	@Test
	public void protocolMessageForAFileHoldingNoProtocolIsAnsweredAsNotOpened() throws Exception
	{
		File junk = s_Home.newFile("Junk.xaqp");
		Files.write(junk.toPath(), "garbage".getBytes(StandardCharsets.ISO_8859_1));
		// a valid protocol is current when the robot asks for the junk file
		_send("<m:Protocol><m:XAQP>Default.xaqp</m:XAQP></m:Protocol>");
		// The junk file's path, under the class's temporary home, is what the robot asks for.
		_send("<m:Protocol><m:XAQP>" + junk + "</m:XAQP></m:Protocol>");
		_send("<m:GetImagerStatus/>");
		String reply = _reply();
		assertTrue(reply, reply.contains("<m:Protocol><m:Status>false</m:Status></m:Protocol>"));
	}

	@Test
	public void protocolBuildingMessagesAreAnsweredWithProtocolStatus() throws Exception
	{
		// nanoTime keeps the name unique, since protocols the server creates stay in the shared
		// home across tests.
		String name = "RoboticsTest" + System.nanoTime();
		_send("<m:CreateProtocol xmlns:m=\"http://ge.com\"><m:ProtocolName>" + name + "</m:ProtocolName></m:CreateProtocol>");
		ProtocolStatus created = JaxbUtilities.parseStatusMsg(_reply());
		assertEquals("CreateProtocol", created.getCommandName());
		assertEquals("OK", created.getStatus());
		// The UID only has to be non-empty.
		assertTrue(created.getUID().length() > 0);

		_send("<m:SetObjective xmlns:m=\"http://ge.com\"><m:ProtocolName>" + name + "</m:ProtocolName><m:ObjectiveID>1</m:ObjectiveID></m:SetObjective>");
		ProtocolStatus objective = JaxbUtilities.parseStatusMsg(_reply());
		assertEquals("SetObjective", objective.getCommandName());
		assertEquals("OK", objective.getStatus());

		// A protocol that does not exist is answered with an error.
		_send("<m:SetObjective xmlns:m=\"http://ge.com\"><m:ProtocolName>Missing" + name + "</m:ProtocolName><m:ObjectiveID>1</m:ObjectiveID></m:SetObjective>");
		ProtocolStatus missing = JaxbUtilities.parseStatusMsg(_reply());
		assertEquals("ERROR", missing.getStatus());
		assertTrue(missing.getErrors().getErrorMsgs().size() > 0);

		// The error reaches the robot as the program wrote it, escaped once by the reply's XML.
		_send("<m:CreateProtocol xmlns:m=\"http://ge.com\"><m:ProtocolName>../R&amp;D</m:ProtocolName></m:CreateProtocol>");
		ProtocolStatus refused = JaxbUtilities.parseStatusMsg(_reply());
		assertEquals("ERROR", refused.getStatus());
		// The name was sent as ../R&amp;D, which the request's XML decodes to ../R&D.
		assertEquals("Invalid protocol name: ../R&D", refused.getErrors().getErrorMsgs().get(0));
	}

	@Test
	public void fieldLayoutSetAfterTheAcquisitionMapLeavesTheExcludedWellsOutWhole() throws Exception
	{
		String name = "RoboticsMap" + System.nanoTime();
		String head = "xmlns:m=\"http://ge.com\"><m:ProtocolName>" + name + "</m:ProtocolName>";
		_send("<m:CreateProtocol " + head + "</m:CreateProtocol>");
		_send("<m:SetAcquisitionMap " + head + "<m:Exclude><m:Row>1</m:Row><m:Column>1</m:Column></m:Exclude></m:SetAcquisitionMap>");
		_send("<m:SetAcquisitionMode " + head + "<m:Type>Fixed</m:Type><m:Layout><m:Rows>2</m:Rows><m:Columns>2</m:Columns></m:Layout>"
				+ "<m:Spacing><m:x>0</m:x><m:y>0</m:y></m:Spacing><m:Shift><m:x>0</m:x><m:y>0</m:y></m:Shift>"
				+ "<m:Direction>Horizontal</m:Direction></m:SetAcquisitionMode>");
		// The three messages are answered in order, one status each, read after all three have
		// been sent.
		for (int i = 0; i < 3; i++)
			assertEquals("OK", JaxbUtilities.parseStatusMsg(_reply()).getStatus());
		// well A01 keeps all four fields out: an exclude of every field is written without a list
		String xml = new String(Files.readAllBytes(new File(s_Home.getRoot(), ".boxer/shared/AQP/" + name + ".xaqp").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(xml, xml.contains("<Exclude col=\"1\" row=\"1\"/>"));
	}

	@Test
	public void startScanAcquiresTheProtocolsWellsAndWaitsForTheNextPlate() throws Exception
	{
		// the shipped protocol with every well but C05 left out
		String xml = new String(RoboticsServerTest.class.getResourceAsStream("/protocols/Default.xaqp").readAllBytes(), StandardCharsets.ISO_8859_1);
		StringBuilder excludes = new StringBuilder("<PlateMap><AcquisitionMap>");
		// Index 0 to 95 maps row by row to row well / 12 + 1 and column well % 12 + 1; index 28
		// gives row 3, column 5, that is C05, the one well left in.
		for (int well = 0; well < 96; well++)
			if (well != 28)
				excludes.append("<Exclude row=\"" + (well / 12 + 1) + "\" col=\"" + (well % 12 + 1) + "\"/>");
		File protocol = s_Home.newFile("OneWell.xaqp");
		Files.write(protocol.toPath(), xml.replace("<PlateMap>", excludes + "</AcquisitionMap>").getBytes(StandardCharsets.ISO_8859_1));
		File stacks = s_Home.newFolder("stacks");

		_send("<m:Protocol><m:XAQP>" + protocol + "</m:XAQP></m:Protocol>");
		// Gives the base folder the stack is to be written under and its annotation.
		_send("<m:ImageStack><m:BaseFolder>" + stacks + "</m:BaseFolder><m:Annotation>P1</m:Annotation></m:ImageStack>");
		// the instrument sees the robot's plate on the unloaded carrier a few seconds after the eject
		String reply = "";
		// Sends PlateInserted until a reply says Loaded, for at most 30 seconds, pausing half a
		// second after each PlateNotDetected; after any other reply it sends again at once.
		for (long until = System.currentTimeMillis() + 30000; !reply.contains("<m:Loaded/>") && System.currentTimeMillis() < until;)
		{
			_send("<m:PlateInserted/>");
			reply = _reply();
			if (reply.contains("<m:PlateNotDetected/>"))
				Thread.sleep(500);
		}
		assertTrue(reply, reply.contains("<m:Loaded/>"));
		_send("<m:StartScan/>");
		// waiting for the start (3), scanning (5), then waiting for the next plate (1); the scan's
		// messages ("Scan start") are skipped
		String state = "";
		// Asks for the state every half second for up to 60 seconds until it is number 1; replies
		// without an ImagerState element are read and dropped.
		for (long until = System.currentTimeMillis() + 60000; !state.contains("<m:Number>1<") && System.currentTimeMillis() < until;)
		{
			Thread.sleep(500);
			_send("<m:GetImagerState/>");
			do
				state = _reply();
			while (!state.contains("<m:ImagerState>"));
		}
		assertTrue(state, state.contains("<m:Number>1<"));
		List<Path> images;
		// Files.walk also searches the base folder's subfolders, and the try closes the stream.
		try (Stream<Path> files = Files.walk(stacks.toPath()))
		{
			images = files.filter(f -> f.toString().endsWith(".tif")).collect(Collectors.toList());
		}
		assertEquals(1, images.size());
		// The one image's name must begin with the well label C - 05.
		assertTrue(images.toString(), images.get(0).getFileName().toString().startsWith("C - 05"));
	}

	/**
	 * The program's main, then the Enable button of the remote control dialog; it runs until the
	 * test ends it.
	 */
	public static final class Program
	{
		public static void main(String[] args) throws Exception
		{
			// Started with a 180 second limit before the program starts, and interrupted only
			// after Enable has been pressed.
			Thread watchdog = ProgramDriver.watchdog("", 180000);
			CellDive.main(args);
			SwingUtilities.invokeAndWait(() -> {
				// Fetched and clicked on the event thread after main has built the window the
				// dialog belongs to.
				RoboticsControlDialog dialog = RoboticsControlDialog.getSharedInstance(BoxerAppWindow.getSharedInstance());
				ProgramDriver.find(dialog, AbstractButton.class, "Enable").doClick();
			});
			watchdog.interrupt();
			// Printed and flushed only after Enable, so the test connects to a server that is
			// already enabled.
			System.out.println(READY);
			System.out.flush();
			// Runs until the test ends, which closes its standard input.
			while (System.in.read() >= 0)
				;
			// halt ends the JVM at once without running shutdown hooks, once standard input has
			// closed.
			Runtime.getRuntime().halt(0);
		}
	}
}
