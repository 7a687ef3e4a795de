/*
 * Checks two things about the shared PreferenceConfigInfo. The first is that the recent protocol
 * list is stored, not only held in memory: the list is set, the singleton is cleared by
 * reflection, and a fresh instance must read the same paths back. The second is the batch analysis
 * program that applies before the user has chosen one.
 */
package com.api.applications.boxer.config;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.utils.Unicode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The File menu's recent protocols, kept in the user's preferences from one start to the next. */
public class PreferenceConfigInfoTest
{
	@Test
	public void recentProtocolWithAnEncodedNameComesBackWhole() throws Exception
	{
		TemporaryHome.use();
		// Save As encodes the name "My Test: #1?" of a protocol into its file name
		List<String> recent = new ArrayList<>(List.of("/data/AQP/Test1.xaqp", "/data/AQP/" + Unicode.encode("My Test: #1?") + ".xaqp"));
		// A copy is passed, so the expected list cannot be changed through the setter.
		PreferenceConfigInfo.getSharedInstance().setMostRecentAQPs(new ArrayList<>(recent));

		// Clearing the static field makes the next getSharedInstance build a new instance, which
		// can only get the list back from stored preferences.
		Field instance = PreferenceConfigInfo.class.getDeclaredField("s_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The comparison covers order and the encoded file name character for character.
		assertEquals(recent, PreferenceConfigInfo.getSharedInstance().getMostRecentAQPs());
	}

	/** With no program chosen yet, batch analysis runs on the Workstation, as the Preferences dialog shows it. */
	@Test
	public void batchAnalysisProgramIsTheWorkstationUntilTheUserChoosesOne() throws Exception
	{
		TemporaryHome.use();
		assertEquals(PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_WORKSTATION, PreferenceConfigInfo.getSharedInstance().getBatchAnalysisProgram());
	}
}
