/*
 * Static logger that formats messages and queues them for background writer threads, one for the
 * console queue and one for the file queue. Each message is optionally prefixed with a timestamp,
 * a level label, the thread name and a class name. Each level method compares its level with the
 * current mode, and info, rc, debug and perf also drop messages from threads named in the
 * application config's ignored list. The console writer starts in the static initializer, and a
 * file writer starts each time a print stream is opened. With rotation enabled, logToFile prunes
 * old logs and renames the existing log before opening the path again, and the file writer calls
 * _rotatePrintStream once the file passes a configured size.
 */
package com.api.framework.util;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.framework.file.FileUtility;
import com.api.framework.file.filters.ComparableFilenameFilter;
import com.api.framework.file.filters.IncellLogFilenameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Debug {

	/**
	 * Modes are ordered, and a message is logged when s_Mode is at least its level, so a larger
	 * mode admits more levels; 0 blocks every level method except perf and logInfo, which never
	 * check the mode.
	 */
	public static final int MODE_NO_DEBUG = 0;

	public static final int MODE_FATAL = 1;
	public static final String MODE_FATAL_STRING = "FATAL";

	public static final int MODE_WARN = 2;
	/**
	 * Padded with a trailing space to five characters, the same width as FATAL and DEBUG.
	 */
	public static final String MODE_WARN_STRING = "WARN ";

	public static final int MODE_INFO = 3;
	public static final String MODE_INFO_STRING = "INFO ";

	/**
	 * Has no numeric mode of its own; rc() logs under the same threshold as INFO.
	 */
	public static final String MODE_RC_STRING = "RECO ";

	public static final int MODE_DEBUG = 4;
	public static final String MODE_DEBUG_STRING = "DEBUG";

	/**
	 * Has no numeric mode; perf() logs whatever s_Mode is.
	 */
	public static final String MODE_PERF_STRING = "PERF";

	/**
	 * SimpleDateFormat is not thread-safe, so _createMessage formats inside a lock on this
	 * instance.
	 */
	public static final SimpleDateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

	/**
	 * Starts at INFO, so debug() stays silent until setDebugMode(MODE_DEBUG) or higher is called.
	 */
	private static int s_Mode = MODE_INFO;

	/**
	 * Package-visible so DebugFilePrintServer can read the path when its thread starts; it must be
	 * set before that thread runs.
	 */
	protected static String s_LogPath;
	private static boolean s_LogToFile = false;
	private static boolean s_LogToStdOut = true;
	private static boolean s_LogTimestamp = false;
	private static PrintStream s_PrintStream = null;
	private static boolean s_UseRotatingLogFiles = false;
	private static int s_MaxNumberOfLogFiles = 10;
	private static String s_LogFileExtension = null;
	private static boolean s_LogThreadName = false;
	private static boolean s_ShowLevel = false;

	/**
	 * Drained only by a DebugFilePrintServer, which exists once a print stream has been opened.
	 */
	private static final LinkedBlockingQueue<DebugPrintRequest> s_FileBlockingQueue = new LinkedBlockingQueue<DebugPrintRequest>();;
	private static DebugFilePrintServer s_FilePrintServer;

	private static final LinkedBlockingQueue<DebugPrintRequest> s_ConsoleBlockingQueue = new LinkedBlockingQueue<DebugPrintRequest>();;
	private static DebugConsolePrintServer s_ConsolePrintServer;

	/**
	 * Stays null until the config engine is ready, then is loaded once and reused by
	 * _threadFilter.
	 */
	private static String[] s_IgnoredThreads = null;

	static {

		// Any exception while starting the console writer is swallowed, so loading this class does
		// not fail.
		try {

			s_ConsolePrintServer = new DebugConsolePrintServer(s_ConsoleBlockingQueue);
			Thread cpst = new Thread(s_ConsolePrintServer, "Incell Print Server");
			cpst.start();
		}
		catch (Exception e) {
		}
	}

	//////////////////////////////////////////////////////////////////////
	//# START OF THE DEBUG METHODS
	//////////////////////////////////////////////////////////////////////
    public static final synchronized void entry(int type, Throwable throwable, String message) {

        // Both operands are plain booleans, so the non-short-circuit & gives the same result as
        // &&.
        boolean result = (s_Mode> MODE_NO_DEBUG) & (type <= s_Mode);
		if (result) {
	         String logline = "";
	         // The throwable serves as a location marker: entry(MODE_WARN, new Throwable(), "x")
	         // yields "WARN  - Foo.bar(Foo.java:10) - x", the frame being where the throwable was
	         // created.
	         switch (type) {
	            case MODE_FATAL:
	               logline = logline + MODE_FATAL_STRING; break;
	            case MODE_WARN:
	               logline = logline + MODE_WARN_STRING; break;
	            case MODE_INFO:
	               logline = logline + MODE_INFO_STRING; break;
	            case MODE_DEBUG:
		            logline = logline + MODE_DEBUG_STRING; break;
	            default:
	               // Reached for any type other than 1 to 4 that still passes the mode check.
	               logline = logline + "<TYPE UNKNOWN.  Please update Debug.entry()'s switch!>";
	         }
	         logline = logline + " - ";
	         String traceinfo = "<Location Unknown>";
	         StackTraceElement[] stack = throwable.getStackTrace();
	         if (stack != null && stack[0] != null) {
	            traceinfo = stack[0].toString();
	         }
	         logline = logline + traceinfo;
	         logline = logline + " - " + message;
	         // Only the cause's message is appended, not its stack trace.
	         if (null != throwable.getCause()) {
	            logline = logline + " - " + "Caused by:  " + throwable.getCause().getMessage();
	         }
	         // No type is passed because the level label is already part of the line.
	         _logIt(_createMessage(logline, null, null));
	    }
	}

	public static final void info(String message) {

		// The mode test runs first, so the config engine is not consulted for messages below the
		// current level.
		if (s_Mode >= MODE_INFO && !_threadFilter())
			_logIt(_createMessage(message, null, MODE_INFO_STRING));
	}

	public static final void info(Object obj, String message) {

		if (s_Mode >= MODE_INFO && !_threadFilter()) {
			// The runtime class name of obj, not the declared type, is placed before the message.
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_INFO_STRING));
			else
				_logIt(_createMessage(message, null, MODE_INFO_STRING));
		}
	}

	/**
	 * Uses the INFO threshold and thread filter but labels the line "RECO ".
	 */
	public static final void rc(String message) {

		if (s_Mode >= MODE_INFO && !_threadFilter())
			_logIt(_createMessage(message, null, MODE_RC_STRING));
	}

	public static final void rc(Object obj, String message) {

		if (s_Mode >= MODE_INFO && !_threadFilter()) {
			if (obj != null) {
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_RC_STRING));
			}
			else {
				_logIt(_createMessage(message, null, MODE_RC_STRING));
			}
		}
	}

	/**
	 * Ignores the mode, the thread filter and s_LogToFile; the line goes to the file queue
	 * whenever a stream has been opened, and never to the console queue.
	 */
	public static final void logInfo(String message) {
		if (s_PrintStream != null) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(_createMessage(message, null, MODE_INFO_STRING), null);
				s_FileBlockingQueue.put(req);
			} catch (Exception e) { }
		}
	}

	public static final void debug(String message) {

		if (s_Mode >= MODE_DEBUG && !_threadFilter())
			_logIt(_createMessage(message, null, MODE_DEBUG_STRING));
	}

	public static final void debug(Object obj, String message) {

		if (s_Mode >= MODE_DEBUG && !_threadFilter()) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_DEBUG_STRING));
			else
				_logIt(_createMessage(message, null, MODE_DEBUG_STRING));
		}
	}

	/**
	 * Warn and fatal skip _threadFilter, so they are logged even from ignored threads.
	 */
	public static final void warn(String message) {

		if (s_Mode >= MODE_WARN)
			_logIt(_createMessage(message, null, MODE_WARN_STRING));

	}

	public static final void warn(Object obj, String message) {

		if (s_Mode >= MODE_WARN) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_WARN_STRING));
			else
				_logIt(_createMessage(message, null, MODE_WARN_STRING));
		}
	}

	/**
	 * The exception travels with the message, and the file writer prints its stack trace after the
	 * line.
	 */
	public static final void warn(String message, Exception e) {

		if (s_Mode >= MODE_WARN)
			_logIt(_createMessage(message, null, MODE_WARN_STRING), e);

	}

	public static final void warn(Object obj, String message, Exception e) {

		if (s_Mode >= MODE_WARN) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_WARN_STRING), e);
			else
				_logIt(_createMessage(message, null, MODE_WARN_STRING), e);
		}
	}

	public static final void warn(String message, Error e) {

		if (s_Mode >= MODE_WARN)
			_logIt(_createMessage(message, null, MODE_WARN_STRING), e);

	}

	public static final void warn(Object obj, String message, Error e) {

		if (s_Mode >= MODE_WARN) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_WARN_STRING), e);
			else
				_logIt(_createMessage(message, null, MODE_WARN_STRING), e);
		}
	}

	public static final void warn(String message, Throwable t) {

		if (s_Mode >= MODE_WARN)
			_logIt(_createMessage(message, null, MODE_WARN_STRING), t);

	}

	public static final void warn(Object obj, String message, Throwable t) {

		if (s_Mode >= MODE_WARN) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_WARN_STRING), t);
			else
				_logIt(_createMessage(message, null, MODE_WARN_STRING), t);
		}
	}

	/**
	 * Logged in any mode of MODE_FATAL or above, so only MODE_NO_DEBUG and lower values suppress
	 * it.
	 */
	public static final void fatal(String message) {

		if (s_Mode >= MODE_FATAL)
			_logIt(_createMessage(message, null, MODE_FATAL_STRING));

	}

	public static final void fatal(Object obj, String message) {

		if (s_Mode >= MODE_FATAL) {
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_FATAL_STRING));
			else
				_logIt(_createMessage(message, null, MODE_FATAL_STRING));
		}
	}

	public static final void fatal(String message, Exception e) {

		if (s_Mode >= MODE_FATAL)
			_logIt(_createMessage(message, null, MODE_FATAL_STRING), e);

	}

	public static final void fatal(String message, Error e) {

		if (s_Mode >= MODE_FATAL)
			_logIt(_createMessage(message, null, MODE_FATAL_STRING), e);

	}

	public static final void fatal(String message, Throwable t) {

		if (s_Mode >= MODE_FATAL)
			_logIt(_createMessage(message, null, MODE_FATAL_STRING), t);

	}

	/**
	 * Only the thread filter applies; s_Mode is not checked.
	 */
	public static void perf(Object obj, String message) {
		if (!_threadFilter())
			if (obj != null)
				_logIt(_createMessage(message, obj.getClass().getName(), MODE_PERF_STRING));
			else
				_logIt(_createMessage(message, null, MODE_PERF_STRING));
	}

	/**
	 * Any int is accepted, and listeners are told the new value under the key "debug_level".
	 */
	public static final synchronized void setDebugMode(int mode) {

		s_Mode = mode;
		EventNotifier.notifyOthPerformanceSettingListeners("debug_level", s_Mode);
	}

	public static final synchronized int getDebugMode() {
		return s_Mode;
	}

	/**
	* Indicates if existing log files should be archived and pruned when
	* logging to a file is started.
	* @param rotate If <CODE>true</CODE>, log files should be rotated.
	*/
	public static final synchronized void setUseRotatingLogFiles(boolean rotate)
	{
		s_UseRotatingLogFiles = rotate;
	}

	/**
	* Specifies the number of log files to keep if rotating log files is being used.
	* The default value is 10.
	* @param max The maximum number of log files to keep.
	*/
	public static final synchronized void setMaxNumberRotatingLogFiles(int max)
	{
		// _checkRotatingFiles deletes the first length minus max entries of the sorted file list;
		// with 12 files and max 10, files[0] and files[1] go.
		s_MaxNumberOfLogFiles = max;
	}

	/**
	* Returns all files in the directory of the supplied path that are accepted
	* by the filter, sorted by the filter.
	* @param pattern A path whose parent directory is searched.
	* @param filter The filter used to select and sort the files.
	* @return A sorted `File` array, or `null` if the directory can't be listed
	*/
	public static final File[] getSortedFiles(String pattern, ComparableFilenameFilter filter)
	{
		// A bare file name is resolved against the working directory, so its parent can be listed.
		File log = new File(pattern);
		// listFiles returns null when the parent is not a listable directory, and that null is
		// returned as is.
		File[] files = log.getAbsoluteFile().getParentFile().listFiles(filter);
		if (files != null)
		{
			// The filter is used twice: to select files and as the comparator that orders them.
			Arrays.sort(files, filter);
		}
		return files;
	}

	/**
	* Returns all log files in the directory of the supplied log file, sorted
	* by the log file filter.
	* @param prefix The log file to match files based on.
	* @return A sorted `File` array, or `null` if the directory can't be listed
	*/
	public static final File[] getSortedIncellLogFiles(String prefix)
	{
		// The argument is a full log path; only its parent directory and the filter decide which
		// files match.
		return Debug.getSortedFiles(prefix, new IncellLogFilenameFilter());
	}

	/**
	 * Returns true when the current thread's name matches an ignored name, ignoring case.
	 */
	private static boolean _threadFilter() {
		// If the config yields null, the lookup is repeated on every call until it yields an
		// array.
		if (BoxerConfigEngine.isReady() && s_IgnoredThreads == null) {
			BoxerConfigEngine cfgEngine = BoxerConfigEngine.getSharedInstance();
			s_IgnoredThreads = cfgEngine.getAppConfig().getIgnoredThreads();
		}
		if (s_IgnoredThreads != null && s_IgnoredThreads.length > 0 ) {
			String threadName = Thread.currentThread().getName();
			for (String ignored : s_IgnoredThreads) {
				if (ignored.equalsIgnoreCase(threadName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parts are joined as time, level, thread, class, message; with level and thread names on,
	 * debug(obj, "x") on thread main gives "DEBUG [main] Foo x".
	 */
	private static String _createMessage(String message, String className, String type) {

		String tmes = null;

		String time = "";
		String thread = "";
		String classn = "";
		String typne ="";
		// A null message becomes empty, so a line still carries its prefixes.
		if (message == null) {
			message = "";
		}

		if (s_LogTimestamp) {
			Date d = new Date();
			synchronized (DEBUG_DATE_FORMAT) {
				time = DEBUG_DATE_FORMAT.format(d);
			}
			time += " ";
		}

		if (s_LogThreadName) {
			Thread t = Thread.currentThread();
			thread = "[" + t.getName() + "] ";
		}

		if (className != null) {
			classn = className + " ";
		}

		if (s_ShowLevel) {
			typne = type + " ";
		}

		tmes = new String(time+typne+thread+classn+message);

		return tmes;
	}

	/**
	 * Null messages are dropped; each enabled sink gets its own request, and put on these
	 * unbounded queues does not wait for space, so callers never wait on I/O.
	 */
	private static void _logIt(String message) {

		if (message != null) {
			if (s_LogToStdOut) {
				try {
					DebugPrintRequest req = new DebugPrintRequest(message, null);
					s_ConsoleBlockingQueue.put(req);
				} catch (Exception e) { }
			}

			if (s_LogToFile) {
				try {
					DebugPrintRequest req = new DebugPrintRequest(message, null);
					s_FileBlockingQueue.put(req);
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * This overload and the ones below have no null check on the message.
	 */
	private static void _logIt(String message, Exception e) {

		if (s_LogToStdOut) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, e);
				s_ConsoleBlockingQueue.put(req);
			} catch (Exception ex) { }
		}

		if (s_LogToFile) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, e);
				s_FileBlockingQueue.put(req);
			} catch (Exception ex) { }
		}
	}

	private static void _logIt(String message, Error e) {

		if (s_LogToStdOut) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, e);
				s_ConsoleBlockingQueue.put(req);
			} catch (Exception ex) { }
		}

		if (s_LogToFile) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, e);
				s_FileBlockingQueue.put(req);
			} catch (Exception ex) { }
		}
	}

	private static void _logIt(String message, Throwable t) {

		if (s_LogToStdOut) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, t);
				s_ConsoleBlockingQueue.put(req);
			} catch (Exception ex) { }
		}

		if (s_LogToFile) {
			try {
				DebugPrintRequest req = new DebugPrintRequest(message, t);
				s_FileBlockingQueue.put(req);
			} catch (Exception ex) { }
		}
	}

	//////////////////////////////////////////////////////////////////////
	//# END OF THE DEBUG METHODS
	//////////////////////////////////////////////////////////////////////

	public static final synchronized void logToFile(boolean writeToFile, String logPath) {
		// Rotation runs before opening, so that a rotated log starts a new file. Without rotation
		// (the log capture program, on the log of the program it captures) the log is appended to.
		if (writeToFile) {
			if (s_UseRotatingLogFiles) {
				_checkRotatingFiles(logPath);
			}
			// Opens in append mode, so the earlier log is extended when rotation is off or did not
			// rename it.
			_openPrintStream(logPath);
		}
		// If no stream could be opened, _logToFile retries with logfile.txt in the working
		// directory.
		_logToFile(writeToFile);
	}

	public static final synchronized void logTimestamp(boolean stamp) {
		s_LogTimestamp = stamp;
	}

	public static final synchronized void logLevel(boolean show) {
		s_ShowLevel = show;
	}

	public static final synchronized void logThreadName(boolean show) {
		s_LogThreadName = show;
	}

	private static void _openPrintStream(String logPath) {
		try {
			// Set before the writer thread starts, because its run() reads s_LogPath for the size
			// check.
			s_LogPath = logPath;
			s_PrintStream = new PrintStream(new FileOutputStream(logPath, true));
			s_FilePrintServer = new DebugFilePrintServer(s_FileBlockingQueue, s_PrintStream);
			Thread fpst = new Thread(s_FilePrintServer, "Incell File Print Server");
			fpst.start();
		}
		catch (Exception e) {
			// Clearing both fields lets _logToFile detect the failure through the null stream.
			s_LogPath = null;
			s_PrintStream = null;
		}
	}

	/**
	 * Runs on the file writer thread when the log passes its size limit: it finds the first free
	 * indexed name, renames the current log to it and reopens the original path.
	 */
	protected static void _rotatePrintStream() {
		try {
			int idx = 0;
			File log = null;
			do {
				// Inserts a three-digit index before ".txt". For example, "log.txt" tries
				// "log.000.txt", then "log.001.txt", until a name is free. Other paths get the
				// index before their extension, or at the end if they have none.
				String path = s_LogPath.contains(".txt") ? s_LogPath.replace(".txt", String.format(".%03d.txt", idx)) : _indexedLogPath(s_LogPath, idx);
				idx++;
				log = new File(path);
			}
			while (log.exists());
			// The stream is closed before the rename so the file is no longer held open while it
			// is moved.
			s_PrintStream.close();
			(new File(s_LogPath)).renameTo(log);
			// Opened without append, since the old content was just renamed away.
			s_PrintStream = new PrintStream(new FileOutputStream(s_LogPath));

			// The writer holds its own reference, so without this it would keep printing to the
			// closed stream.
			s_FilePrintServer.setPrintStream(s_PrintStream);
			// Tell the main frame that the log file was rotated
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.LOG_FILE_ROTATED, null, null);
		}
		catch (Exception e) {
			// Clears the path and stream, but the writer keeps the stream it was last given.
			s_LogPath = null;
			s_PrintStream = null;
		}
	}

	/**
	 * Treats a dot as an extension only after the last separator: with '/' as separator,
	 * "logs/app.log" and 2 give "logs/app.002.log", while "logs.d/app" gives "logs.d/app.002".
	 */
	private static String _indexedLogPath(String logPath, int idx) {
		String index = String.format(".%03d", idx);
		int dot = logPath.lastIndexOf('.');
		if (dot > logPath.lastIndexOf(File.separatorChar)) {
			return logPath.substring(0, dot) + index + logPath.substring(dot);
		}
		return logPath + index;
	}

	public static final synchronized String getLogPath() {
		return s_LogPath;
	}

	public static final synchronized void logToStdOut(boolean writeToStdOut) {
		s_LogToStdOut = writeToStdOut;
	}

	/**
	 * Only turns file logging on when a stream exists or can be opened at the fallback path;
	 * otherwise the flag is reset to false.
	 */
	private static final void _logToFile(boolean writeToFile) {
		if (writeToFile) {
			s_LogToFile = true;
			if (s_PrintStream == null) {
				s_LogPath = "logfile.txt";
				_openPrintStream(s_LogPath);
				if (s_PrintStream == null) {
					s_LogToFile = false;
					s_LogPath = null;
				}
			}
		}
		else {
			s_LogToFile = false;
		}
	}

	/**
	 * Prunes the oldest matching logs and their indexed pieces, then renames the existing log and
	 * its indexed pieces with a timestamp so that logToFile starts a new file.
	 */
	private static void _checkRotatingFiles(String logPath) {
		if (logPath != null)
		{
			File log = new File(logPath);
			// Both parts come from FileUtility, and the extension is kept in a field for building
			// the indexed names.
			String filename = FileUtility.getFilenameNoSuffix(log.getName());
			s_LogFileExtension = FileUtility.getSuffix(log);
			File parent = log.getAbsoluteFile().getParentFile();
			// Prune excessive log files
			File[] files = Debug.getSortedIncellLogFiles(logPath);
			for (int i = 0; files != null && i < files.length - s_MaxNumberOfLogFiles; i++)
			{
				// Prune the current log file if need be
				File currentLogFile = files[i];
				currentLogFile.delete();
				File zipcheck = null;
				// Indexes are checked from 000 up and the loop stops at the first missing one, so
				// pieces after a gap stay in place.
				for (int idx = 0; ; idx++)
				{
					String idxstr = String.format("%03d", idx);
					String loc = parent + File.separator + FileUtility.getFilenameNoSuffix(currentLogFile.getName());
					zipcheck = new File(loc + "." + idxstr + "." + s_LogFileExtension);
					if (zipcheck.exists())
					{
						// Remove the zip file of the pruned log file
						zipcheck.delete();
					}
					else
					{
						// No more files exist; stop checking
						break;
					}
				}
			}
			// Rotate other files
			if (log.exists())
			{
				// Rename the current log file with the original timestamp
				String timestamp = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
				Scanner str = null;
				try
				{
					str = new Scanner(log);
					// nextLine throws on an empty file, and the catch below then keeps the default
					// timestamp.
					String line = str.nextLine();
					if (line != null)
					{
						// Attempt to extract the original timestamp
						Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{4}) (\\d{2}:\\d{2}:\\d{2})");
						Matcher m = p.matcher(line);
						if (m.find())
						{
							timestamp = m.group(3) + m.group(1) + m.group(2) + m.group(4).replace(":", "");
						}
					}
				}
				catch (Exception e)
				{
					// Use the default timestamp
				}
				finally
				{
					if (str != null)
					{
						str.close();
					}
				}
				// The timestamp is appended straight to the base name with no separator, e.g.
				// app.log becomes app plus the timestamp plus .log.
				log.renameTo(new File(parent + File.separator + filename + timestamp + "." + s_LogFileExtension));
				// Shift the index for other log files
				File zipfile = null;
				// The indexed pieces that _rotatePrintStream made from this log, app.000.log,
				// app.001.log and so on, are renamed with the same timestamp so they stay grouped
				// with their base log.
				for (int i = 0; ; i++)
				{
					String found = parent + File.separator + filename + "." + String.format("%03d", i) + "." + s_LogFileExtension;
					zipfile = new File(found);
					if (zipfile.exists())
					{
						String update = parent + File.separator + filename + timestamp + "." + String.format("%03d", i) + "." + s_LogFileExtension;
						zipfile.renameTo(new File(update));
					}
					else
					{
						// No more files exist; stop checking
						break;
					}
				}
			}
		}
	}
}
