/*
 * Pairs a log message with an optional throwable in two final fields, set once by the
 * package-private constructor and only read after that.
 */
package com.api.framework.util;

/**
 * One queued log line, with the throwable whose stack trace follows it (or null).
 */
class DebugPrintRequest
{
	private final String m_Message;
	private final Throwable m_Throwable;

	DebugPrintRequest(String message, Throwable throwable)
	{
		m_Message = message;
		m_Throwable = throwable;
	}

	public String getMessage()
	{
		return m_Message;
	}

	public Throwable getThrowable()
	{
		return m_Throwable;
	}
}
