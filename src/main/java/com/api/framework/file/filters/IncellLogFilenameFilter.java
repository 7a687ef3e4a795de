/*
 * Accepts only names that match "INCellAnalyzer_log<digits>.txt" in full, and orders files by the
 * numeric value of those digits, so log10 sorts after log9 rather than before it.
 */
package com.api.framework.file.filters;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extract the ints from filenames of the form INCellAnalyzer_log<int>.txt
 * ... so that we can sort on the <int> value.
 */
public class IncellLogFilenameFilter implements ComparableFilenameFilter {
	private Pattern					m_Pattern;
	
	public IncellLogFilenameFilter() {
		super();
		m_Pattern = Pattern.compile("INCellAnalyzer_log([0-9]*)\\.txt");
	}

	@Override
	public boolean accept(File dir, String name) {
		Matcher	m = m_Pattern.matcher(name);
		return (m.matches());
	}
	
	@Override
	public int compare(File one, File two) {
		// A file whose name gives no digits, including "INCellAnalyzer_log.txt", keeps
		// Long.MAX_VALUE and so sorts after every numbered log.
		Long nOne = Long.MAX_VALUE;
		Long nTwo = Long.MAX_VALUE;
		
		String s; 
		Matcher m;
		
		m = m_Pattern.matcher(one.getName());
		// find() looks for the pattern anywhere in the name, unlike accept(), which requires the
		// whole name to match.
		if (m.find()) {
			if (m.groupCount() >= 1) {
				s = m.group(1);
				if (s.length() > 0)
					nOne = Long.parseLong(s);
			}
		}
			
		m = m_Pattern.matcher(two.getName());
		if (m.find()) {
			if (m.groupCount() >= 1) {
				s = m.group(1);
				if (s.length() > 0)
					nTwo = Long.parseLong(s);
			}
		}

		// Returns the sign of nOne - nTwo: log3 against log12 gives -1, so log3 comes first.
		if (nTwo > nOne)
			return -1;
		
		if (nTwo < nOne)
			return 1;
		
		return 0;

	}
}
