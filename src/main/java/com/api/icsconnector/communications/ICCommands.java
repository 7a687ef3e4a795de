/*
 * Keeps one socket and its two streams. Each request and its reply run inside synchronized(this),
 * so two threads never interleave on the session. The lock covers one exchange only; methods that
 * send several commands release it between them. Public methods build arguments, call sendCommand
 * or sendDataCommand, and read reply values by index with _int, _double and _flag, often storing
 * the results in the shared ICScanner model and notifying status listeners. Any I/O failure closes
 * the session, so connect must run again before the next command. Lens shifts are added to camera
 * coordinates on the way out and subtracted from positions read back.
 */
package com.api.icsconnector.communications;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.framework.util.Debug;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.FailedToGetDataBlockException;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.hardware.ICCO2;
import com.api.icsconnector.hardware.ICLamp;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICLiquidHandling;
import com.api.icsconnector.hardware.ICLoadStatus;
import com.api.icsconnector.hardware.ICPlateHeater;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * <b>Title:</b> ICCommands
 * <p>
 * <b>Description:</b> The client of the instrument control server (ICS). One TCP text session
 * to the configured host and port: a command is a word of ICCommandStrings and its arguments,
 * joined by DELIMITER_COMMA, with NO_LOG_PREFIX in front when the server should not log it. The
 * server answers each command with one line:
 * <ul>
 * <li><code>OK[,value...]</code> - done, with the values asked for;</li>
 * <li><code>ERROR,message</code> - refused, raised as ErrorMessageException;</li>
 * <li><code>DATA[,value...]</code> - followed by a binary block (image or trace data): a 4 byte
 * big-endian length header and that many bytes.</li>
 * </ul>
 * Any other reply raises UnknownResponseException, a closed socket SocketConnectionLostException.
 * Positions are sent to the server in stage coordinates (_sc); the callers use camera
 * coordinates (_cc), which differ by the shifts of the lens.
 */
public class ICCommands
{
	// reply keywords
	private static final String REPLY_OK = "OK";
	private static final String REPLY_ERROR = "ERROR";
	private static final String REPLY_DATA = "DATA";

	// time allowed to open the connection
	private static final int CONNECT_TIMEOUT_MS = 5000;
	/**
	 * Event ids handed to IcsScannerStatusEvent, so listeners can tell which part of the scanner
	 * model was just refreshed.
	 */
	private static final int EID_LAMP_STATUS = 1;
	private static final int EID_LAMP_READY_TIME = 2;
	private static final int EID_PLATE_HEATER = 5;
	private static final int EID_PLATE_HEATER_ON_TIME = 6;
	private static final int EID_CO2 = 7;
	private static final int EID_BOTTLE_VOLUME = 11;
	private static final int EID_LOAD_STATUS = 15;

	/**
	 * Fixed at construction; every connect, including a reconnect, uses them again.
	 */
	private final String m_HostName;
	private final int m_Port;

	/**
	 * The socket and both streams are set together by connect and cleared together by disconnect.
	 * A null m_Out is how _exchange detects that there is no session.
	 */
	private Socket m_Socket = null;
	private InputStream m_In = null;
	private OutputStream m_Out = null;

	// lens used by the moves that do not name one
	private ICLen m_CurrentLens = null;

	/**
	 * The header values and the bytes of a data reply.
	 */
	public static class DataBlock
	{
		/**
		 * The header values that follow the DATA keyword, and the block bytes exactly as many as
		 * the length header announced. Both arrays are returned as stored, with no copy.
		 */
		private final String[] m_Values;
		private final byte[] m_Data;

		DataBlock(String[] values, byte[] data)
		{
			m_Values = values;
			m_Data = data;
		}

		public String[] getValues()
		{
			return m_Values;
		}

		public byte[] getData()
		{
			return m_Data;
		}
	}

	/**
	 * Only stores the address. No connection is made until connect is called.
	 */
	public ICCommands(String hostName, int port)
	{
		m_HostName = hostName;
		m_Port = port;
	}

	public int getPort()
	{
		return m_Port;
	}

	//==========================================================================
	// Connection
	//==========================================================================
	/**
	 * Opens the session; a session already open is closed first.
	 */
	public synchronized void connect() throws IOException
	{
		// Closing first keeps a reconnect from leaving the previous socket open.
		disconnect();
		Socket socket = new Socket();
		// The timeout bounds only the opening of the connection; no read timeout is set here.
		socket.connect(new InetSocketAddress(m_HostName, m_Port), CONNECT_TIMEOUT_MS);
		// Nagle's algorithm is turned off, so each short command line goes out at once instead of
		// waiting to be combined with later data.
		socket.setTcpNoDelay(true);
		// The fields are assigned only after the connect succeeds. If it fails, the client stays
		// disconnected, because disconnect already ran.
		m_Socket = socket;
		m_In = socket.getInputStream();
		m_Out = socket.getOutputStream();
		Debug.info(this, "Connected to the instrument control server " + m_HostName + ":" + m_Port);
	}

	public synchronized void disconnect()
	{
		// With no session open, this only clears the fields.
		if (m_Socket != null)
		{
			try
			{
				m_Socket.close();
			}
			catch (IOException e)
			{
				Debug.warn(this, "Failed to close the instrument connection", e);
			}
		}
		// The fields are cleared even when close fails, so the client always ends up disconnected.
		m_Socket = null;
		m_In = null;
		m_Out = null;
	}

