package com.api.applications.boxer.utils;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.xml.AcquisitionProtocolSAXContentHandler;
import com.api.applications.boxer.data.xml.EndOfProtocolException;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helpers shared by the jobs: the application data and log folders, file copying and deleting,
 * names, numbers and the computer's network identity.
 * <p>
 * The application data folders resolve under the user's home folder ({@code ~/.boxer}), or under
 * the working folder when the home folder cannot be written: {@code shared} holds the data every
 * user of the computer shares (configuration, protocols, plate definitions), {@code personal}
 * the user's own files, and {@code logs} the log files of each product.
 */
public class BoxerUtil
{
	private static final String APP_DATA_FOLDER_NAME = ".boxer";
	private static final String LOG_FILE_NAME = "INCellAnalyzer_log.txt";
	private static final String STRING_VECTOR_DELIMITER = ",";

	/** Characters that file names and protocol names must not hold. */
	private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|]");

	private static BoxerUtil s_Instance = null;

	private final File m_AppDataDir;
	private List<byte[]> m_MacAddresses = null;

	public static synchronized BoxerUtil getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new BoxerUtil();
		return s_Instance;
	}

	private BoxerUtil()
	{
		File dir = new File(System.getProperty("user.home", "."), APP_DATA_FOLDER_NAME);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			dir = new File(System.getProperty("user.dir", "."), APP_DATA_FOLDER_NAME);
			dir.mkdirs();
		}
		m_AppDataDir = dir;
	}

	private static String _folder(File dir)
	{
		if (!dir.isDirectory() && !dir.mkdirs())
			Debug.warn("Failed to create folder " + dir.getAbsolutePath());
		return dir.getAbsolutePath();
	}

	/*** Folders */

	/**
	 * The application data folder that all users of the computer share; created when missing.
	 */
	public String getUserAppDataDir_shared()
	{
		return _folder(new File(m_AppDataDir, "shared"));
	}

	/**
	 * The current user's own application data folder; created when missing.
	 */
	public String getUserAppDataDir_personal()
	{
		return _folder(new File(m_AppDataDir, "personal"));
	}

	/**
	 * The log folder of a product; created when missing.
	 */
	public String getLogFolder(String productName)
	{
		String name = (productName == null || productName.trim().isEmpty()) ? "Application" : productName.trim();
		return _folder(new File(new File(m_AppDataDir, "logs"), name));
	}

	/**
	 * The log file of the running application, in its product's log folder.
	 */
	public String getFullLogFileName()
	{
		BaseApplication app = BaseApplication.getInstance();
		String product = (app != null) ? app.getApplicationName() : null;
		return new File(getLogFolder(product), LOG_FILE_NAME).getAbsolutePath();
	}

	/*** Files */

	/**
	 * Copies a file, replacing the destination.
	 */
	public void copyFileFast(File source, File destination) throws IOException
	{
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the files that exist; null entries are skipped. A file that cannot be deleted is
	 * logged.
	 */
	public void deleteFiles(File[] files)
	{
		if (files == null)
			return;
		for (File file : files)
		{
			if (file != null && file.exists() && !file.delete())
				Debug.warn("Failed to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Ends the processes of that program name. A failure is only logged.
	 */
	public void terminateWindowsProcess(String processName)
	{
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		ProcessBuilder pb = windows ? new ProcessBuilder("taskkill", "/F", "/IM", processName)
				: new ProcessBuilder("pkill", "-x", processName);
		try
		{
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.start().waitFor();
		}
		catch (Exception e)
		{
			Debug.warn("Failed to terminate " + processName, e);
		}
	}

	/**
	 * Reads the protocol file and tells whether an administrator locked it: its stored
	 * fingerprint is the locked fingerprint of the protocol. A file that cannot be parsed raises
	 * SAXParseException.
	 */
	public boolean isProtocolLockedByAdministrator(File file) throws SAXParseException
	{
		AcquisitionProtocolSAXContentHandler handler = new AcquisitionProtocolSAXContentHandler(file);
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		}
		catch (EndOfProtocolException e)
		{
			// the protocol has been read completely
		}
		catch (SAXParseException e)
		{
			throw e;
		}
		catch (SAXException | IOException | javax.xml.parsers.ParserConfigurationException e)
		{
			throw new SAXParseException(e.getMessage(), null);
		}
		AcquisitionProtocol protocol = handler.getProtocol();
		String fingerPrint = protocol.getFingerPrint();
		return fingerPrint != null && fingerPrint.equals(PasswordManager.getSharedInstance().getLockedProtocolFingerPrint(protocol));
	}

	/*** Names and numbers */

	/**
	 * True when the text holds a character that a file name cannot: \ / : * ? " &lt; &gt; |.
	 */
	public boolean containsSpecialCharacters(String text)
	{
		return text != null && SPECIAL_CHARACTERS.matcher(text).find();
	}

	/**
	 * Replaces each such character with the replacement.
	 */
	public String replaceSpecialCharacters(String text, String replacement)
	{
		if (text == null)
			return null;
		return SPECIAL_CHARACTERS.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/**
	 * Rounds half up to the given number of decimal places; NaN and the infinities are returned
	 * as they are.
	 */
	public static double round(double value, int places)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Joins the strings with commas, a comma or backslash inside a string escaped by a backslash,
	 * so unstringifyStringVector gives them back. A null or empty vector gives "", and so does a
	 * vector holding one empty string, which comes back empty.
	 */
	public static String stringifyStringVector(Vector<String> strings)
	{
		if (strings == null)
			return "";
		Vector<String> escaped = new Vector<String>();
		for (String item : strings)
			escaped.add(String.valueOf(item).replace("\\", "\\\\").replace(STRING_VECTOR_DELIMITER, "\\" + STRING_VECTOR_DELIMITER));
		return String.join(STRING_VECTOR_DELIMITER, escaped);
	}

	/**
	 * Splits a string made by stringifyStringVector, keeping empty strings; a null or empty string
	 * gives an empty vector.
	 */
	public static Vector<String> unstringifyStringVector(String s)
	{
		Vector<String> strings = new Vector<String>();
		if (s != null && !s.isEmpty())
		{
			StringBuilder item = new StringBuilder();
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '\\' || s.startsWith(STRING_VECTOR_DELIMITER, i + 1)))
					item.append(s.charAt(++i));
				else if (s.startsWith(STRING_VECTOR_DELIMITER, i))
				{
					strings.add(item.toString());
					item.setLength(0);
				}
				else
					item.append(c);
			}
			strings.add(item.toString());
		}
		return strings;
	}

	/**
	 * The offset to add to a time stamp taken by a clock in another time zone so that it reads as
	 * the reference time: the difference between the two, rounded to whole quarter hours (time
	 * zones differ by multiples of 15 minutes). A time stamp from the same zone gives 0.
	 */
	public static long timeZoneCorrection(long timeStamp_ms, long reference_ms)
	{
		final long quarterHour_ms = 15L * 60L * 1000L;
		return Math.round((reference_ms - timeStamp_ms) / (double) quarterHour_ms) * quarterHour_ms;
	}

	/*** Network identity */

	/**
	 * The computer's host name, or "localhost" when it cannot be found.
	 */
	public String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			return "localhost";
		}
	}

	/**
	 * The computer's IP address, or 127.0.0.1 when it cannot be found.
	 */
	public String getIPAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (IOException e)
		{
			return "127.0.0.1";
		}
	}

	private synchronized List<byte[]> _macAddresses()
	{
		if (m_MacAddresses == null)
		{
			m_MacAddresses = new ArrayList<byte[]>();
			try
			{
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				{
					byte[] mac = ni.getHardwareAddress();
					if (mac != null && mac.length > 0 && !ni.isLoopback())
						m_MacAddresses.add(mac);
				}
			}
			catch (SocketException e)
			{
				Debug.warn("Failed to list the network interfaces", e);
			}
		}
		return m_MacAddresses;
	}

	/**
	 * The number of network interfaces with a hardware address.
	 */
	public int getNumMAC_Addresses()
	{
		return _macAddresses().size();
	}

	/**
	 * The hardware address of that interface as two-digit hex bytes joined by the separator, or
	 * null for an index out of range.
	 */
	public String getMAC_Address(int index, String separator)
	{
		List<byte[]> macs = _macAddresses();
		if (index < 0 || index >= macs.size())
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : macs.get(index))
		{
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
