/*
 * Stand-in for the instrument control server (ICS): the server on the instrument that commands the
 * microscope hardware (stage, lenses, filter wheels, camera, lamp, heaters, CO2, liquid handling).
 * It is a device and is not rebuilt: this plain stand-in keeps a simulated instrument whose state
 * the commands change and report, and computes the images of snapshots and scans from that state
 * (a field of fluorescent "cells" laid out in stage coordinates, blurred away from the focal plane
 * and coloured by the filters), so that the application can run on a machine without an
 * instrument. Licence queries are always answered "not licensed".
 *
 * Protocol (one TCP text session per client): a command line is a word and its arguments joined by
 * ',' ('-' in front: do not log it). Each command is answered by one line: "OK[,values]",
 * "ERROR,message", or "DATA[,values]" followed by a binary block (4 byte big-endian length, then the
 * bytes).
 *
 * Run: java -cp target/classes instrumentserver.InstrumentControlServer [port]
 */
package instrumentserver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstrumentControlServer
{
	/** The port of the shipped application configuration. */
	public static final int DEFAULT_PORT = 50100;

	// stage limits in stage coordinates (um)
	private static final double MIN_X = 0, MAX_X = 130000;
	private static final double MIN_Y = 0, MAX_Y = 90000;
	private static final double MIN_Z = 0, MAX_Z = 10000;
	private static final double SLIDE_WIDTH = 127760, SLIDE_HEIGHT = 85480;
	// Z of the plate bottom surfaces and of the focal plane of the sample; seen through the
	// polystyrene bottom, the lower surface's reflection lies its thickness over its index below the upper one
	private static final double PLATE_BOTTOM_Z = 4800, PLATE_BOTTOM_THICKNESS = 170, POLYSTYRENE_INDEX = 1.5914;
	private static final double FOCUS_Z = PLATE_BOTTOM_Z + PLATE_BOTTOM_THICKNESS + 5;
	// cell lattice pitch (um)
	private static final double CELL_PITCH = 40;

	private static final String[] EX_FILTERS = {"Brightfield:0", "DAPI:390", "FITC:475", "TRITC:542", "Cy5:632"};
	private static final String[] EM_FILTERS = {"Brightfield:0", "DAPI:432", "FITC:523", "TRITC:594", "Cy5:676"};
	private static final String[] POLYCHROICS = {"Y", "X", "Z"};
	// id:name:magnification:NA:immersion:working distance:changer index:x shift:y shift:z shift
	private static final String[] LENSES = {
		"1:10X Plan Apo:10:0.45:air:4000:0:0:0:0",
		"2:20X Plan Apo:20:0.75:air:1000:1:4:-3:12",
		"3:40X Plan Apo:40:0.95:air:250:2:-6:5:20"};
	private static final double[] LENS_MAG = {10, 20, 40};
	private static final int CCD_COLS = 1024, CCD_ROWS = 1024;
	private static final double CCD_PIXEL_UM = 6.5;

	// ---- the simulated instrument ----
	private double m_X = 50000, m_Y = 40000, m_Z = FOCUS_Z;
	private int m_Lens = 0;
	private int m_Ex = 1, m_Em = 1, m_Polychroic = 0;
	private int m_Binning = 1, m_Speed = 0, m_Gain = 0, m_Shutter = 0;
	private double m_Exposure = 0.1;
	private int m_FramesToAverage = 1;
	private boolean m_UseGalvo = false;
	private final List<String> m_GalvoIds = new ArrayList<>();
	// aperture (galvo) coordinates by key
	private final java.util.Map<String, String> m_GalvoCoords = new java.util.TreeMap<>();
	private boolean m_PlateLoaded = true, m_DoorOpen = false, m_SourcePlate = false;
	// an unloaded plate is taken off the carrier at once; the next plate is put on it this much later
	private static final long PLATE_CHANGE_MS = 3000;
	private long m_PlateOutAt = 0;
	private boolean m_LampOn = true;
	private long m_LampOnAt = 0;
	private double m_BulbAgeHours = 312.5;
	// the bulb in place has been lit for its age since it was changed
	private long m_BulbChangedAt = System.currentTimeMillis() - (long) (m_BulbAgeHours * 3600000);
	private int m_HeaterStatus = 0;
	private float m_HeaterSetPoint = 37;
	private long m_HeaterOnAt = 0;
	private boolean m_CO2On = false;
	private final int[] m_InitialVolume = {500000, 250000};
	private final int[] m_CurrentVolume = {500000, 250000};
	private int m_ImmersionFluid = 0;
	// liquid held in the dispensing needle (ul), taken up by ASPIRATE and given out by DISPENSE
	private int m_NeedleVolume = 0;
	private double m_LaserPower = 0.5;
	private final double[] m_ExLaserPower = {1, 1, 1, 1, 1};
	// hours each excitation laser has been on: the exposures taken with it (none for brightfield)
	private final double[] m_LaserEnabledHours = new double[EX_FILTERS.length];
	private final float[] m_CorrectionCollar = {0, 0, 0};
	private double[] m_LastLafTrace = new double[0];
	private double m_LastLafStart = 0;
	// print the logged commands
	private boolean m_Verbose = false;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		InstrumentControlServer server = new InstrumentControlServer();
		server.m_Verbose = true;
		ServerSocket serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		System.out.println("Instrument control server stand-in listening on port " + serverSocket.getLocalPort());
		server.serve(serverSocket);
	}

	/**
	 * Accepts clients until the server socket is closed; each client gets its own thread.
	 */
	public void serve(ServerSocket serverSocket)
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket client = serverSocket.accept();
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						_session(client);
					}
				}, "ics-session");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void _session(Socket client)
	{
		try (Socket s = client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String line;
			while ((line = in.readLine()) != null)
			{
				Reply reply;
				synchronized (this)
				{
					reply = handle(line);
				}
				reply.write(out);
			}
		}
		catch (IOException e)
		{
			// client gone
		}
	}

	/** One reply: its line, and for DATA replies the block. */
	static class Reply
	{
		final String m_Line;
		final byte[] m_Block;

		Reply(String line, byte[] block)
		{
			m_Line = line;
			m_Block = block;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.write((m_Line + "\n").getBytes(StandardCharsets.UTF_8));
			if (m_Block != null)
			{
				out.writeInt(m_Block.length);
				out.write(m_Block);
			}
			out.flush();
		}
	}

	private static Reply ok(Object... values)
	{
		StringBuilder sb = new StringBuilder("OK");
		for (Object v : values)
		{
			sb.append(',').append(v);
		}
		return new Reply(sb.toString(), null);
	}

	private static Reply error(String message)
	{
		return new Reply("ERROR," + message, null);
	}

	private static Reply data(byte[] block, Object... values)
	{
		StringBuilder sb = new StringBuilder("DATA");
		for (Object v : values)
		{
			sb.append(',').append(v);
		}
		return new Reply(sb.toString(), block);
	}

	private static String fmt(double d)
	{
		return String.format(Locale.ROOT, "%.3f", d);
	}

	private static int flag(boolean b)
	{
		return b ? 1 : 0;
	}

	/** Thrown for a bad argument; answered with an error reply. */
	static class BadCommand extends Exception
	{
		private static final long serialVersionUID = 1L;

		BadCommand(String message)
		{
			super(message);
		}
	}

	private static double num(String[] a, int i) throws BadCommand
	{
		try
		{
			return Double.parseDouble(a[i].trim());
		}
		catch (RuntimeException e)
		{
			throw new BadCommand("Missing or invalid argument " + i + " of " + a[0]);
		}
	}

	private static int inum(String[] a, int i) throws BadCommand
	{
		return (int) Math.round(num(a, i));
	}

	private static int index(String[] a, int i, int size) throws BadCommand
	{
		int v = inum(a, i);
		if (v < 0 || v >= size)
		{
			throw new BadCommand("Index " + v + " out of range for " + a[0]);
		}
		return v;
	}

	private void checkXY(double x, double y) throws BadCommand
	{
		if (x < MIN_X || x > MAX_X || y < MIN_Y || y > MAX_Y)
		{
			throw new BadCommand("Position " + fmt(x) + "," + fmt(y) + " outside the stage limits");
		}
	}

	private void checkZ(double z) throws BadCommand
	{
		if (z < MIN_Z || z > MAX_Z)
		{
			throw new BadCommand("Z " + fmt(z) + " outside the stage limits");
		}
	}

	private void checkDoorClosed() throws BadCommand
	{
		if (m_DoorOpen)
		{
			throw new BadCommand("The door is open");
		}
	}

	/**
	 * Carries out one command line and returns its reply.
	 */
	public Reply handle(String line)
	{
		String cmdLine = line.trim();
		boolean log = true;
		if (cmdLine.startsWith("-"))
		{
			log = false;
			cmdLine = cmdLine.substring(1);
		}
		if (log && m_Verbose)
		{
			System.out.println(cmdLine);
		}
		String[] a = cmdLine.split(",", -1);
		String cmd = a[0].trim().toUpperCase(Locale.ROOT);
		try
		{
			return _handle(cmd, a);
		}
		catch (BadCommand e)
		{
			return error(e.getMessage());
		}
	}

	private Reply _handle(String cmd, String[] a) throws BadCommand
	{
		switch (cmd)
		{
			// ---- identity and log ----
			case "VERSION":
			case "GET_IC_VERSION":
				return ok("ICS-standin 1.0");
			case "GET_CAM_VERSION":
				return ok("CAM-standin 1.0");
			case "GET_IOB_FW_VERSION":
				return ok("IOB-standin 1.0");
			case "GET_NANO_VERSION":
				return ok("NANO-standin 1.0");
			case "GET_SERNUM":
				// the serial number of the stand-in controller (stubs/instrument/etc/serial_number)
				return ok("CD000001");
			case "GET_TIME_SECS":
				return ok(System.currentTimeMillis() / 1000);
			case "ADD_LOG_NOTE":
			case "ADD_LOG_TIME_STAMP":
				return ok();
			case "GET_CONFIG_FIELD":
				// licence fields: never licensed
				if (a.length < 2)
				{
					throw new BadCommand("Missing field name");
				}
				return ok(a[1].trim().toUpperCase(Locale.ROOT).startsWith("LICENSE") ? 0 : "");

			// ---- stage ----
			case "STAGE_XY":
				return ok(fmt(m_X), fmt(m_Y));
			case "STAGE_Z":
				return ok(fmt(m_Z));
			// Moves here take effect at once and OK follows with no travel time, where a physical
			// stage needs time to travel, so the next command always sees the target position.
			case "AX":
				checkXY(num(a, 1), m_Y);
				m_X = num(a, 1);
				return ok();
			case "AY":
				checkXY(m_X, num(a, 1));
				m_Y = num(a, 1);
				return ok();
			case "AXY":
				checkXY(num(a, 1), num(a, 2));
				m_X = num(a, 1);
				m_Y = num(a, 2);
				return ok();
			case "AZ":
				checkZ(num(a, 1));
				m_Z = num(a, 1);
				return ok();
			case "AXYZ":
				checkXY(num(a, 1), num(a, 2));
				checkZ(num(a, 3));
				m_X = num(a, 1);
				m_Y = num(a, 2);
				m_Z = num(a, 3);
				return ok();
			case "RX":
				checkXY(m_X + num(a, 1), m_Y);
				m_X += num(a, 1);
				return ok();
			case "RY":
				checkXY(m_X, m_Y + num(a, 1));
				m_Y += num(a, 1);
				return ok();
			case "RXY":
				checkXY(m_X + num(a, 1), m_Y + num(a, 2));
				m_X += num(a, 1);
				m_Y += num(a, 2);
				return ok();
			case "RZ":
				checkZ(m_Z + num(a, 1));
				m_Z += num(a, 1);
				return ok();
			case "RXYZ":
				checkXY(m_X + num(a, 1), m_Y + num(a, 2));
				checkZ(m_Z + num(a, 3));
				m_X += num(a, 1);
				m_Y += num(a, 2);
				m_Z += num(a, 3);
				return ok();
			case "C":
				// home the stage
				m_X = MIN_X;
				m_Y = MIN_Y;
				m_Z = MIN_Z;
				return ok();
			case "GET_SCANLIM":
				return ok(fmt(MIN_X), fmt(MAX_X), fmt(MIN_Y), fmt(MAX_Y), fmt(MIN_Z), fmt(MAX_Z));
			case "GET_SLIDESIZE":
				return ok(fmt(SLIDE_WIDTH), fmt(SLIDE_HEIGHT));

			// ---- plate, door ----
			case "LOAD":
				m_DoorOpen = false;
				m_PlateLoaded = true;
				return ok();
			case "UNLOAD":
				m_PlateLoaded = false;
				m_PlateOutAt = System.currentTimeMillis();
				// and the carrier comes out, as on STANDBY
			case "STANDBY":
				m_DoorOpen = true;
				m_X = MIN_X;
				m_Y = MIN_Y;
				return ok();
			case "LOAD_STATUS":
				return ok(flag(m_DoorOpen), flag(_plateOnCarrier()));
			case "SAMPLE_PLATE":
				return ok(flag(_plateOnCarrier()));
			case "SOURCE_PLATE":
				return ok(flag(m_SourcePlate));
			case "LENS_CLEAN_SETUP":
				m_Z = MIN_Z;
				m_DoorOpen = true;
				return ok();
			case "LENS_CLEAN_FINISH":
				m_DoorOpen = false;
				return ok();

			// ---- optics ----
			case "EXEM":
				if (a.length >= 3)
				{
					m_Ex = index(a, 1, EX_FILTERS.length);
					m_Em = index(a, 2, EM_FILTERS.length);
					return ok();
				}
				return ok(m_Polychroic, m_Ex, m_Em);
			case "GET_EX":
				return ok((Object[]) EX_FILTERS);
			case "GET_EM":
				return ok((Object[]) EM_FILTERS);
			case "GET_POLYCHROICS":
				return ok((Object[]) POLYCHROICS);
			case "POLYCHROIC":
				m_Polychroic = index(a, 1, POLYCHROICS.length);
				return ok();
			case "POLYCHROIC_POS":
				return ok(m_Polychroic);
			case "GET_LENSES":
				return ok((Object[]) LENSES);
			case "LENS":
				m_Lens = index(a, 1, LENSES.length);
				return ok();
			case "LENS_POS":
			case "GET_LENS":
				return ok(m_Lens);
			case "SET_CC":
				m_CorrectionCollar[index(a, 1, LENSES.length)] = (float) num(a, 2);
				return ok();
			case "GET_CORRECTION_COLLARS":
				return ok(m_CorrectionCollar[0], m_CorrectionCollar[1], m_CorrectionCollar[2]);
			case "LASER_POWER":
				m_ExLaserPower[index(a, 1, EX_FILTERS.length)] = Math.max(0, Math.min(1, num(a, 2)));
				return ok();
			case "LASER_GET_POWER":
				return ok(fmt(m_LaserPower));
			case "LASER_ENABLED_TIME":
				return ok(fmt(m_LaserEnabledHours[_laser(a)]));
			case "LASER_GOHOME":
				// homing returns the laser's attenuator to its home position: full power
				m_ExLaserPower[_laser(a)] = 1;
				return ok();
			case "LASER_GOHOME_ALL":
				java.util.Arrays.fill(m_ExLaserPower, 1);
				return ok();

			// ---- camera ----
			case "CAM_GETINFO":
				return ok(CCD_COLS, CCD_ROWS, 16, CCD_PIXEL_UM, CCD_PIXEL_UM);
			case "CAM_GET_NUM_COLS":
				return ok(CCD_COLS / m_Binning);
			case "CAM_GET_NUM_ROWS":
				return ok(CCD_ROWS / m_Binning);
			case "CAM_GETBIAS":
				return ok(100 * index(a, 1, 5));
			case "CAM_GETTEMP":
				return ok(-20.0);

			// ---- panel scans ----
			case "PS_CAM":
				m_Speed = inum(a, 1);
				m_Gain = inum(a, 2);
				m_Binning = inum(a, 3);
				if (m_Binning != 1 && m_Binning != 2 && m_Binning != 4)
				{
					throw new BadCommand("Binning " + m_Binning + " not supported");
				}
				m_Shutter = inum(a, 4);
				return ok();
			case "PS_EX":
				m_Ex = index(a, 1, EX_FILTERS.length);
				return ok();
			case "PS_EM":
				m_Em = index(a, 1, EM_FILTERS.length);
				return ok();
			case "PS_EXPOSURE":
				m_Exposure = num(a, 1);
				if (m_Exposure <= 0 || m_Exposure > 60)
				{
					throw new BadCommand("Exposure " + a[1] + " out of range");
				}
				return ok();
			case "PS_AVG":
				m_FramesToAverage = Math.max(1, inum(a, 1));
				return ok();
			case "PS_USE_GALVO":
				m_UseGalvo = inum(a, 1) != 0;
				return ok();
			case "PS_GALVO_ID":
				m_GalvoIds.clear();
				for (int i = 2; i < a.length; i++)
				{
					m_GalvoIds.add(a[i]);
				}
				return ok();
			case "PS_INIT":
				m_FramesToAverage = 1;
				m_UseGalvo = false;
				m_GalvoIds.clear();
				return ok();
			case "PS_SCAN":
				return _scan(a);
			case "GALVO_SET_AGS_COORDS":
				if (a.length < 4)
				{
					throw new BadCommand("GALVO_SET_AGS_COORDS needs a key and x, y");
				}
				m_GalvoCoords.put(a[1].trim(), fmt(num(a, 2)) + ":" + fmt(num(a, 3)));
				return ok();
			case "GALVO_REMOVE_AGS_COORDS":
				if (a.length < 2 || m_GalvoCoords.remove(a[1].trim()) == null)
				{
					throw new BadCommand("No aperture coordinates for that key");
				}
				return ok();
			case "GALVO_GET_AGS_COORDS":
			{
				Object[] entries = new Object[m_GalvoCoords.size()];
				int i = 0;
				for (java.util.Map.Entry<String, String> e : m_GalvoCoords.entrySet())
				{
					entries[i++] = e.getKey() + ":" + e.getValue();
				}
				return ok(entries);
			}

			// ---- laser autofocus ----
			case "LAF":
				return _laserAutoFocus(num(a, 1));
			case "LAST_LAF_TRACE":
			case "LAF_TRACE":
				return data(_traceBytes());

			// ---- lamp ----
			case "LAMP":
				boolean on = inum(a, 1) != 0;
				if (on && !m_LampOn)
				{
					m_LampOnAt = System.currentTimeMillis();
				}
				m_LampOn = on;
				return ok();
			case "LAMP_STATUS":
				return ok(flag(m_LampOn), _secondsUntilReady(), fmt(m_BulbAgeHours));
			case "SCAN_GETREADYTIME":
				return ok(_secondsUntilReady());
			case "LAMP_GETAGE":
				return ok(fmt(m_BulbAgeHours));
			case "LAMP_CHANGEDATE":
				return ok(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date(m_BulbChangedAt)));
			case "LAMP_NEWBULB":
				m_BulbAgeHours = 0;
				m_BulbChangedAt = System.currentTimeMillis();
				return ok();

			// ---- environment ----
			case "PLATE_HEATER":
				int status = inum(a, 1);
				if (status < 0 || status > 2)
				{
					throw new BadCommand("Unknown heater status " + status);
				}
				if (status != 0 && m_HeaterStatus == 0)
				{
					m_HeaterOnAt = System.currentTimeMillis();
				}
				m_HeaterStatus = status;
				return ok();
			case "SET_PLATE_TEMP":
				m_HeaterSetPoint = (float) num(a, 1);
				return ok();
			case "PLATE_TEMP":
				return ok(fmt(_temperature(m_HeaterStatus >= 1)));
			case "HEATER_STATUS_BOT":
				return ok(flag(m_HeaterStatus >= 1), fmt(_temperature(m_HeaterStatus >= 1)), fmt(m_HeaterSetPoint));
			case "HEATER_STATUS_TOP":
				return ok(flag(m_HeaterStatus == 2), fmt(_temperature(m_HeaterStatus == 2)), fmt(m_HeaterSetPoint));
			case "HEATER_ON_TIME":
				int onTime = m_HeaterStatus == 0 ? 0 : (int) ((System.currentTimeMillis() - m_HeaterOnAt) / 1000);
				return ok(m_HeaterStatus == 2 ? onTime : 0, onTime);
			case "CO2":
				m_CO2On = inum(a, 1) != 0;
				return ok();
			case "CO2_STATUS":
				return ok(1, flag(m_CO2On));

			// ---- liquid handling ----
			case "GET_LH_STATUS":
			case "GET_IMMERSION_ACCESS":
				return ok(1);
			case "SET_VOLUME":
				int bottle = index(a, 1, 2);
				m_InitialVolume[bottle] = inum(a, 2);
				m_CurrentVolume[bottle] = inum(a, 2);
				return ok();
			case "GET_VOLUME":
				int b = index(a, 1, 2);
				return ok(m_InitialVolume[b], m_CurrentVolume[b]);
			case "PUMP":
			case "PRIME":
			case "APPLY_WI":
				int bt = index(a, 1, 2);
				int vol = inum(a, 2);
				if (vol == 0 && !cmd.equals("APPLY_WI"))
				{
					// no volume: the tubing is filled, from the selection valve (PUMP) or the bottle (PRIME) to the needle
					vol = cmd.equals("PUMP") ? 1000 : 3000;
				}
				if (vol > m_CurrentVolume[bt])
				{
					throw new BadCommand("Not enough liquid in bottle " + bt);
				}
				m_CurrentVolume[bt] -= vol;
				if (cmd.equals("APPLY_WI"))
				{
					m_ImmersionFluid += vol;
				}
				return ok();
			case "REMOVE_WI":
				index(a, 1, 2);
				m_ImmersionFluid = Math.max(0, m_ImmersionFluid - inum(a, 2));
				return ok();
			case "GET_WI_STATUS":
				return ok(m_ImmersionFluid);
			case "ASPIRATE":
				// volume (ul), flow rate
				int up = inum(a, 1);
				inum(a, 2);
				if (up < 0)
				{
					throw new BadCommand("Bad volume " + up);
				}
				m_NeedleVolume += up;
				return ok();
			case "SET_DISPENSE_MIX_PARAMS":
				// mixing cycles, mixing volume (ul) of the next dispense: mixing moves no net volume
				if (inum(a, 1) < 0 || inum(a, 2) < 0)
				{
					throw new BadCommand("Bad mixing parameters");
				}
				return ok();
			case "DISPENSE":
				// volume (ul), flow rate, depth (mm)
				int out = inum(a, 1);
				inum(a, 2);
				num(a, 3);
				if (out < 0 || out > m_NeedleVolume)
				{
					throw new BadCommand("The needle holds " + m_NeedleVolume + " ul, cannot dispense " + out);
				}
				m_NeedleVolume -= out;
				return ok();
			case "MOVE_FLUSH":
			case "MOVE_WASH":
			case "MOVE_TRANS":
			case "REHOME_LHZ":
				if (cmd.equals("MOVE_FLUSH") || cmd.equals("MOVE_WASH"))
				{
					// what the needle still holds goes to waste at the flush or wash station
					m_NeedleVolume = 0;
				}
				return ok();
			default:
				return error("Unknown command " + a[0]);
		}
	}

	// whether the plate sensor sees a plate: the loaded one, or the next one put on the unloaded carrier
	private boolean _plateOnCarrier()
	{
		return m_PlateLoaded || System.currentTimeMillis() - m_PlateOutAt >= PLATE_CHANGE_MS;
	}

	// the excitation position of a laser (brightfield, position 0, has none)
	private static int _laser(String[] a) throws BadCommand
	{
		int ex = index(a, 1, EX_FILTERS.length);
		if (ex == 0)
		{
			throw new BadCommand("No laser at excitation position 0");
		}
		return ex;
	}

	private int _secondsUntilReady()
	{
		if (!m_LampOn)
		{
			return 0;
		}
		long left = 5 - (System.currentTimeMillis() - m_LampOnAt) / 1000;
		return (int) Math.max(0, left);
	}

	// heaters approach the set point from 22 C within about a minute
	private float _temperature(boolean on)
	{
		if (!on)
		{
			return 22;
		}
		double t = (System.currentTimeMillis() - m_HeaterOnAt) / 1000.0;
		return (float) (m_HeaterSetPoint + (22 - m_HeaterSetPoint) * Math.exp(-t / 15.0));
	}

	// ---- images ----

	/**
	 * Scans one panel: the stage moves to (x, y, z); the reply is the image there.
	 */
	private Reply _scan(String[] a) throws BadCommand
	{
		checkDoorClosed();
		double x = num(a, 1), y = num(a, 2), z = num(a, 3);
		checkXY(x, y);
		checkZ(z);
		m_X = x;
		m_Y = y;
		m_Z = z;
		int cols = CCD_COLS / m_Binning;
		int rows = CCD_ROWS / m_Binning;
		short[] pixels = computeImage(m_X, m_Y, m_Z, cols, rows);
		if (m_Ex != 0)
		{
			m_LaserEnabledHours[m_Ex] += m_Exposure * m_FramesToAverage / 3600;
		}
		byte[] block = new byte[pixels.length * 2];
		for (int i = 0; i < pixels.length; i++)
		{
			block[2 * i] = (byte) (pixels[i] & 0xff);
			block[2 * i + 1] = (byte) ((pixels[i] >> 8) & 0xff);
		}
		return data(block, cols, rows, fmt(m_X), fmt(m_Y), fmt(m_Z));
	}

	/**
	 * The image of the field centred on the stage position: cells on a jittered lattice in stage
	 * coordinates, each as a Gaussian spot whose brightness depends on the filters (each cell
	 * carries a different amount of each dye) and whose width grows away from the focal plane.
	 * Brightfield shows the cells dark on a bright background. No plate: background only.
	 */
	short[] computeImage(double cx, double cy, double cz, int cols, int rows)
	{
		double pixel_um = CCD_PIXEL_UM * m_Binning / LENS_MAG[m_Lens];
		boolean brightfield = m_Ex == 0;
		double defocus = cz - FOCUS_Z;
		double sigma = 3.0 + Math.abs(defocus) * 0.5;
		// Exposure only scales brightness linearly, and the reply comes at once whatever the
		// exposure and frames to average; a physical camera needs at least their product in time,
		// and no noise is simulated, so averaging leaves the image unchanged.
		double gain = m_Exposure * 100000 * (brightfield ? 1 : m_ExLaserPower[m_Ex]) * (m_LampOn || !brightfield ? 1 : 0);
		double background = brightfield ? Math.min(50000, gain * 2) : 100;
		short[] out = new short[cols * rows];
		for (int r = 0; r < rows; r++)
		{
			double sy = cy + (r - rows / 2.0) * pixel_um;
			int ly = (int) Math.floor(sy / CELL_PITCH);
			for (int c = 0; c < cols; c++)
			{
				double sx = cx + (c - cols / 2.0) * pixel_um;
				double v = background;
				if (m_PlateLoaded)
				{
					int lx = (int) Math.floor(sx / CELL_PITCH);
					double signal = 0;
					for (int j = ly - 1; j <= ly + 1; j++)
					{
						for (int i = lx - 1; i <= lx + 1; i++)
						{
							long h = _hash(i, j);
							double px = (i + 0.2 + 0.6 * ((h & 0xff) / 255.0)) * CELL_PITCH;
							double py = (j + 0.2 + 0.6 * (((h >> 8) & 0xff) / 255.0)) * CELL_PITCH;
							double dye = brightfield ? 1 : ((h >> (16 + 4 * m_Em)) & 0xf) / 15.0;
							double d2 = (sx - px) * (sx - px) + (sy - py) * (sy - py);
							signal += dye * Math.exp(-d2 / (2 * sigma * sigma)) * 9.0 / (sigma * sigma / 9.0 + 1);
						}
					}
					v = brightfield ? background * (1 - 0.6 * Math.min(1, signal / 9)) : background + gain * signal / 9;
				}
				out[r * cols + c] = (short) (int) Math.max(0, Math.min(65535, v));
			}
		}
		return out;
	}

	private static long _hash(int i, int j)
	{
		long h = i * 0x9E3779B97F4A7C15L + j * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return h;
	}

	/**
	 * Laser autofocus: with a plate loaded the two surfaces of its bottom reflect; the reply lists
	 * their Z, and the trace of the measurement is kept for LAST_LAF_TRACE.
	 */
	private Reply _laserAutoFocus(double power) throws BadCommand
	{
		checkDoorClosed();
		if (power <= 0 || power > 1)
		{
			throw new BadCommand("Laser power " + power + " out of range");
		}
		m_LaserPower = power;
		double[] surfaces = m_PlateLoaded ? new double[] {PLATE_BOTTOM_Z + PLATE_BOTTOM_THICKNESS * (1 - 1 / POLYSTYRENE_INDEX), PLATE_BOTTOM_Z + PLATE_BOTTOM_THICKNESS} : new double[0];
		int n = 400;
		m_LastLafStart = PLATE_BOTTOM_Z - 1000;
		m_LastLafTrace = new double[n];
		for (int k = 0; k < n; k++)
		{
			double z = m_LastLafStart + k * 5;
			double v = 10;
			for (double s : surfaces)
			{
				v += 1000 * power * Math.exp(-(z - s) * (z - s) / (2 * 15 * 15));
			}
			m_LastLafTrace[k] = v;
		}
		Object[] values = new Object[surfaces.length];
		for (int i = 0; i < surfaces.length; i++)
		{
			values[i] = fmt(surfaces[i]);
		}
		return ok(values);
	}

	private byte[] _traceBytes()
	{
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < m_LastLafTrace.length; k++)
		{
			sb.append(fmt(m_LastLafStart + k * 5)).append(',').append(fmt(m_LastLafTrace[k])).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
