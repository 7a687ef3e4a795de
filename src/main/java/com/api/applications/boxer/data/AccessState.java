/*
 * Computes four flags once, in the constructor, from the protocol, the PasswordManager shared
 * instance, the caller's role and the accessed flag. Every restriction query is then derived from
 * those flags alone. A later change of lock, password or role is therefore seen only by a new
 * instance.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.managers.PasswordManager;

/**
 * What the user may change in the current protocol, taken when it is made from the protocol, the
 * user's role and whether the protocol has been accessed with its password. The analyst role may
 * never change a protocol; a protocol locked by an administrator or protected by a password is
 * restricted until it has been accessed.
 */
public class AccessState
{
	/**
	 * Set by an exact, case-sensitive match against "Analyst", so "analyst" or a null role gives
	 * false.
	 */
	private final boolean m_Analyst;
	private final boolean m_AdminLocked;
	private final boolean m_PasswordProtected;
	private final boolean m_Accessed;

	/**
	 * @param protocol the current protocol, or null
	 * @param role the user's role ("Default", "Administrator", "Service", "Analyst", ...)
	 * @param accessed whether the protocol has been opened with its password
	 */
	public AccessState(AcquisitionProtocol protocol, String role, boolean accessed)
	{
		PasswordManager pm = PasswordManager.getSharedInstance();
		m_Analyst = "Analyst".equals(role);
		m_Accessed = accessed;
		if (protocol != null)
		{
			String fingerPrint = protocol.getFingerPrint();
			// A protocol without a fingerprint is never admin-locked, even if PasswordManager has
			// a locked fingerprint for it.
			m_AdminLocked = fingerPrint != null && fingerPrint.equals(pm.getLockedProtocolFingerPrint(protocol));
			m_PasswordProtected = pm.protocolPasswordExists(protocol.getEncryptedPassword());
		}
		else
		{
			// With no protocol only the analyst role can restrict, because both protocol flags
			// stay false.
			m_AdminLocked = false;
			m_PasswordProtected = false;
		}
	}

	public boolean isAnalystRestricted()
	{
		return m_Analyst;
	}

	/**
	 * Locked by an administrator and not accessed.
	 */
	public boolean isAdminLockRestricted()
	{
		// Being accessed lifts the admin lock. For example, locked and accessed gives false here.
		return m_AdminLocked && !m_Accessed;
	}

	/**
	 * Protected by a password and not accessed.
	 */
	public boolean isPasswordRestricted()
	{
		return m_PasswordProtected && !m_Accessed;
	}

	public boolean isRestricted()
	{
		// Being accessed clears only the lock and password parts. An analyst who has accessed the
		// protocol is still restricted.
		return isAnalystRestricted() || isAdminLockRestricted() || isPasswordRestricted();
	}

	public boolean isUnrestricted()
	{
		return !isRestricted();
	}

	/**
	 * Whether the protocol has been accessed with its password.
	 */
	public boolean isAccessed()
	{
		return m_Accessed;
	}
}