	//==========================================================================
	// Protocol
	//==========================================================================
	/**
	 * Builds the command line: the command word and its arguments joined by DELIMITER_COMMA,
	 * NO_LOG_PREFIX in front when it should not be logged.
	 */
	static String buildCommand(boolean bLog, Object command, Object... args)
	{
		// Arguments are appended with their string form and with no quoting. For example,
		// buildCommand(true, AXY, 1.5, 2.0) gives AXY, then 1.5 and 2.0, each after a
		// DELIMITER_COMMA. A null argument is written as "null".
		StringBuilder sb = new StringBuilder();
		if (!bLog)
		{
			sb.append(ICCommandStrings.NO_LOG_PREFIX);
		}
		sb.append(command);
		for (Object arg : args)
		{
			sb.append(ICCommandStrings.DELIMITER_COMMA).append(arg);
		}
		return sb.toString();
	}

	/**
	 * Sends one command and returns the values of its OK reply (empty when there are none).
	 */
	public String[] sendCommand(boolean bLog, Object command, Object... args)
			throws SocketConnectionLostException, ErrorMessageException, UnknownResponseException
	{
		// The line is built outside the lock; only the write and the read of the reply are
		// serialized.
		String line = buildCommand(bLog, command, args);
		synchronized (this)
		{
			// _exchange has already turned an ERROR reply into ErrorMessageException and a closed
			// stream into SocketConnectionLostException, so only OK and other words remain to be
			// told apart here.
			String reply = _exchange(line);
			String[] tokens = _split(reply);
			if (!REPLY_OK.equals(tokens[0]))
			{
				if (REPLY_DATA.equals(tokens[0]))
				{
					// read the block so the session stays in step, then refuse it
					_readBlockQuietly();
				}
				// Any reply word other than OK fails the call, DATA included. The message names
				// both the command and the reply.
				throw new UnknownResponseException("Unexpected reply to " + line + ": " + reply);
			}
			// _values drops the keyword, so "OK,1.5,2" returns {"1.5", "2"} and a bare "OK"
			// returns an empty array.
			return _values(tokens);
		}
	}

	/**
	 * Sends one command whose reply is a data block.
	 */
	public DataBlock sendDataCommand(boolean bLog, Object command, Object... args)
			throws SocketConnectionLostException, ErrorMessageException, UnknownResponseException,
			FailedToGetDataBlockException
	{
		String line = buildCommand(bLog, command, args);
		synchronized (this)
		{
			String reply = _exchange(line);
			String[] tokens = _split(reply);
			// A plain OK reply to a data command is refused here. Nothing more is read, because no
			// block follows an OK.
			if (!REPLY_DATA.equals(tokens[0]))
			{
				throw new UnknownResponseException("Expected a data block in reply to " + line + ": " + reply);
			}
			// The header values are taken before the block is read. A failed block read
			// disconnects and raises FailedToGetDataBlockException.
			return new DataBlock(_values(tokens), _readBlock(line));
		}
	}

	/**
	 * Sends a command line as typed and returns the reply: its values, or OK when there are none.
	 */
	public String sendDirectCommand(String commandString)
			throws SocketConnectionLostException, ErrorMessageException, UnknownResponseException,
			FailedToGetDataBlockException
	{
		// Apart from trimming, the text goes out as typed, so a NO_LOG_PREFIX typed in front also
		// keeps it out of the client debug log.
		String line = commandString.trim();
		synchronized (this)
		{
			String reply = _exchange(line);
			String[] tokens = _split(reply);
			// Unlike sendCommand, a data reply is accepted here and summarised by its size; e.g. a
			// DATA reply followed by 524288 bytes returns the reply line, a newline and "(524288
			// bytes of data)".
			if (REPLY_DATA.equals(tokens[0]))
			{
				byte[] data = _readBlock(line);
				return reply + "\n(" + data.length + " bytes of data)";
			}
			if (!REPLY_OK.equals(tokens[0]))
			{
				throw new UnknownResponseException("Unexpected reply to " + line + ": " + reply);
			}
			String[] values = _values(tokens);
			// Values are joined back with DELIMITER_COMMA, so "OK,1,2" returns "1,2", and a bare
			// OK returns "OK".
			return values.length == 0 ? REPLY_OK : String.join(ICCommandStrings.DELIMITER_COMMA, values);
		}
	}

	// writes the line and reads the reply line; an error reply is raised here
	private String _exchange(String line)
			throws SocketConnectionLostException, ErrorMessageException, UnknownResponseException
	{
		// m_Out is null before the first connect and after any disconnect, so commands fail with a
		// connection error and not a NullPointerException.
		if (m_Out == null)
		{
			throw new SocketConnectionLostException("Not connected to the instrument control server.");
		}
		// Lines marked with NO_LOG_PREFIX are also kept out of the client debug log.
		if (!line.startsWith(ICCommandStrings.NO_LOG_PREFIX))
		{
			Debug.debug(this, "ICS command: " + line);
		}
		String reply;
		try
		{
			// Each command ends with one newline and is encoded as UTF-8, the same encoding
			// _readLine uses to decode replies.
			m_Out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			m_Out.flush();
			reply = _readLine();
		}
		catch (IOException e)
		{
			// Any write or read failure closes the session, so later commands raise
			// SocketConnectionLostException until connect is called again.
			disconnect();
			throw new SocketConnectionLostException("Connection to the instrument control server lost: " + e.getMessage());
		}
		// A null line means the server closed the stream before it sent a newline.
		if (reply == null)
		{
			disconnect();
			throw new SocketConnectionLostException("The instrument control server closed the connection.");
		}
		if (reply.isEmpty())
		{
			// An empty line raises an error but keeps the session open, unlike a lost connection.
			throw new UnknownResponseException("Empty reply to " + line);
		}
		String[] tokens = _split(reply);
		if (REPLY_ERROR.equals(tokens[0]))
		{
			// The message is everything after the keyword and one delimiter character. So
			// "ERROR,Door open" gives "Door open", and a bare "ERROR" gives an empty message.
			String message = reply.length() > REPLY_ERROR.length() + 1 ? reply.substring(REPLY_ERROR.length() + 1) : "";
			throw new ErrorMessageException(line, message);
		}
		return reply;
	}

