/*
 * Immutable outcome of an instrument action. The autofocus methods build it with true and a null
 * reason on success, or with false and the exception's message on failure.
 */
package com.api.icsconnector.data.result;

/**
 * The outcome of an instrument action: whether it succeeded and, when it did not, why.
 */
public class ActionResult
{
	private final boolean m_Successful;
	private final String m_FailedReason;

	public ActionResult(boolean successful, String failedReason)
	{
		m_Successful = successful;
		m_FailedReason = failedReason;
	}

	public boolean isSuccessful()
	{
		return m_Successful;
	}

	public String getFailedReason()
	{
		return m_FailedReason;
	}
}
