/*
 * Background writer that takes requests from the file queue one at a time and prints each message
 * to the current stream, followed by the stack trace of any attached throwable. Before each take
 * it compares the log file's length with the configured limit, in megabytes, and asks Debug to
 * rotate once the limit is passed. A limit of 0, used when no application instance exists, turns
 * this check off.
 */
package com.api.framework.util;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.framework.applications.BaseApplication;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;

class DebugFilePrintServer implements Runnable {

	private final BlockingQueue<DebugPrintRequest> m_BlockingQueue;

	private PrintStream m_PrintStream;
	private long m_MaxLogFileSize;

	DebugFilePrintServer(BlockingQueue<DebugPrintRequest> blockingQueue, PrintStream printStream) {
		m_BlockingQueue = blockingQueue;
		m_PrintStream = printStream;
		m_MaxLogFileSize = 0L;
		BaseApplication app = BaseApplication.getInstance();
		if (app != null) {
			BoxerConfigEngine cfgEngine = BoxerConfigEngine.getSharedInstance();
			m_MaxLogFileSize = 1048576 * cfgEngine.getAppConfig().getMaxLogFileSize();
		}
	}

	public void setPrintStream(PrintStream stream) {
		m_PrintStream = stream;
	}

	@Override
	public void run() {
		File log = new File(Debug.s_LogPath);
		try {
			while (true) {
				// Check for log file rotation
				if (m_MaxLogFileSize > 0L && log.length() > m_MaxLogFileSize) {
					Debug._rotatePrintStream();
				}
				DebugPrintRequest request = m_BlockingQueue.take();
				m_PrintStream.println(request.getMessage());
				Throwable throwable = request.getThrowable();
				if (throwable != null) {
					throwable.printStackTrace(m_PrintStream);
				}
			}
		}
		catch (InterruptedException i) {
			System.out.println("DebugFilePrintServer - Exception getting data from queue");
		}
	}
}