	// one line up to '\n' ('\r' dropped); null at the end of the stream
	private String _readLine() throws IOException
	{
		// Reads one byte at a time from the raw stream, with no buffering, so nothing past the
		// newline is consumed. A data block that follows stays whole for _readBlock.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = m_In.read()) != -1)
		{
			if (b == '\n')
			{
				// Bytes are collected first and decoded afterwards, so multi-byte UTF-8 characters
				// decode whole.
				return buffer.toString(StandardCharsets.UTF_8.name());
			}
			if (b != '\r')
			{
				buffer.write(b);
			}
		}
		// At end of stream this returns null even when part of a line was collected; that partial
		// text is dropped.
		return null;
	}

	private byte[] _readBlock(String line) throws FailedToGetDataBlockException
	{
		try
		{
			// DataInputStream reads straight from the same stream with no buffer of its own.
			// readInt takes 4 bytes big-endian, so 00 00 02 00 gives 512.
			DataInputStream in = new DataInputStream(m_In);
			int length = in.readInt();
			// A header with its top bit set reads as negative and is refused before any array is
			// allocated.
			if (length < 0)
			{
				throw new FailedToGetDataBlockException("Invalid data block length " + length + " in reply to " + line);
			}
			byte[] data = new byte[length];
			// readFully waits until all the bytes arrive. An early end of stream raises
			// EOFException, which disconnects below.
			in.readFully(data);
			return data;
		}
		catch (IOException e)
		{
			disconnect();
			throw new FailedToGetDataBlockException("Failed to read the data block in reply to " + line + ": " + e.getMessage());
		}
	}

	/**
	 * Skips a block that is not wanted. A failure is only logged, so the exception the caller then
	 * raises is the one that propagates.
	 */
	private void _readBlockQuietly()
	{
		try
		{
			_readBlock("");
		}
		catch (FailedToGetDataBlockException e)
		{
			Debug.warn(this, e.getMessage());
		}
	}

	private static String[] _split(String reply)
	{
		// The -1 limit keeps trailing empty fields, so "OK,1," gives the values {"1", ""}. A reply
		// without the delimiter is one token, so tokens[0] always exists.
		return reply.split(ICCommandStrings.DELIMITER_COMMA, -1);
	}

	private static String[] _values(String[] tokens)
	{
		// tokens always holds at least one element, so this is never negative; "OK" gives an empty
		// array.
		String[] values = new String[tokens.length - 1];
		System.arraycopy(tokens, 1, values, 0, values.length);
		return values;
	}

	private static double _double(String[] values, int index, Object command) throws UnknownResponseException
	{
		// Catching RuntimeException covers both a missing index (ArrayIndexOutOfBoundsException)
		// and text that does not parse (NumberFormatException). Either becomes
		// UnknownResponseException, naming the command and the index.
		try
		{
			return Double.parseDouble(values[index].trim());
		}
		catch (RuntimeException e)
		{
			throw new UnknownResponseException("Missing or invalid value " + index + " in reply to " + command);
		}
	}

	private static int _int(String[] values, int index, Object command) throws UnknownResponseException
	{
		try
		{
			// Same rules as _double; e.g. reading index 0 of a bare "OK" reply, whose values are
			// empty, raises UnknownResponseException.
			return Integer.parseInt(values[index].trim());
		}
		catch (RuntimeException e)
		{
			throw new UnknownResponseException("Missing or invalid value " + index + " in reply to " + command);
		}
	}

	private static boolean _flag(String[] values, int index, Object command) throws UnknownResponseException
	{
		// Any non-zero integer reads true, so "2" is true and "0" false. Text such as "true" is
		// not an integer and raises UnknownResponseException.
		return _int(values, index, command) != 0;
	}

	private static int _onOff(boolean b)
	{
		// Boolean arguments go over the wire as 1 or 0.
		return b ? 1 : 0;
	}

	//==========================================================================
	// Log
	//==========================================================================
	public void addLogNote(String note) throws Exception
	{
		sendCommand(true, ICCommandStrings.ADD_LOG_NOTE, note);
	}

	public void addLogTimeStamp(String text) throws Exception
	{
		sendCommand(true, ICCommandStrings.ADD_LOG_TIME_STAMP, text);
	}

	/**
	 * Returns the reply values of a version or identity query joined by commas.
	 */
	public String getInfoString(Object command) throws Exception
	{
		// The query is sent unlogged, and its values are joined back, so "OK,2,5,1" gives "2,5,1"
		// and a bare OK gives an empty string.
		return String.join(ICCommandStrings.DELIMITER_COMMA, sendCommand(false, command));
	}

	//==========================================================================
	// Stage
	//==========================================================================
	public void setCurrentLens(ICLen lens)
	{
		// Only changes the lens this client assumes; nothing is sent to the server.
		m_CurrentLens = lens;
	}

