package com.api.applications.boxer.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fingerprints that protocols store for their passwords. */
public class PasswordManagerTest
{
	@Test
	public void aPasswordFingerPrintIsSaltedAndMatchesOnlyItsPassword()
	{
		PasswordManager manager = PasswordManager.getSharedInstance();
		String first = manager.getProtocolPasswordFingerPrint("plate42");
		String second = manager.getProtocolPasswordFingerPrint("plate42");

		// two protocols with the same password store different fingerprints
		assertNotEquals(first, second);
		assertTrue(manager.protocolPasswordMatches("plate42", first));
		assertTrue(manager.protocolPasswordMatches("plate42", second));
		assertFalse(manager.protocolPasswordMatches("plate43", first));
		assertFalse(manager.protocolPasswordMatches("", first));
		assertTrue(manager.protocolPasswordExists(first));
	}

	@Test
	public void noPasswordAndFingerPrintsSavedBeforeStillRead()
	{
		PasswordManager manager = PasswordManager.getSharedInstance();
		// a cleared password, as SaveProtocolFileAction stores it
		String none = manager.getProtocolPasswordFingerPrint("");
		assertEquals(none, manager.getProtocolPasswordFingerPrint(null));
		assertFalse(manager.protocolPasswordExists(none));
		assertFalse(manager.protocolPasswordExists(null));

		// the single SHA-256 digest of "password:" and the password, as protocols saved before hold it
		String saved = "d1253ef4f2a4ce9422106e183cac0d841fdf5a0cb7e444be9b5e45f9718132c8";
		assertTrue(manager.protocolPasswordExists(saved));
		assertTrue(manager.protocolPasswordMatches("plate42", saved));
		assertFalse(manager.protocolPasswordMatches("plate43", saved));
	}
}
