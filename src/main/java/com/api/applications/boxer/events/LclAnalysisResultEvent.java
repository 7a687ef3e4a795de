/*
 * Standard EventObject that pairs its source with an IJyAnalysis result. The analysis is final and
 * fixed at construction.
 */
package com.api.applications.boxer.events;

import com.api.scripting.IJyAnalysis;

import java.util.EventObject;

public class LclAnalysisResultEvent extends EventObject
{
    private final IJyAnalysis m_Analysis;
    
    public LclAnalysisResultEvent(Object src, IJyAnalysis analysis)
    {
        super(src);
        
        m_Analysis = analysis;
    }
    
    
    public IJyAnalysis getAnalysis()
    {
        return m_Analysis;
    }
}
