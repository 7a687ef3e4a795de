/*
 * Checks that constructing a BaseApplication makes it the process-wide instance, which the static
 * model queries read, and that BasePreferences store user attributes under that application's
 * preference root. Each test may replace the shared instance, so the previous one is saved before
 * each test and written back after it.
 */
package com.api.framework.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.api.framework.preferences.BasePreferences;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The product questions every part asks the application, and the preferences it roots. */
public class BaseApplicationTest
{
	/**
	 * The instance held before the test, so it can be put back.
	 */
	private BaseApplication m_Before;

	@Before
	public void remember()
	{
		m_Before = BaseApplication.getInstance();
	}

	/** Other tests of the run see the application instance they had. */
	@After
	public void restore() throws Exception
	{
		// The constructor sets the static s_Instance with no public setter. Reflection is the only
		// way to restore it, and without this the next test class would see this test's
		// application.
		Field instance = BaseApplication.class.getDeclaredField("s_Instance");
		instance.setAccessible(true);
		instance.set(null, m_Before);
	}

	@Test
	public void modelQuestionsFollowTheProductNameOfTheLastApplication()
	{
		// The static checks look at the most recent instance only. After this construction the
		// isBlueFin() family answers for this product name, and the instance queries report a
		// non-confocal model with no laser autofocus.
		BaseApplication first = new BaseApplication("IN Cell Analyzer 6500", "incell_analyzer_6500");
		assertSame(first, BaseApplication.getInstance());
		assertTrue(BaseApplication.isBlueFin());
		assertFalse(BaseApplication.isBoxer() || BaseApplication.isMahi() || BaseApplication.isCellDive());
		assertTrue(first.isINCell());
		assertFalse(first.isConfocal() || first.hasLaserAF() || first.hasPolychroicChanger());
		assertNotNull(first.getApplicationIcon());

		BaseApplication cytell = new BaseApplication("Cytell Analyzer", "cytell_analyzer");
		assertSame(cytell, BaseApplication.getInstance());
		assertTrue(BaseApplication.isBearCub());
		assertFalse(BaseApplication.isBlueFin() || BaseApplication.isLynx());
		assertTrue(cytell.isCytell());
		assertFalse(cytell.isINCell());
		// Even an unknown product name gets an icon, so callers never need to check for null.
		assertNotNull(new BaseApplication("No such product", "x").getApplicationIcon());
	}

	@Test
	public void userPreferencesRoundTripUnderTheApplicationRoot() throws Exception
	{
		// Builds the application whose name roots the preference tree used below.
		new BaseApplication("Cell DIVE", "framework_test_root");
		BasePreferences prefs = new BasePreferences() { };
		prefs.setUserPreferenceAttribute("node", "key", "value");
		assertEquals("value", prefs.getUserPreferenceAttribute("node", "key"));
		// A missing key reads as an empty string unless a default is passed.
		assertEquals("", prefs.getUserPreferenceAttribute("node", "missing"));
		assertEquals("dflt", prefs.getUserPreferenceAttribute("node", "missing", "dflt"));
		assertEquals("value", prefs.getApplicationPreferences().getUserPreferences("node").get("key", null));
		// Removes the parent of the test's node so that no preference entries remain after the
		// run.
		prefs.getApplicationPreferences().getUserPreferences("node").parent().removeNode();
	}
}
