package com.api.applications.boxer.managers;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Fingerprints for protocol passwords and protocol locks. A protocol stores the fingerprint of
 * its password, never the password, and a fingerprint of its lock state: locked by an
 * administrator, unlocked, or unprotected. A password fingerprint is a salted PBKDF2 hash, written
 * as iterations, salt and hash in hex joined by colons. Lock fingerprints are bound to the
 * protocol's UUID, so a fingerprint copied into another protocol does not match there.
 */
public class PasswordManager
{
	private static final String PASSWORD_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int PASSWORD_ITERATIONS = 600000;
	private static final int PASSWORD_SALT_BYTES = 16;
	private static final int PASSWORD_HASH_BITS = 256;

	private static PasswordManager s_Instance = null;
	private static final SecureRandom s_Random = new SecureRandom();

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

	private static byte[] _passwordHash(String password, byte[] salt, int iterations)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, PASSWORD_HASH_BITS);
			return SecretKeyFactory.getInstance(PASSWORD_ALGORITHM).generateSecret(spec).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			// every Java runtime has PBKDF2WithHmacSHA256
			throw new IllegalStateException(e);
		}
	}

	private static String _protocolId(AcquisitionProtocol protocol)
	{
		return (protocol.getUuid() != null) ? protocol.getUuid().toString() : "";
	}

	/**
	 * The fingerprint stored for a password, with a new random salt on each call, so it is checked
	 * with protocolPasswordMatches. The empty password, which is no secret, gives the one fixed
	 * fingerprint of "no password".
	 */
	public String getProtocolPasswordFingerPrint(String password)
	{
		if (password == null || password.isEmpty())
			return _digest("password:");
		byte[] salt = new byte[PASSWORD_SALT_BYTES];
		s_Random.nextBytes(salt);
		return PASSWORD_ITERATIONS + ":" + HexFormat.of().formatHex(salt) + ":"
				+ HexFormat.of().formatHex(_passwordHash(password, salt, PASSWORD_ITERATIONS));
	}

	/**
	 * True when the stored fingerprint is that of the password. A stored fingerprint without
	 * iterations and salt is the single digest that protocols saved before hold, and is checked as
	 * such.
	 */
	public boolean protocolPasswordMatches(String password, String encryptedPassword)
	{
		if (encryptedPassword == null)
			return false;
		String[] parts = encryptedPassword.split(":");
		if (parts.length != 3)
			return encryptedPassword.equals(_digest("password:" + (password == null ? "" : password)));
		try
		{
			byte[] hash = _passwordHash(password == null ? "" : password, HexFormat.of().parseHex(parts[1]), Integer.parseInt(parts[0]));
			return MessageDigest.isEqual(hash, HexFormat.of().parseHex(parts[2]));
		}
		catch (IllegalArgumentException e)
		{
			// not a fingerprint this class wrote
			return false;
		}
	}

	/**
	 * True when the stored fingerprint is that of a non-empty password.
	 */
	public boolean protocolPasswordExists(String encryptedPassword)
	{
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