	/**
	 * Clips a camera Z so that, with the lens Z shift, it stays within the scan bounds of the
	 * slide. Without a lens the shift is 0.
	 */
	public static double clipZCoord_cc(double z_cc, ICSlide slide, ICLen lens)
	{
		// Clipping is done in stage coordinates, since that is how the slide stores its bounds.
		// For example, z_cc 120 with a Z shift of 30 and bounds 0 to 100 gives z_sc 150, clipped
		// to 100, and 70 is returned.
		float zShift = lens != null ? lens.getZShift() : 0;
		double z_sc = z_cc + zShift;
		if (z_sc < slide.getScanBoundMinZ_sc())
		{
			z_sc = slide.getScanBoundMinZ_sc();
		}
		if (z_sc > slide.getScanBoundMaxZ_sc())
		{
			z_sc = slide.getScanBoundMaxZ_sc();
		}
		return z_sc - zShift;
	}

	/**
	 * Queries the stage and returns the camera position {x, y, z} for the lens; the scanner model
	 * takes it over when bUpdateModel is set.
	 */
	public float[] getCurrentStagePosition(ICLen lens, boolean bUpdateModel) throws Exception
	{
		// X and Y come from one unlogged reply and Z from a second one.
		String[] xy = sendCommand(false, ICCommandStrings.STAGE_XY);
		String[] z = sendCommand(false, ICCommandStrings.STAGE_Z);
		float[] pos = new float[3];
		// The reply is parsed as a double and then narrowed to float.
		pos[0] = (float) _double(xy, 0, ICCommandStrings.STAGE_XY);
		pos[1] = (float) _double(xy, 1, ICCommandStrings.STAGE_XY);
		pos[2] = (float) _double(z, 0, ICCommandStrings.STAGE_Z);
		// Subtracting the shifts undoes the conversion the move methods apply; e.g. stage X 1030
		// with an X shift of 30 reports camera X 1000.
		if (lens != null)
		{
			pos[0] -= lens.getXShift();
			pos[1] -= lens.getYShift();
			pos[2] -= lens.getZShift();
		}
		if (bUpdateModel)
		{
			// The shared scanner model is given camera coordinates.
			ICScanner.getSharedInstance().setStagePosition_cc(pos[0], pos[1], pos[2]);
		}
		return pos;
	}

	public float[] getCurrentStagePosition(boolean bUpdateModel) throws Exception
	{
		// Uses the lens last set by setCurrentLens or changeLens. While that is still null, no
		// shift is applied.
		return getCurrentStagePosition(m_CurrentLens, bUpdateModel);
	}

	public void moveXYTo(double x_cc, double y_cc, ICLen lens) throws Exception
	{
		// Camera to stage means adding the lens shifts, so x_cc 1000 with an X shift of 30 sends
		// 1030. With a null lens, the camera values go out unchanged.
		double x_sc = x_cc + (lens != null ? lens.getXShift() : 0);
		double y_sc = y_cc + (lens != null ? lens.getYShift() : 0);
		// The doubles are written with Double.toString, so 1030 goes out as "1030.0" and 0.0001 as
		// "1.0E-4".
		sendCommand(true, ICCommandStrings.AXY, x_sc, y_sc);
	}

	public void moveXYTo(double x_cc, double y_cc) throws Exception
	{
		moveXYTo(x_cc, y_cc, m_CurrentLens);
	}

	/**
	 * Moves Z; with bClipToSlide the target is first clipped to the scan bounds of the slide.
	 */
	public void moveZTo(double z_cc, ICLen lens, boolean bClipToSlide) throws Exception
	{
		if (bClipToSlide)
		{
			// The camera value is clipped before the shift is added, against the bounds last set
			// on the shared model's slide.
			z_cc = clipZCoord_cc(z_cc, ICScanner.getSharedInstance().getSlide(), lens);
		}
		double z_sc = z_cc + (lens != null ? lens.getZShift() : 0);
		sendCommand(true, ICCommandStrings.AZ, z_sc);
	}

	public void moveXYZTo(double x_cc, double y_cc, double z_cc, ICLen lens) throws Exception
	{
		// All three axes go in one AXYZ command, and no clipping is applied here.
		double x_sc = x_cc + (lens != null ? lens.getXShift() : 0);
		double y_sc = y_cc + (lens != null ? lens.getYShift() : 0);
		double z_sc = z_cc + (lens != null ? lens.getZShift() : 0);
		sendCommand(true, ICCommandStrings.AXYZ, x_sc, y_sc, z_sc);
	}

	/**
	 * Reads the scan limits {minX, maxX, minY, maxY, minZ, maxZ} and the slide size
	 * {width, height} into the slide.
	 */
	public void getScanLimits(ICSlide slide) throws Exception
	{
		// Reads the six stage-coordinate limits, then the two slide sizes. A short or unparsable
		// limits reply leaves the slide unchanged. A failure on the size reply comes after the new
		// bounds are already stored.
		String[] lim = sendCommand(false, ICCommandStrings.GET_SCANLIM);
		slide.setScanBounds_sc(_double(lim, 0, ICCommandStrings.GET_SCANLIM), _double(lim, 1, ICCommandStrings.GET_SCANLIM),
				_double(lim, 2, ICCommandStrings.GET_SCANLIM), _double(lim, 3, ICCommandStrings.GET_SCANLIM),
				_double(lim, 4, ICCommandStrings.GET_SCANLIM), _double(lim, 5, ICCommandStrings.GET_SCANLIM));
		String[] size = sendCommand(false, ICCommandStrings.GET_SLIDESIZE);
		slide.setSlideSize_um(_double(size, 0, ICCommandStrings.GET_SLIDESIZE), _double(size, 1, ICCommandStrings.GET_SLIDESIZE));
	}

