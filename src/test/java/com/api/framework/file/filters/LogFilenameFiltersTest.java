/*
 * Checks the file name filters used to pick log and licence files. Each filter's accept decides by
 * name alone, so a null directory is passed. The same objects act as comparators that order the
 * accepted files.
 */
package com.api.framework.file.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The file name rules that choose which logs and licences the log capture offers. */
public class LogFilenameFiltersTest
{
	@Test
	public void incellLogFilterTakesNumberedLogsAndSortsThemByNumber()
	{
		IncellLogFilenameFilter filter = new IncellLogFilenameFilter();
		// The digits between "_log" and ".txt" are optional, but the name must end at ".txt" and
		// nothing but digits may sit in between.
		assertTrue(filter.accept(null, "INCellAnalyzer_log.txt"));
		assertTrue(filter.accept(null, "INCellAnalyzer_log12.txt"));
		assertFalse(filter.accept(null, "INCellAnalyzer_log12.txt.bak"));
		assertFalse(filter.accept(null, "INCellAnalyzer_logA.txt"));
		assertFalse(filter.accept(null, "other_log1.txt"));

		File[] files = { new File("INCellAnalyzer_log.txt"), new File("INCellAnalyzer_log10.txt"),
			new File("INCellAnalyzer_log2.txt") };
		// Numbered logs sort by their number as a value, so 2 comes before 10. The unnumbered log
		// goes last.
		Arrays.sort(files, filter);
		assertEquals("INCellAnalyzer_log2.txt", files[0].getName());
		assertEquals("INCellAnalyzer_log10.txt", files[1].getName());
		assertEquals("INCellAnalyzer_log.txt", files[2].getName());
	}

	@Test
	public void logAndLicenceFiltersGoByCaseSensitiveSuffix()
	{
		LogFilenameFilter logs = new LogFilenameFilter();
		assertTrue(logs.accept(null, "scanner.log"));
		assertFalse(logs.accept(null, "scanner.LOG"));
		assertFalse(logs.accept(null, "scanner.lic"));

		LicenseFilenameFilter licences = new LicenseFilenameFilter();
		assertTrue(licences.accept(null, "site.lic"));
		assertFalse(licences.accept(null, "site.LIC"));
		assertFalse(licences.accept(null, "scanner.log"));

		// A null file sorts after any real one.
		assertTrue(logs.compare(null, new File("a.log")) > 0);
		// In the same folder, files sort by name.
		assertTrue(logs.compare(new File("/x/a.log"), new File("/x/b.log")) < 0);
	}
}
