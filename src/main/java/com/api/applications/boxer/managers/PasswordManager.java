/*
 * Each fingerprint is the hex SHA-256 of a text with a prefix: "password:", "locked:", "unlocked:"
 * or "protocol:". The prefix keeps the four kinds apart, so the same input gives a different
 * fingerprint for each kind. A stored value can be checked by recomputing the fingerprint for a
 * state and comparing the two. The class holds no state; its single instance only gives a shared
 * access point.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fingerprints for protocol passwords and protocol locks. A protocol stores the fingerprint of
 * its password, never the password, and a fingerprint of its lock state: locked by an
 * administrator, unlocked, or unprotected. Lock fingerprints are bound to the protocol's UUID, so
 * a fingerprint copied into another protocol does not match there.
 */
public class PasswordManager
{
	private static PasswordManager s_Instance = null;

	public static synchronized PasswordManager getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new PasswordManager();
		return s_Instance;
	}

	private PasswordManager()
	{
	}

	/**
	 * Hex SHA-256 of the text.
	 */
	private static String _digest(String text)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash)
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java runtime has SHA-256
			throw new IllegalStateException(e);
		}
	}

	private static String _protocolId(AcquisitionProtocol protocol)
	{
		return (protocol.getUuid() != null) ? protocol.getUuid().toString() : "";
	}

	/**
	 * The fingerprint stored for a password; the empty password gives the fingerprint of "no
	 * password".
	 */
	public String getProtocolPasswordFingerPrint(String password)
	{
		// A null password counts as the empty password, so both give the same fingerprint.
		return _digest("password:" + (password == null ? "" : password));
	}

	/**
	 * True when the stored fingerprint is that of a non-empty password.
	 */
	public boolean protocolPasswordExists(String encryptedPassword)
	{
		// A null or empty stored value means no password, as does the fingerprint made from "".
		// Any other value counts as a password.
		return encryptedPassword != null && !encryptedPassword.isEmpty()
				&& !encryptedPassword.equals(getProtocolPasswordFingerPrint(""));
	}

	/**
	 * The fingerprint of a protocol locked by an administrator.
	 */
	public String getLockedProtocolFingerPrint(AcquisitionProtocol protocol)
	{
		return _digest("locked:" + _protocolId(protocol));
	}

	/**
	 * The fingerprint of a protocol an administrator unlocked.
	 */
	public String getUnLockedProtocolFingerPrint(AcquisitionProtocol protocol)
	{
		return _digest("unlocked:" + _protocolId(protocol));
	}

	/**
	 * The fingerprint of an unprotected protocol.
	 */
	public String getProtocolFingerPrint(AcquisitionProtocol protocol)
	{
		return _digest("protocol:" + _protocolId(protocol));
	}
}