	//==========================================================================
	// Plate loading
	//==========================================================================
	public void loadPlate() throws Exception
	{
		// After the load command, the door state is read again and listeners are notified.
		sendCommand(true, ICCommandStrings.LOAD_PLATE_AND_CLOSE_DOOR);
		getLoadStatus(true);
	}

	public void ejectPlate() throws Exception
	{
		sendCommand(true, ICCommandStrings.UNLOAD);
		getLoadStatus(true);
	}

	/**
	 * Reads the door state into the scanner model; listeners hear of it when bNotify is
	 * set.
	 */
	public void getLoadStatus(boolean bNotify) throws Exception
	{
		String[] v = sendCommand(false, ICCommandStrings.LOAD_STATUS);
		// Only the door flag of the shared load status is updated here.
		ICLoadStatus status = ICScanner.getSharedInstance().getLoadStatus();
		status.setDoorOpen(_flag(v, 0, ICCommandStrings.LOAD_STATUS));
		if (bNotify)
		{
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_LOAD_STATUS));
		}
	}

	public boolean isSamplePlateLoaded() throws IOException, SocketConnectionLostException, ErrorMessageException, UnknownResponseException
	{
		// The first reply value is the flag; any non-zero value means loaded.
		return _flag(sendCommand(false, ICCommandStrings.SAMPLE_PLATE), 0, ICCommandStrings.SAMPLE_PLATE);
	}

	public boolean isSourcePlateLoaded() throws IOException, SocketConnectionLostException, ErrorMessageException, UnknownResponseException
	{
		return _flag(sendCommand(false, ICCommandStrings.SOURCE_PLATE), 0, ICCommandStrings.SOURCE_PLATE);
	}

	public void cleanLensSetup() throws Exception
	{
		sendCommand(true, ICCommandStrings.LENS_CLEAN_SETUP);
	}

	public void cleanLensFinish() throws Exception
	{
		sendCommand(true, ICCommandStrings.LENS_CLEAN_FINISH);
	}

	//==========================================================================
	// Optics
	//==========================================================================
	/**
	 * Returns {polychroic index, excitation filter index, emission filter index}.
	 */
	public int[] getCurrentFilterIndices() throws Exception
	{
		// The same EXEM command word both reads and sets: with no arguments it asks, and with two
		// (see setFilterSet) it sets.
		String[] v = sendCommand(false, ICCommandStrings.EXEM);
		return new int[] {_int(v, 0, ICCommandStrings.EXEM), _int(v, 1, ICCommandStrings.EXEM), _int(v, 2, ICCommandStrings.EXEM)};
	}

	public void setFilterSet(int exIndex, int emIndex) throws Exception
	{
		// Only the excitation and emission indices are sent; the polychroic is set on its own with
		// setPolychroic.
		sendCommand(true, ICCommandStrings.EXEM, exIndex, emIndex);
	}

	/**
	 * Returns the filters of the excitation (true) or emission wheel, each as {name, wavelength}.
	 */
	public String[][] getFilters(boolean bExcitation) throws Exception
	{
		String command = bExcitation ? ICCommandStrings.GET_EX : ICCommandStrings.GET_EM;
		// Each reply value must split on colons into exactly two fields; e.g. "DAPI:350" becomes
		// {"DAPI", "350"}.
		return _pairs(sendCommand(false, command), 2, command);
	}

	public String[] getPolychroics() throws Exception
	{
		// The reply values come back as they are, one per polychroic, with no splitting.
		return sendCommand(false, ICCommandStrings.GET_POLYCHROICS);
	}

	public void setPolychroic(int index) throws Exception
	{
		sendCommand(true, ICCommandStrings.POLYCHROIC, index);
	}

	public int getPolychroicPosition() throws Exception
	{
		return _int(sendCommand(false, ICCommandStrings.POLYCHROIC_POS), 0, ICCommandStrings.POLYCHROIC_POS);
	}

	/**
	 * Returns the lenses, each as {id, name, magnification, NA, immersion, working distance,
	 * changer index, x shift, y shift, z shift}.
	 */
	public String[][] getLenses() throws Exception
	{
		// Every value must split into exactly ten colon-separated fields, or the whole reply is
		// refused.
		return _pairs(sendCommand(false, ICCommandStrings.GET_LENSES), 10, ICCommandStrings.GET_LENSES);
	}

	public int getLensPosition() throws Exception
	{
		return _int(sendCommand(false, ICCommandStrings.LENS_POS), 0, ICCommandStrings.LENS_POS);
	}

	public void changeLens(ICLen lens) throws Exception
	{
		// The lens is sent by its changer index. The current lens is recorded only after the
		// server accepts the change, so a refused change keeps the previous lens for later moves.
		sendCommand(true, ICCommandStrings.CHANGE_OBJ_LENS, lens.getLensChangerIndex());
		m_CurrentLens = lens;
	}

	public void setCorrectionCollar(int lensChangerIndex, float value) throws Exception
	{
		sendCommand(true, ICCommandStrings.SET_CC, lensChangerIndex, value);
	}

	public void setLaserPower(int exIndex, double power_frac) throws Exception
	{
		sendCommand(true, ICCommandStrings.LASER_POWER, exIndex, power_frac);
	}

	// splits values of the form a:b:c into rows of n fields
	private static String[][] _pairs(String[] values, int n, Object command) throws UnknownResponseException
	{
		// An empty reply gives an empty array. Because of the -1 limit, "a::c" gives three fields
		// with an empty middle one and passes a count of 3, while "a:b:c:" gives four fields.
		String[][] rows = new String[values.length][];
		for (int i = 0; i < values.length; i++)
		{
			rows[i] = values[i].split(":", -1);
			if (rows[i].length != n)
			{
				throw new UnknownResponseException("Invalid entry '" + values[i] + "' in reply to " + command);
			}
		}
		return rows;
	}

	//==========================================================================
	// Camera
	//==========================================================================
	/**
	 * Returns {columns, rows, bits per pixel, CCD pixel size x, CCD pixel size y} of the full chip.
	 */
	public double[] getCameraInfo() throws Exception
	{
		// At least five reply values are needed; any beyond the fifth are ignored.
		String[] v = sendCommand(false, ICCommandStrings.CAM_GETINFO);
		double[] info = new double[5];
		for (int i = 0; i < info.length; i++)
		{
			info[i] = _double(v, i, ICCommandStrings.CAM_GETINFO);
		}
		return info;
	}

	public double getCameraBias(int binning) throws Exception
	{
		// The bias is asked for the given binning, and the first reply value is parsed as a
		// double.
		return _double(sendCommand(false, ICCommandStrings.CAM_GETBIAS, binning), 0, ICCommandStrings.CAM_GETBIAS);
	}

	/**
	 * Sets up the camera; with bWaitToFinish the image size the camera ends with is read back into
	 * the scanner model.
	 */
	public void psCam(int speedIndex, int pGain, int binning, int shutterMode, boolean bWaitToFinish) throws Exception
	{
		// The settings go out as one logged command. With bWaitToFinish, two more unlogged queries
		// read the resulting columns and rows and store them in the shared camera model.
		sendCommand(true, ICCommandStrings.PS_CAM, speedIndex, pGain, binning, shutterMode);
		if (bWaitToFinish)
		{
			int cols = _int(sendCommand(false, ICCommandStrings.CAM_GET_NUM_COLS), 0, ICCommandStrings.CAM_GET_NUM_COLS);
			int rows = _int(sendCommand(false, ICCommandStrings.CAM_GET_NUM_ROWS), 0, ICCommandStrings.CAM_GET_NUM_ROWS);
			ICScanner.getSharedInstance().getCamera().setColumns(cols);
			ICScanner.getSharedInstance().getCamera().setRows(rows);
		}
	}

	//==========================================================================
	// Panel scans
	//==========================================================================
	public void psGalvoId(List<String> galvoIds, boolean bAllChannels) throws Exception
	{
		// The flag comes first and the ids follow; e.g. ids A and B with bAllChannels true send
		// PS_GALVO_ID,1,A,B. An empty list sends only the flag.
		Object[] args = new Object[galvoIds.size() + 1];
		args[0] = _onOff(bAllChannels);
		for (int i = 0; i < galvoIds.size(); i++)
		{
			args[i + 1] = galvoIds.get(i);
		}
		sendCommand(true, ICCommandStrings.PS_GALVO_ID, args);
	}

	public void psUseGalvo(boolean bUse) throws Exception
	{
		sendCommand(true, ICCommandStrings.PS_USE_GALVO, _onOff(bUse));
	}

	/**
	 * Sets the channel of the next panel scan: filters, exposure and frames to average.
	 */
	public void psChannel(int exIndex, int emIndex, double exposure_sec, int framesToAverage) throws Exception
	{
		// Four separate unlogged commands, each locked on its own. A frame count below 1 is sent
		// as 1, so 0 or -3 averages a single frame.
		sendCommand(false, ICCommandStrings.PS_EX, exIndex);
		sendCommand(false, ICCommandStrings.PS_EM, emIndex);
		sendCommand(false, ICCommandStrings.PS_EXPOSURE, exposure_sec);
		sendCommand(false, ICCommandStrings.PS_AVG, Math.max(1, framesToAverage));
	}

	/**
	 * Scans one panel from (x, y, z) to (dx, dy, dz) in camera coordinates and returns its image:
	 * header values {columns, rows, x_sc, y_sc, z_sc} and the pixels, unsigned 16 bit little-endian.
	 */
	public DataBlock psScan(double x, double y, double z, double dx, double dy, double dz, ICLen lens) throws Exception
	{
		// The same shifts are added to both corners, so the extent scanned in stage coordinates
		// equals the one asked for in camera coordinates.
		double xs = lens != null ? lens.getXShift() : 0;
		double ys = lens != null ? lens.getYShift() : 0;
		double zs = lens != null ? lens.getZShift() : 0;
		DataBlock block = sendDataCommand(true, ICCommandStrings.PS_SCAN, x + xs, y + ys, z + zs, dx + xs, dy + ys, dz + zs);
		// Five header values are checked before the size test reads the first two.
		if (block.getValues().length < 5)
		{
			throw new UnknownResponseException("Invalid panel scan header in reply to " + ICCommandStrings.PS_SCAN);
		}
		// Two bytes per pixel, so a 512 x 512 panel must arrive as 524288 bytes; any other length
		// is refused.
		int expected = 2 * _int(block.getValues(), 0, ICCommandStrings.PS_SCAN) * _int(block.getValues(), 1, ICCommandStrings.PS_SCAN);
		if (block.getData().length != expected)
		{
			throw new FailedToGetDataBlockException("Panel image of " + block.getData().length + " bytes, expected " + expected);
		}
		return block;
	}

	/**
	 * Ends a panel scan: the server's panel scan settings go back to their defaults. Offline there is
	 * no server to tell.
	 */
	public void psScanFinished(boolean bOffline) throws Exception
	{
		// Offline, nothing is sent and the call does nothing.
		if (!bOffline)
		{
			sendCommand(true, ICCommandStrings.PS_INIT);
		}
	}

	//==========================================================================
	// Laser autofocus
	//==========================================================================
	/**
	 * Measures with the autofocus laser at the given power and returns the Z (stage coordinates)
	 * of each surface found, lowest first.
	 */
	public double[] laserAutoFocus(double power_frac) throws Exception
	{
		// The reply may carry any number of values, none included, which gives an empty array.
		String[] v = sendCommand(true, ICCommandStrings.LAF, power_frac);
		double[] surfaces = new double[v.length];
		for (int i = 0; i < v.length; i++)
		{
			surfaces[i] = _double(v, i, ICCommandStrings.LAF);
		}
		return surfaces;
	}

	public byte[] getLastLafTrace() throws Exception
	{
		// Only the block bytes are returned; the header values of the reply are dropped.
		return sendDataCommand(false, ICCommandStrings.LAST_LAF_TRACE).getData();
	}

	public float getLaserAutoFocusPower() throws Exception
	{
		return (float) _double(sendCommand(false, ICCommandStrings.LASER_GET_POWER), 0, ICCommandStrings.LASER_GET_POWER);
	}

	//==========================================================================
	// Lamp
	//==========================================================================
	public void setLampStatus(boolean bOn) throws Exception
	{
		sendCommand(true, ICCommandStrings.LAMP, _onOff(bOn));
	}

	/**
	 * Reads lamp state, bulb age and seconds until ready into the scanner model.
	 */
	public void getLampStatus(boolean bNotify) throws Exception
	{
		String[] v = sendCommand(false, ICCommandStrings.LAMP_STATUS);
		ICLamp lamp = ICScanner.getSharedInstance().getLamp();
		// Without a lamp in the model, the reply is read but not used, and no listener is
		// notified.
		if (lamp != null)
		{
			// Reply order as read here: on flag, then seconds until ready, then bulb age in hours.
			lamp.setLampOn(_flag(v, 0, ICCommandStrings.LAMP_STATUS));
			lamp.setSecondsUntilReady(_int(v, 1, ICCommandStrings.LAMP_STATUS));
			lamp.setBulbAge_hours((float) _double(v, 2, ICCommandStrings.LAMP_STATUS));
			if (bNotify)
			{
				EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_LAMP_STATUS));
			}
		}
	}

	/**
	 * Reads the seconds until the scanner is ready (lamp warm-up) into the lamp model.
	 */
	public int getScanGetReadyTime(boolean bHighPerformanceThreading) throws Exception
	{
		// bHighPerformanceThreading is inverted into the log flag, so a high-performance caller
		// sends the query unlogged.
		int seconds = _int(sendCommand(!bHighPerformanceThreading, ICCommandStrings.SCAN_GETREADYTIME), 0, ICCommandStrings.SCAN_GETREADYTIME);
		ICLamp lamp = ICScanner.getSharedInstance().getLamp();
		if (lamp != null)
		{
			lamp.setSecondsUntilReady(seconds);
			// Unlike getLampStatus, listeners are always notified when there is a lamp.
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_LAMP_READY_TIME));
		}
		return seconds;
	}

	//==========================================================================
	// Environment
	//==========================================================================
	public void setPlateHeaterStatus(int status) throws Exception
	{
		sendCommand(true, ICCommandStrings.PLATE_HEATER, status);
		// After the change, both heaters are read again, without on times, and listeners are
		// notified.
		getPlateHeaterInfo(false, true);
	}

	public void setPlateHeaterTemperature(float temperature_C) throws Exception
	{
		sendCommand(true, ICCommandStrings.SET_PLATE_TEMP, temperature_C);
		getPlateHeaterInfo(false, true);
	}

	/**
	 * Reads both heaters (status, current and set point temperature) into the model, and with
	 * bQueryOnTime their on times. Listeners hear of it when bNotify is set.
	 */
	public void getPlateHeaterInfo(boolean bQueryOnTime, boolean bNotify) throws Exception
	{
		ICPlateHeater heater = ICScanner.getSharedInstance().getPlateHeater();
		// The bottom heater is asked first, then the top one; each reply is status, current
		// temperature and set point.
		String[] bot = sendCommand(false, ICCommandStrings.HEATER_STATUS_BOT);
		String[] top = sendCommand(false, ICCommandStrings.HEATER_STATUS_TOP);
		heater.setBottomStatus(_int(bot, 0, ICCommandStrings.HEATER_STATUS_BOT));
		heater.setBottomCurrentTemperature((float) _double(bot, 1, ICCommandStrings.HEATER_STATUS_BOT));
		heater.setBottomSetPointTemperature((float) _double(bot, 2, ICCommandStrings.HEATER_STATUS_BOT));
		heater.setTopStatus(_int(top, 0, ICCommandStrings.HEATER_STATUS_TOP));
		heater.setTopCurrentTemperature((float) _double(top, 1, ICCommandStrings.HEATER_STATUS_TOP));
		heater.setTopSetPointTemperature((float) _double(top, 2, ICCommandStrings.HEATER_STATUS_TOP));
		// The combined current and set point temperatures mirror the bottom heater.
		heater.setCurrentTemperature(heater.getBottomCurrentTemperature());
		heater.setSetPointTemperature(heater.getBottomSetPointTemperature());
		// Derived from isLidHeaterOn after both heaters' values are stored.
		heater.setPlateHeaterOnly(!heater.isLidHeaterOn());
		if (bNotify)
		{
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_PLATE_HEATER));
		}
		// The on-time query runs after the first notification, so listeners can be notified twice
		// in one call.
		if (bQueryOnTime)
		{
			String[] t = sendCommand(false, ICCommandStrings.HEATER_ON_TIME);
			// The on-time reply lists the top heater first and then the bottom one, the reverse of
			// the order the status queries are sent in.
			heater.setTopHeaterOnTime_sec(_int(t, 0, ICCommandStrings.HEATER_ON_TIME));
			heater.setBottomHeaterOnTime_sec(_int(t, 1, ICCommandStrings.HEATER_ON_TIME));
			if (bNotify)
			{
				EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_PLATE_HEATER_ON_TIME));
			}
		}
	}

	public void setCO2Status(boolean bOn) throws Exception
	{
		sendCommand(true, ICCommandStrings.CO2, _onOff(bOn));
		// The supported and on flags are read again, and listeners are always notified after the
		// change.
		getCO2Status(true);
	}

	public void getCO2Status(boolean bNotify) throws Exception
	{
		String[] v = sendCommand(false, ICCommandStrings.CO2_STATUS);
		ICCO2 co2 = ICScanner.getSharedInstance().getCO2();
		// Reply order: the supported flag first, then the on flag.
		co2.setCO2Supported(_flag(v, 0, ICCommandStrings.CO2_STATUS));
		co2.setCO2On(_flag(v, 1, ICCommandStrings.CO2_STATUS));
		if (bNotify)
		{
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_CO2));
		}
	}

	//==========================================================================
	// Liquid handling (bottle 0 is the wash bottle, 1 the reagent bottle). The last argument,
	// bHighPerformanceThreading, keeps the commands out of the server log.
	//==========================================================================
	public void getLiquidHandlingStatus() throws Exception
	{
		ICLiquidHandling lh = ICScanner.getSharedInstance().getICLiquidHandling();
		// Two separate queries; the first value of each is read as a flag.
		lh.setHasLiquidHandling(_flag(sendCommand(false, ICCommandStrings.GET_LH_STATUS), 0, ICCommandStrings.GET_LH_STATUS));
		lh.setHasImmersionAccess(_flag(sendCommand(false, ICCommandStrings.GET_IMMERSION_ACCESS), 0, ICCommandStrings.GET_IMMERSION_ACCESS));
	}

	public void liquidHandlingSetVolume(int bottle, int volume_ul, boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.SET_VOLUME, bottle, volume_ul);
	}

	/**
	 * Reads the initial and current volume of the bottle into the model; listeners hear of it,
	 * with the bottle as source, when bNotify is set.
	 */
	public void liquidHandlingGetVolume(int bottle, boolean bNotify, boolean bHighPerformanceThreading) throws Exception
	{
		String[] v = sendCommand(!bHighPerformanceThreading, ICCommandStrings.GET_VOLUME, bottle);
		ICLiquidHandling lh = ICScanner.getSharedInstance().getICLiquidHandling();
		int initial = _int(v, 0, ICCommandStrings.GET_VOLUME);
		int current = _int(v, 1, ICCommandStrings.GET_VOLUME);
		// Bottle 0 goes to the wash bottle. Every other number, not just 1, is stored as the
		// reagent bottle.
		if (bottle == 0)
		{
			lh.setWashBottleVol_ul(initial, current);
		}
		else
		{
			lh.setReagentBottleVol_ul(initial, current);
		}
		if (bNotify)
		{
			// The bottle number is passed with the event as an Integer.
			EventNotifier.notifyIcsScannerStatusListeners(new IcsScannerStatusEvent(EID_BOTTLE_VOLUME, Integer.valueOf(bottle), null));
		}
	}

	public void liquidHandlingMoveFlush(boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.MOVE_FLUSH);
	}

	public void liquidHandlingMoveWash(boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.MOVE_WASH);
	}

	public void liquidHandlingPump(int bottle, int volume_ul, boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.PUMP, bottle, volume_ul);
	}

	public void liquidHandlingPrime(int bottle, int volume_ul, boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.PRIME, bottle, volume_ul);
	}

	public void moveLiquidHandlingNeedleToSafePosition(boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.REHOME_LHZ);
	}

	/**
	 * Returns the amount of immersion fluid on the lens (0 when there is none).
	 */
	public int liquidHandlingGetImmersionStatus(boolean bHighPerformanceThreading) throws Exception
	{
		// The first reply value is returned as it is.
		return _int(sendCommand(!bHighPerformanceThreading, ICCommandStrings.GET_WI_STATUS), 0, ICCommandStrings.GET_WI_STATUS);
	}

	public void liquidHandlingApplyImmersion(int bottle, int volume_ul, boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.APPLY_WI, bottle, volume_ul);
	}

	public void liquidHandlingRemoveImmersion(int bottle, int volume_ul, boolean bHighPerformanceThreading) throws Exception
	{
		sendCommand(!bHighPerformanceThreading, ICCommandStrings.REMOVE_WI, bottle, volume_ul);
	}
}// end ICCommands class
