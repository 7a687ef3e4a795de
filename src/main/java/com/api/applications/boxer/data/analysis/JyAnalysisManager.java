/*
 * Collects scripted analyses. The constructor installs scripts into the configured analysis
 * directory, then has a JyAnalysisFactory create one analysis per script file and keeps the
 * non-null results in a list. Lookups search that list by instance name, while createAnalysis
 * builds a fresh analysis outside it.
 */
package com.api.applications.boxer.data.analysis;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.IJyAnalysis;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class JyAnalysisManager {
    private Vector<IJyAnalysis> m_Analyses = new Vector<IJyAnalysis>();

    /**
     * Loads one analysis per .py script in the configured directory, after copying in the shipped
     * scripts it lacks. A directory that stays missing or empty leaves the list empty.
     */
    public JyAnalysisManager() {
        // The thread name is saved so it can be put back after loading, but it is restored only
        // when the directory listing had entries.
        String threadName = Thread.currentThread().getName();
        String dir = PreferenceConfigInfo.getSharedInstance().getApplicationReviewScanAnalysisDir();
        File file = new File(dir);
        JyAnalysisFactory.installScripts(file);
        String[] fileArray = file.list();
        if (fileArray != null && fileArray.length != 0) {
            PerfUtil.PerfMark mark = PerfUtil.getMark(this);
            JyAnalysisFactory jyAnalysisFactory = new JyAnalysisFactory();
            mark.mark("Created JyAnalysis Factory");

            IJyAnalysis analysis;
            String analysisName;
            for(String fileName : fileArray) {
                // Threshold.py is skipped, as is any file whose name does not end in .py.
                if (!fileName.equals("Threshold.py") && fileName.endsWith(".py")) {
                    // replace removes every ".py" in the name, so "Cells.py" becomes "Cells".
                    analysisName = fileName.replace(".py", "");
                    analysis = jyAnalysisFactory.createAnalysis(analysisName);
                    if (analysis != null) {
                        m_Analyses.add(analysis);
                    }
                    // The mark is logged even when the factory returned null for this script.
                    mark.mark("Added analysis " + analysisName);
                }
            }
            Thread.currentThread().setName(threadName);
        }
    }

    public Vector<IJyAnalysis> getAnalyses() {
        return m_Analyses;
    }

    /**
     * Linear scan that returns the first non-null analysis whose instance name equals the
     * argument, or null when none matches.
     */
    public IJyAnalysis getAnalysis(String analysisName) {
        Iterator<IJyAnalysis> iterator = m_Analyses.iterator();
        while(true) {
            IJyAnalysis analysis;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                analysis = iterator.next();
            } while(analysis == null || !analysis.getInstanceName().equals(analysisName));

            return analysis;
        }
    }

    public IJyAnalysis createAnalysis(String analysisName) {
        // A new factory is made on each call, and the result is not added to m_Analyses, so
        // getAnalysis will not find it.
        JyAnalysisFactory jyAnalysisFactory = new JyAnalysisFactory();
        return jyAnalysisFactory.createAnalysis(analysisName);
    }
}
