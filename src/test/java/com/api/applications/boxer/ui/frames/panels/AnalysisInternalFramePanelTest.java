/*
 * Checks that AnalysisInternalFramePanel.readChain, given one image stack file of a review scan
 * chain, returns one ChainEntry per Protocol element in document order. The test builds
 * scan1/plate and scan2/plate under a temporary folder and puts the chain file in the folder that
 * holds both. It reads the chain once before that file exists and once after writing it.
 */
package com.api.applications.boxer.ui.frames.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The Results view lists the image stacks of a review scan chain from the chain file. */
public class AnalysisInternalFramePanelTest
{
	@Test
	public void chainEntriesResolveAgainstTheChainFolderInScanOrder() throws Exception
	{
		File chain = Files.createTempDirectory("run").toFile();
		File first = new File(chain, "scan1/plate/first.xdce");
		File second = new File(chain, "scan2/plate/second.xdce");
		// Each mkdirs call creates fresh folders, so both must return true; a false means the
		// temporary layout was not built.
		assertTrue(first.getParentFile().mkdirs() && second.getParentFile().mkdirs());
		// Called before the chain file is written, so an empty list, not an exception, is the
		// expected result for a stack outside any chain.
		assertTrue("no chain file, no entries", AnalysisInternalFramePanel.readChain(first).isEmpty());

		Files.write(new File(chain, AnalysisInternalFramePanel.CHAIN_FILE_NAME).toPath(),
				("<ReviewScanProtocolChain><Protocol protocol=\"scan1/plate/first.xdce\" hasAnalysis=\"false\"/>"
						+ "<Protocol protocol=\"scan2/plate/second.xdce\" hasAnalysis=\"true\"/></ReviewScanProtocolChain>").getBytes("UTF-8"));
		// Read from the second stack to show that any member finds the whole chain. The relative
		// protocol paths resolve against the chain folder, so entry 0 is scan1's file.
		List<AnalysisInternalFramePanel.ChainEntry> entries = AnalysisInternalFramePanel.readChain(second);
		assertEquals(2, entries.size());
		// Both sides are made absolute so the comparison does not depend on how readChain joins
		// the relative attribute to the folder.
		assertEquals(first.getAbsoluteFile(), entries.get(0).m_File.getAbsoluteFile());
		assertFalse(entries.get(0).m_HasAnalysis);
		assertEquals(second.getAbsoluteFile(), entries.get(1).m_File.getAbsoluteFile());
		assertTrue(entries.get(1).m_HasAnalysis);
	}
}
